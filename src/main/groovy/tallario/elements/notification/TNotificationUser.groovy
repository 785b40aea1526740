/*
 * Stores a notification recipient's contact details within one channel of the current tenant,
 * links the recipient to its deliveries, and exposes the channel's id as an unsaved property.
 */
package tallario.elements.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TNotificationUser implements MultiTenant<TNotificationUser> {
	String username
	String fullname
	String email
	String telephone

	TNotificationChannel channel

	static belongsTo = [channel: TNotificationChannel]
	static hasMany = [deliveries: TNotificationDelivery]

	/**
	 * The same username may appear in different channels but only once per channel.
	 */
	static constraints = {
		username unique: ['channel']
		fullname nullable: true
		email nullable: true
		telephone nullable: true
	}

	static mapping = {
		deliveries joinTable: 't_notification_user_deliv'
	}

	/*
	 * Virtual property exposing the id of the channel
	 */

	static transients = ['channelId']

	def getChannelId() {
		return getAssociationId('channel')
	}
}
