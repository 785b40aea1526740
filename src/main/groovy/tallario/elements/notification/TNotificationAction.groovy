/*
 * A GORM domain entity for one action of a notification template: its order, name, optional label,
 * and a target given as controller, action and params or as a URL. It belongs to a template and
 * exposes that template's id as a derived value.
 */
package tallario.elements.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.annotation.Entity

/**
 * Jackson skips these GORM and Groovy internals, so JSON output carries only the action's own
 * data.
 */
@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TNotificationAction {

	Integer sequence
	String name
	String label
	String controller
	String action
	String params
	String url

	static belongsTo = [template: TNotificationTemplate]

	/**
	 * Properties not listed here (sequence, name, template) stay non-nullable by GORM default.
	 */
	static constraints = {
		label						nullable: true
		url							nullable: true
		controller					nullable: true
		action						nullable: true
		params						nullable: true
	}

	TNotificationTemplate template

	/**
	 * templateId is derived, not persisted.
	 */
	static transients = ['templateId']

	def getTemplateId() {
		getAssociationId('template')
	}

	String toString() {
		"tallario.elements.notification.TNotificationAction : ${id ?: '(unsaved)'}"
	}

}
