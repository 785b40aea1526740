/*
 * Defines a tenant-scoped GORM entity for a named notification template that owns sets of
 * parameter name strings, translations and actions.
 */
package tallario.elements.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

/**
 * Keeps GORM and Groovy bookkeeping properties out of Jackson JSON output.
 */
@Entity
@JsonIgnoreProperties(['dirtyPropertyNames','errors','dirty','attached','version',
                               'properties','metaClass','tenantId','dbo'])
class TNotificationTemplate implements MultiTenant<TNotificationTemplate> {

    String name

    static hasMany = [
        availableParams: String,
        translations   : TNotificationTemplateTranslation,
        actions        : TNotificationAction
    ]

    static constraints = {
        name unique: true
        availableParams nullable: true
    }

    /**
     * Parameter name strings are stored in their own join table rather than a column.
     */
    static mapping = {
        availableParams joinTable: 't_notification_template_params'
    }

    static transients = [
    ]

    /**
     * A template with a null id, such as one not yet saved, prints "(unsaved)" in place of its id.
     */
    String toString() {
        "${TNotificationTemplate.class.name} : ${id?:'(unsaved)'}"
    }

}
