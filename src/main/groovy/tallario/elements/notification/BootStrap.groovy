/*
 * Registers notification callbacks with the application and security services at startup.
 * Installing the plugin for a tenant runs the tenant install, application startup runs the
 * before-init and after-init steps, and each login recomputes the logged-in user's notification
 * count by username.
 */
package tallario.elements.notification

import tallario.elements.core.ApplicationService
import tallario.elements.security.SecurityService

import grails.web.servlet.mvc.GrailsHttpSession
import groovy.util.logging.Slf4j

@Slf4j
class BootStrap {

    ApplicationService applicationService
    SecurityService securityService
    NotificationInitService notificationInitService
    NotificationDeliveryService notificationDeliveryService

    /**
     * Only registers closures here; none of them runs until the owning service fires its event.
     */
    def init = { servletContext ->

        applicationService.onPluginInstall {String tenantId ->
            notificationInitService.install(tenantId)
        }

        applicationService.beforeInit {
            notificationInitService.init()
        }

        applicationService.afterInit {
            notificationInitService.afterInit()
        }

        securityService.afterLogin { GrailsHttpSession session ->
            notificationDeliveryService.setUserNotificationCount(securityService.currentUser.username)
        }

    }

    def destroy = {
    }
}
