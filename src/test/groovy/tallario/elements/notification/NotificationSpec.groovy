/*
 * Exercises the notification services through the beans of the shared host. setupSpec adds a
 * 'greet' template with English and Spanish translations, and most features build their own user
 * and channel with subscribedChannel. All features share one database, so names must differ
 * between features, and each feature that adds permanent rows deletes them in cleanup. Later
 * checks such as the transport counts rely on that cleanup. Every feature that sends mail waits
 * for it with mails(), which also keeps the next feature's purge from catching mail that is still
 * in flight.
 */
package tallario.elements.notification

import tallario.commons.email.ConnectionSecurityType
import tallario.elements.exceptions.ArgsException

import grails.web.servlet.mvc.GrailsHttpSession
import spock.lang.Shared

class NotificationSpec extends HostSpec {

    /**
     * HostSpec's host field is initialised before these, so bean() already has a running context.
     */
    @Shared def applicationService = bean('applicationService')
    @Shared def securityService = bean('securityService')
    @Shared def channels = bean('notificationChannelService')
    @Shared def subscribers = bean('notificationSubscriberService')
    @Shared def transports = bean('notificationTransportService')
    @Shared def templates = bean('notificationTemplateService')
    @Shared def deliveries = bean('notificationDeliveryService')
    @Shared def notifications = bean('notificationService')

    def setupSpec() {
        // failOnError makes a failed save throw, so the spec stops here rather than later with a
        // null template.
        def template = templates.create(name: 'greet', availableParams: ['fullname'], failOnError: true)
        templates.createTranslation(template: template.id, language: 'en', subject: 'Hello ${fullname}', body: 'Dear ${fullname}, news from ${appName}')
        templates.createTranslation(template: template.id, language: 'es', subject: 'Hola ${fullname}', body: 'Querido ${fullname}')
    }

    def 'start registers the features, the pretty printers, the transports and the templates'() {
        expect:
        applicationService.features*.controller == ['notification', 'notificationTransport', 'notificationTemplate',
                                                    'notificationChannel', 'notificationSubmission']
        applicationService.prettyPrinters[TNotificationChannel] == '${it.name}'
        // The .@ operator reads the email service's private map of servers directly, bypassing
        // property access.
        bean('emailService').@servers.containsKey('DEFAULT')
        // The DEFAULT template was seeded by the install that ran at host start-up.
        templates.renderSubject('DEFAULT', 'en', [fullname: 'Ann']) == 'System Test for "Ann"'
    }

    def 'install seeds a tenant with the authority, a permanent SSL transport and a test template'() {
        when:
        applicationService.install('SECOND')
        def transport = transports.listAll(deletable: false).find { it.name == 'SECOND' }
        def template = templates.getByName('SECOND')

        then:
        'ROLE_NOTIFICATION' in securityService.authorities
        transport.port == 465 && transport.security == ConnectionSecurityType.SSL && transport.type == NotificationTransportType.EMAIL
        template.availableParams.size() == 4
        template.translations*.language == ['en']

        cleanup:
        transports.delete(transport.id)
        templates.delete(template.id)
    }

    def 'signing in caches the user\'s unread count'() {
        given:
        def channel = subscribedChannel('signin', 'sam')
        notifications.notify(channel.id, 'greet')
        mails(1)
        // Presets a wrong cached count; the sign-in must replace the 99 with the real count of 1.
        deliveries.setUserNotificationCount('sam', 99)

        when:
        securityService.login('sam', new GrailsHttpSession())

        then:
        deliveries.userNotificationCount == 1

        cleanup:
        securityService.resume(null)
    }

    def 'a channel starts with the default transport; list and count leave out deletable channels'() {
        when:
        def kept = channels.create(name: 'chan-kept', failOnError: true)
        def spare = channels.create(name: 'chan-spare', deletable: true, failOnError: true)

        then:
        channels.get(kept.id).transports*.name == ['DEFAULT']
        channels.list(find: 'chan-*')*.name == ['chan-kept']
        channels.count(find: 'chan-*') == 1
        channels.list(find: 'chan-*', deletable: true)*.name == ['chan-spare']
        channels.countAll(find: 'chan-*') == 2
        // A duplicate name comes back with errors and no exception, because failOnError is not
        // set.
        channels.create(name: 'chan-kept').hasErrors()

        when:
        channels.update(id: spare.id, name: 'chan-renamed')
        channels.delete(kept.id)

        then:
        channels.getByName('chan-renamed').id == spare.id
        channels.get(kept.id) == null
    }

    def 'subscribers: a user keeps no contact data of their own, an outside contact needs an email or a telephone'() {
        given:
        def channel = subscribedChannel('subs', 'sue')

        when:
        def user = subscribers.getByUsername(channel.id, 'sue')
        def nobody = subscribers.create(fullname: 'No Contact')
        channels.addExternalSubscriber(channel.id, 'Out Side', 'out@example.com', null, 'es')

        then:
        user.email == null && user.fullname == null && user.language == 'en'
        // A null id shows the contact was not saved; the email-or-telephone error is set on both
        // fields.
        nobody.id == null
        nobody.errors.getFieldError('email').code == 'notificationSubscriber.error.email.or.telephone'
        nobody.errors.getFieldError('telephone').code == 'notificationSubscriber.error.email.or.telephone'
        subscribers.getByEmail(channel.id, 'out@example.com').language == 'es'
        // An unknown channel id yields null rather than an exception.
        subscribers.getByUsername(-1, 'sue') == null

        when:
        channels.removeSubscriber(channel.id, 'sue')
        channels.removeExternalSubscriber(channel.id, 'out@example.com')

        then:
        subscribers.count(channel: channel.id) == 0

        when:
        subscribers.update(id: user.id, fullname: 'Gone')

        then:
        thrown(ArgsException)
    }

    def 'transports: list leaves out the permanent ones, a saved transport is registered and can be tested'() {
        when:
        def local = transports.create(name: 'local', type: NotificationTransportType.EMAIL, host: 'localhost',
                port: String.valueOf(greenMail.smtp.port), emailFrom: 'local@example.com')
        // Has no host and a malformed sender, so it fails validation and is never registered with
        // the email service.
        def invalid = transports.create(name: 'invalid', type: NotificationTransportType.EMAIL, emailFrom: 'not an email')
        transports.testTransport(local.id, 'tester@example.com')
        def mail = mails(1)[0]

        then:
        transports.default.name == 'DEFAULT'
        transports.default.port == greenMail.smtp.port
        // The permanent DEFAULT transport is left out of list and count. countAll gives 2 only
        // because the install feature deleted SECOND.
        transports.list()*.name == ['local']
        transports.count() == 1
        transports.countAll() == 2
        invalid.hasErrors() && !bean('emailService').@servers.containsKey('invalid')
        mail.subject == 'EMAIL TEST'
        mail.from[0].toString() == 'local@example.com'
        mail.allRecipients[0].toString() == 'tester@example.com'
        // The test mail's body begins with the application's link.
        mail.content.toString().startsWith('Test email from http')

        cleanup:
        transports.delete(local.id)
    }

    def 'templates render in the language asked, fall back to English and tell when they are missing'() {
        expect:
        templates.renderSubject('greet', 'es', [fullname: 'Eva']) == 'Hola Eva'
        // French has no translation, so the English one is used.
        templates.renderSubject('greet', 'fr', [fullname: 'Eva']) == 'Hello Eva'
        // A missing template yields a message instead of an exception; the subject and body
        // messages are worded differently.
        templates.renderSubject('nothing', 'en', [:]) == "Cannot render 'subject', template 'nothing' not found."
        templates.renderBody('nothing', 'en', [:]) == "Cannot render 'body', 'nothing' not found."
        // A parameter left out leaves its placeholder name in the output.
        templates.renderSubject('greet', 'en', [:]).contains('fullname')

        when:
        def translation = templates.listTranslation(template: templates.getByName('greet').id).find { it.language == 'es' }
        templates.updateTranslation(id: translation.id, subject: 'Buenas ${fullname}')

        then:
        templates.renderSubject('greet', 'es', [fullname: 'Eva']) == 'Buenas Eva'

        when:
        def other = templates.create(name: 'other', failOnError: true)
        templates.createTranslation(template: other.id, language: 'en', subject: 'EN', body: 'b')
        def moved = templates.createTranslation(template: other.id, language: 'fr', subject: 'FR', body: 'b')
        // Moving the French translation to German makes 'fr' fall back to EN and 'de' render FR.
        // Deleting it afterwards makes 'de' fall back to EN.
        templates.updateTranslation(id: moved.id, language: 'de')

        then:
        templates.renderSubject('other', 'fr', [:]) == 'EN'
        templates.renderSubject('other', 'de', [:]) == 'FR'

        when:
        templates.deleteTranslation(moved.id)

        then:
        templates.renderSubject('other', 'de', [:]) == 'EN'

        cleanup:
        templates.updateTranslation(id: translation.id, subject: 'Hola ${fullname}')
    }

    def 'notify stores a delivery per subscriber, counts the user\'s and mails each one in their language'() {
        given:
        def channel = subscribedChannel('notify', 'nia')
        channels.addExternalSubscriber(channel.id, 'Eva Out', 'eva@example.com', null, 'es')

        when:
        notifications.notify(channel.id, 'greet')
        // Keyed by recipient, so the order in which the mails arrive does not matter.
        def sent = mails(2).collectEntries { [it.allRecipients[0].toString(), it.subject] }
        def notification = notifications.list(channel: channel.id)[0]

        then:
        sent == ['nia@example.com': 'Hello Nia Smith', 'eva@example.com': 'Hola Eva Out']
        deliveries.countAll(notification: notification.id) == 2
        // Only nia's delivery matches the username. ${appName} rendered as the host's name.
        deliveries.listAll(username: 'nia')*.body == ['Dear Nia Smith, news from Example host']
        deliveries.getUserNotificationCount('nia') == 1
        // notify without a publisher records 'system'.
        notification.publisherUsername == 'system'
    }

    def 'notify refuses an unknown channel or template and saves nothing'() {
        given:
        def channel = subscribedChannel('refused', 'rob')

        when:
        notifications.notify(-1, 'greet')

        then:
        thrown(ArgsException)

        when:
        notifications.notify(channel.id, 'nothing')

        then:
        thrown(ArgsException)
        // Neither refused call saved a notification on the channel.
        notifications.count(channel: channel.id) == 0
    }

    def 'sendEmail mails a text or a template through the default transport, and nothing to no one'() {
        when:
        notifications.sendEmail('', 'Nobody', 'nothing')
        notifications.sendEmail('one@example.com', 'Plain', 'A body')
        notifications.sendEmail('two@example.com', 'es', 'greet', [fullname: 'Dos'])
        def sent = mails(2).collectEntries { [it.allRecipients[0].toString(), it.subject] }

        then:
        sent == ['one@example.com': 'Plain', 'two@example.com': 'Hola Dos']
        // No third mail arrives, which confirms the empty address sent nothing.
        !greenMail.waitForIncomingEmail(500, 3)
    }

    def 'notifications are found by their filters, loaded with their channel, updated and deleted'() {
        given:
        def channel = subscribedChannel('filters', 'fay')
        // This form takes the publisher's username first.
        notifications.notify('fay', channel.id, 'greet', [:])
        def id = notifications.list(channel: channel.id)[0].id
        mails(1)

        when:
        def notification = notifications.get(id)

        then:
        notification.channel.subscribers*.username == ['fay']
        notification.channel.transports*.name == ['DEFAULT']
        // A subscribed user is held among the subscribers, not in the channel's users.
        notification.channel.users.isEmpty()
        notifications.count(channel: channel.id, publisherUsername: 'fay') == 1
        notifications.count(channel: channel.id, publisherUsername: 'system') == 0
        // Tested with >= 1 because notifications from earlier features with 'greet' on the same
        // day also count.
        notifications.count(template: templates.getByName('greet').id, dateFrom: notification.dateTimeSent.toLocalDate(), dateTo: notification.dateTimeSent.toLocalDate()) >= 1

        when:
        notifications.update(id: id, publisherUsername: 'admin')

        then:
        notifications.list(publisherUsername: 'admin')*.id == [id]

        when:
        notifications.delete(id)

        then:
        notifications.get(id) == null
        // Deleting the notification also removes its deliveries.
        deliveries.countAll(username: 'fay') == 0
    }

    def 'updateAllUserNotificationCount recounts every cached user, one with no unread deliveries to 0'() {
        given:
        def channel = subscribedChannel('recount', 'ray')
        notifications.notify(channel.id, 'greet')
        mails(1)
        deliveries.setUserNotificationCount('ray', 7)
        // 'ghost' has a cached count but no deliveries, so the recount must set it to 0, while ray
        // goes from 7 to 1.
        deliveries.setUserNotificationCount('ghost', 5)

        when:
        deliveries.updateAllUserNotificationCount()

        then:
        deliveries.getUserNotificationCount('ray') == 1
        deliveries.getUserNotificationCount('ghost') == 0
    }

    private subscribedChannel(String name, String username) {
        securityService.createUser(username: username, fullname: "${username.capitalize()} Smith", email: "${username}@example.com", roles: ['ROLE_USER'])
        def channel = channels.create(name: name, failOnError: true)
        channels.addSubscriber(channel.id, username)
        return channel
    }
}
