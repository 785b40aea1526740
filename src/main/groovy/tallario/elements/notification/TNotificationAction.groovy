/*
 * A GORM domain entity for one action of a notification template: its order, name, optional label,
 * and a target given as controller, action and params or as a URL. It belongs to a template and
 * exposes that template's id as a derived value. Every property is written through an explicit
 * setter that records a dirty mark before assigning.
 */
package tallario.elements.notification

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.annotation.Entity
import grails.gorm.dirty.checking.DirtyCheckedProperty
import groovy.transform.PackageScope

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

	@PackageScope
	TNotificationTemplate template

	/**
	 * templateId is derived, not persisted.
	 */
	static transients = ['templateId']

	def getTemplateId() {
		getAssociationId('template')
	}

	/*
	 * Explicit accessors marked for dirty checking
	 */

	@DirtyCheckedProperty
	Integer getSequence() {
		sequence
	}
	@DirtyCheckedProperty
	void setSequence(Integer sequence) {
		// The dirty mark is recorded before assignment; inside the class, this.sequence writes the
		// field directly, so the setter does not recurse.
		markDirty('sequence', sequence)
		this.sequence = sequence
	}
	
	@DirtyCheckedProperty
	String getName() {
		name
	}
	@DirtyCheckedProperty
	void setName(String name) {
		markDirty('name', name)
		this.name = name
	}
	
	@DirtyCheckedProperty
	String getLabel() {
		label
	}
	@DirtyCheckedProperty
	void setLabel(String label) {
		markDirty('label', label)
		this.label = label
	}
	
	@DirtyCheckedProperty
	String getController() {
		controller
	}
	@DirtyCheckedProperty
	void setController(String controller) {
		markDirty('controller', controller)
		this.controller = controller
	}
	
	@DirtyCheckedProperty
	String getAction() {
		action
	}
	@DirtyCheckedProperty
	void setAction(String action) {
		markDirty('action', action)
		this.action = action
	}
	
	@DirtyCheckedProperty
	String getParams() {
		params
	}
	@DirtyCheckedProperty
	void setParams(String params) {
		markDirty('params', params)
		this.params = params
	}
	
	@DirtyCheckedProperty
	String getUrl() {
		url
	}
	@DirtyCheckedProperty
	void setUrl(String url) {
		markDirty('url', url)
		this.url = url
	}
	
	@DirtyCheckedProperty
	TNotificationTemplate getTemplate() {
		template
	}
	@DirtyCheckedProperty
	void setTemplate(TNotificationTemplate template) {
		markDirty('template', template)
		this.template = template
	}
	

	String toString() {
		"tallario.elements.notification.TNotificationAction : ${id ?: '(unsaved)'}"
	}

}
