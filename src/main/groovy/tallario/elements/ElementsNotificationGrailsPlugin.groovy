/*
 * Declares the Grails plugin descriptor for notifications: static metadata names the plugin,
 * requires Grails 3.3.8 or later, leaves the error view out of packaging and targets the web
 * profile. Every lifecycle hook is empty, so the descriptor adds no beans, dynamic methods or
 * change handling of its own.
 */
package tallario.elements

import grails.plugins.Plugin
import groovy.util.logging.Slf4j

import org.springframework.scheduling.annotation.EnableScheduling

/**
 * Turns on Spring's detection of scheduled methods in the application context.
 */
@Slf4j
@EnableScheduling
class ElementsNotificationGrailsPlugin extends Plugin {
    static final String NAME = 'elements-notification'
    /**
     * Makes the base elements plugin initialise before this one.
     */
    def loadAfter = ['elements']
    def grailsVersion = "3.3.8 > *"
    def pluginExcludes = [
        "grails-app/views/error.gsp"
    ]
    def title = "Elements Notification"
    def author = "Jane Doe, John Roe"
    def authorEmail = "jane.doe@example.com, john.roe@example.com"
    def description = 'Elements Notification'
    def profiles = ['web']

    def documentation = "https://www.project.example/docs"

    Closure doWithSpring() {
        return {

        }
    }

    void doWithDynamicMethods() {

    }

    void doWithApplicationContext() {

    }

    void onChange(Map<String, Object> event) {

    }

    void onConfigChange(Map<String, Object> event) {

    }

    void onShutdown(Map<String, Object> event) {

    }
}
