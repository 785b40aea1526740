/*
 * Holds one language's subject and body for a notification template, stored per tenant in its own
 * table, with persistence internals left out of JSON output.
 */
package tallario.elements.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import grails.gorm.MultiTenant

@grails.persistence.Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TNotificationTemplateTranslation implements MultiTenant<TNotificationTemplateTranslation> {

    String language
    String subject
    String body

    static belongsTo = [
        template: TNotificationTemplate,
    ]

    /**
     * Marked transient so GORM maps no column for the getTemplateId accessor.
     */
    static transients = ['templateId']

    /**
     * A zero-length subject or body passes these size limits.
     */
    static constraints = {
        subject size: 0..500
        body size: 0..5000
    }

    static mapping = {
        table 't_notification_template_trans'
    }

    // Reads the template's id without loading the association
    def getTemplateId() {
        return getAssociationId('template')
    }
}
