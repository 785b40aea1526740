package tallario.elements.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity
import java.time.LocalDateTime

/**
 * Jackson serialization skips GORM bookkeeping properties and the tenant id, so JSON output
 * carries only the notification's own fields.
 */
@Entity
@JsonIgnoreProperties(value = ['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TNotification implements MultiTenant<TNotification> {
    LocalDateTime   dateTimeSent
    String          publisherUsername

    TNotificationTemplate   template
    String          params

    String          subject
    String          body

    /**
     * Each notification is owned by one channel, and GORM cascades saves and deletes from that
     * channel.
     */
    static belongsTo = [channel: TNotificationChannel]
    static hasMany = [deliveries: TNotificationDelivery]

    /**
     * Template and params are optional; subject allows at most 500 characters and body at most
     * 2000, with empty strings accepted.
     */
    static constraints = {
        template nullable: true
        params nullable: true
        subject size: 0..500, nullable: true
        body size: 0..2000, nullable: true
    }
}
