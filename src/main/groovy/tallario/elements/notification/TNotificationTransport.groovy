/*
 * Stores one tenant-scoped notification transport as a GORM domain entity, holding its connection
 * settings, credentials, sender address and command.
 */
package tallario.elements.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import tallario.commons.email.ConnectionSecurityType
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

/**
 * Keeps GORM internals and the tenant id out of Jackson JSON output.
 */
@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TNotificationTransport implements MultiTenant<TNotificationTransport> {
	Boolean deletable
	NotificationTransportType type
	String name
	String host
	Integer port
	ConnectionSecurityType security
	String username
	String password
	String emailFrom
	String command
	
    /**
     * By GORM default deletable, type and name stay required; name must be unique, and a non-null
     * emailFrom must be an email.
     */
    static constraints = {
		name unique: true
		host nullable: true
		port nullable: true
		security nullable: true
		username nullable: true
		password nullable: true
		emailFrom email: true, nullable: true
		command nullable: true
    }
	
	static transients = [
		
	]
	
	/**
	 * Shows '(unsaved)' until the entity has an id.
	 */
	String toString() {
		"$TNotificationTransport.name : ${id ? id : '(unsaved)'}"
	}
}
