/*
 * Sets up the notification module. install seeds a tenant with the notification authority, an
 * email transport and a test template, both named after the tenant. init registers display
 * patterns for the notification entities. afterInit registers the menu features, then loads the
 * stored transports and templates into their services.
 */
package tallario.elements.notification

import tallario.commons.email.ConnectionSecurityType
import tallario.elements.core.ApplicationService
import tallario.elements.security.SecurityService

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired

@Slf4j
class NotificationInitService {

    @Autowired private ApplicationService applicationService
    @Autowired private SecurityService securityService
    @Autowired private NotificationTransportService notificationTransportService
    @Autowired private NotificationTemplateService notificationTemplateService

    void install(String tenantId) {
        // Every feature registered in registerFeatures requires this authority.
        securityService.createAuthority('ROLE_NOTIFICATION')

        // Default SSL SMTP transport on port 465 with a placeholder sender address, marked
        // non-deletable.
        notificationTransportService.create(
                name: tenantId,
                type: NotificationTransportType.EMAIL,
                host: 'smtp.gmail.com',
                port: '465',
                security: ConnectionSecurityType.SSL,
                emailFrom: 'admin@change.me',
                deletable: false,
                failOnError: true
        )

        // The texts are single-quoted, so Groovy leaves each ${...} unexpanded here, to be filled
        // later from the names in availableParams; each \n adds a blank line.
        notificationTemplateService.create(
                failOnError: true,
                name: tenantId,
                availableParams: ['fullname', 'email', 'telephone', 'appName'],
                translations: [[
                                       language: 'en',
                                       subject: 'System Test for "${fullname}"',
                                       body:
'''
Dear ${fullname},\n
email: ${email}
phone: ${telephone}\n
this is just a system test from '${appName}',
you can safely delete this message.\n
Thank you for your cooperation,
Best Regards
                        '''
                ]]
        )
    }

    void init() {
        // The single-quoted patterns reach the service unexpanded, with it standing for the
        // instance being printed.
        applicationService.registerPrettyPrinter(TNotificationTransport, '${it.name} (${it.type})')
        applicationService.registerPrettyPrinter(TNotificationTemplate, '${it.name}')
        applicationService.registerPrettyPrinter(TNotificationTemplateTranslation, '${it.language}')
        applicationService.registerPrettyPrinter(TNotificationChannel, '${it.name}')
    }

    void afterInit() {
        // Features go in first, then the stored transports and templates.
        registerFeatures()
        notificationTransportService.registerAllTransports()
        notificationTemplateService.registerAllTemplates()
    }

    void registerFeatures() {
        // The parent entry; the four child features below attach to it by its controller name.
        applicationService.registerFeature(controller: 'notification', authorities: ['ROLE_NOTIFICATION'])
        applicationService.registerFeature(parent: 'notification', controller: 'notificationTransport',
                icon: 'fa-mail-bulk', authorities: ['ROLE_NOTIFICATION'])

        applicationService.registerFeature(parent: 'notification', controller: 'notificationTemplate',
                icon: 'fa-file-alt', authorities: ['ROLE_NOTIFICATION'])

        applicationService.registerFeature(parent: 'notification', controller: 'notificationChannel',
                icon: 'fa-comments', authorities: ['ROLE_NOTIFICATION'])

        applicationService.registerFeature(parent: 'notification', controller: 'notificationSubmission',
                icon: 'fa-paper-plane', authorities: ['ROLE_NOTIFICATION'])
    }
}
