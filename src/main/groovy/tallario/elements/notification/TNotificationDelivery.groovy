/*
 * GORM entity, separated per tenant, for one notification delivered to one recipient: a user by
 * username or an external subscriber, with the subject and body rendered for that recipient and
 * the time it was archived, if it was.
 */
package tallario.elements.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity
import java.time.LocalDateTime

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TNotificationDelivery implements MultiTenant<TNotificationDelivery> {
    LocalDateTime   dateTimeReceived
    LocalDateTime   dateTimeArchived
    String          username

    String          subject
    String          body

    static belongsTo = [notification: TNotification, subscriber: TNotificationSubscriber]

    static constraints = {
        dateTimeArchived nullable: true
        username nullable: true
        subscriber nullable: true
        subject size: 0..500, nullable: true
        body size: 0..2000, nullable: true
    }
}
