/*
 * Holds Groovy templates for a notification's subject and body.
 */
package tallario.elements.notification

import groovy.text.Template

class NotificationTemplate {

    Template subject
    Template body

}
