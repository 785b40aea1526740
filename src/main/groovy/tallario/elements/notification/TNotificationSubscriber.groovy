/*
 * GORM entity for one multi-tenant subscriber of a notification channel, holding contact details
 * and owning its deliveries; the JSON annotation keeps GORM internals out of serialized output.
 */
package tallario.elements.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TNotificationSubscriber implements MultiTenant<TNotificationSubscriber> {

	String username
	String fullname
	String email
	String telephone
	String language

	static belongsTo = [
		channel: TNotificationChannel
	]
	static hasMany = [
		deliveries: TNotificationDelivery
	]

	/**
	 * channelId is computed by its getter, so it is not mapped to a column.
	 */
	static transients = ['channelId']

	/**
	 * Username, email and telephone must each be unique within one channel; all four fields may be
	 * null.
	 */
	static constraints = {
		username(nullable: true, unique: ['channel'])
		fullname(nullable: true)
		email(nullable: true, unique: ['channel'], email: true)
		telephone(nullable: true, unique: ['channel'])
	}

	// Id of the owning channel, read without loading the association
	def getChannelId() {
		return getAssociationId('channel')
	}

}
