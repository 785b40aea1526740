/*
 * GORM entity, separated per tenant, for a notification channel with a unique name that has many
 * transports, subscribers and notifications.
 */
package tallario.elements.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames','errors','dirty','attached','version','properties','metaClass','tenantId','dbo'])
class TNotificationChannel implements MultiTenant<TNotificationChannel> {

    String name
    Boolean deletable

    static hasMany = [transports: TNotificationTransport, users: TNotificationUser, subscribers: TNotificationSubscriber, notifications: TNotification]

    static constraints = {
        name unique: true
    }

    static mapping = {
        transports joinTable: 't_notification_channel_trans'
    }

    static transients = []
}
