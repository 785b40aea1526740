/*
 * Saves a notification built from a template and a channel, then renders a subject and body for
 * each channel subscriber and stores one delivery per subscriber. The notify overloads turn a
 * channel id and template name into entities. The entity overload adds the application name and
 * link to params, saves the TNotification, and loops over subscribers. For each subscriber it
 * passes the shared params map to publishNotification, which sends email through the channel's
 * transports via EmailSenderJob. buildQuery turns optional filters into a criteria query, which
 * the get, list, count, update and delete methods use.
 */
package tallario.elements.notification

import tallario.elements.core.ApplicationService
import tallario.elements.exceptions.ArgsException
import tallario.elements.security.SecurityService
import tallario.elements.security.TUser

import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import groovy.util.logging.Slf4j

import java.time.LocalDateTime
import java.time.LocalTime

import org.springframework.beans.factory.annotation.Autowired

@Slf4j
@CurrentTenant
class NotificationService {

    @Autowired private ApplicationService applicationService
	@Autowired private SecurityService securityService
	@Autowired private NotificationTransportService notificationTransportService
	@Autowired private NotificationChannelService notificationChannelService
	@Autowired private NotificationDeliveryService notificationDeliveryService
	@Autowired private NotificationTemplateService notificationTemplateService

    /**
     * Publishes under the 'system' username.
     */
    void notify(Serializable toChannelId, String templateName, Map params = [:]) {
        notify('system', toChannelId, templateName, params)   
    }

    /**
     * Throws ArgsException if the channel id or the template name finds nothing, so nothing is
     * saved for an unknown target.
     */
    void notify(String fromUsername, Serializable toChannelId, String templateName, Map params = [:]) {
        TNotificationChannel toChannel = notificationChannelService.get(toChannelId)

        if (!toChannel)
            throw new ArgsException("Notification channel '${toChannelId}' not found.")

        TNotificationTemplate template = notificationTemplateService.getByName(templateName)

        if (!template)
            throw new ArgsException("Notification template '${templateName}' not found.")

        notify(fromUsername, toChannel, template, params)
    }

    /**
     * The caller's params map is written to directly, so after the call it holds appName, appUrl
     * and the contact fields of the last subscriber.
     */
    void notify(String fromUsername, TNotificationChannel toChannel, TNotificationTemplate template, Map params = [:]) {
        params.appName = applicationService.applicationName
        params.appUrl = applicationService.linkApplication(true)

        def notification = create(
                publisherUsername: fromUsername,
                channel: toChannel,
                template: template,
                params: params,
        )

        // Loop over the users/subscribers of the channel
        for (TNotificationSubscriber subscriber in toChannel.subscribers) {
            String subject = null
            String body = null

                // Username subscriber
                if (subscriber.username) {
                    // Contact fields for username subscribers come from the user account, not from
                    // the subscriber record.
                    TUser user = securityService.getUserByUsername(subscriber.username)
                    params.username = user.username
                    params.fullname = user.fullname
                    params.email = user.email
                    params.telephone = user.telephone

                    subject = notificationTemplateService.renderSubject(template.name, subscriber.language, params)
                    body = notificationTemplateService.renderBody(template.name, subscriber.language, params)

                    notificationDeliveryService.create(
                            username: subscriber.username,
                            notification: notification,
                            subject: subject,
                            body: body,
                    )

                    // Recomputes the stored notification count of the recipient after each of
                    // their deliveries.
                    notificationDeliveryService.setUserNotificationCount(params.username)
                }

                // Email/telephone subscriber
                else {
                    // Cleared so that a username left by an earlier username subscriber in the
                    // loop is not rendered for this contact.
                    params.username = null
                    params.fullname = subscriber.fullname
                    params.email = subscriber.email
                    params.telephone = subscriber.telephone

                    subject = notificationTemplateService.renderSubject(template.name, subscriber.language, params)
                    body = notificationTemplateService.renderBody(template.name, subscriber.language, params)

                    notificationDeliveryService.create(
                            subscriber: subscriber,
                            notification: notification,
                            subject: subject,
                            body: body,
                    )
                }

                    // Publish through the transports of the channel
                    publishNotification(toChannel, subject, body, params)
        }
    }

    /**
     * The fourth argument receives notify's params map, so subscriber.email is the email of the
     * subscriber being processed. EMAIL transports send only when that email is set, using the
     * transport's own sender address.
     */
    private void publishNotification(TNotificationChannel channel, String subject, String body, Map subscriber = [:]) {
        for (TNotificationTransport transport in channel.transports) {
            switch (transport.type) {
                case NotificationTransportType.EMAIL:
                    if (subscriber.email) {
                        sendEmail(transport.emailFrom, subscriber.email, subject, body, transport)
                    }

                    break
                // As the last case, it needs no break.
                case NotificationTransportType.APPLICATION:
                    callApplication()
            }
        }
    }

    void callApplication() {

    }

	/**
	 * Renders the named template in the given language and sends it from the default transport's
	 * sender address.
	 */
	void sendEmail(String emailTo, String language, String templateName, Map templateModel) {
		String subject = notificationTemplateService.renderSubject(templateName, language, templateModel)
		String body = notificationTemplateService.renderBody(templateName, language, templateModel)

		TNotificationTransport transport = notificationTransportService.getDefault()

		sendEmail(transport.emailFrom, emailTo, subject, body)
	}

	/**
	 * Uses the default transport for both the sender address and the transport settings.
	 */
	void sendEmail(String emailTo, String subject, String body) {
		TNotificationTransport transport = notificationTransportService.getDefault()
		sendEmail(transport.emailFrom, emailTo, subject, body, transport)
	}

    void sendEmail(String emailFrom, String emailTo, String subject, String body) {
        TNotificationTransport transport = notificationTransportService.getDefault()
        sendEmail(emailFrom, emailTo, subject, body, transport)
    }

	/**
	 * A null or empty recipient returns without scheduling anything. Otherwise the message is
	 * handed to EmailSenderJob through triggerNow.
	 */
	void sendEmail(String emailFrom, String emailTo, String subject, String body, TNotificationTransport transport) {
		if (!emailTo) return
		EmailSenderJob.triggerNow(emailFrom: emailFrom, emailTo: emailTo, subject: subject, body: body, transport: transport)
	}

	/**
	 * Each filter that is present narrows the query with another chained where. A null or empty
	 * filters map yields a query over all notifications.
	 */
	private DetachedCriteria<TNotification> buildQuery(Map filters) {
        def query = TNotification.where { }

        if (filters) {
            if (filters.id != null) query = query.where { eq('id', filters.id) }
            // dateFrom and dateTo are expanded to the start and the end of the day, so dateTo
            // includes the whole of that day.
            if (filters.dateFrom) query = query.where { ge('dateTimeSent', LocalDateTime.of(filters.dateFrom, LocalTime.MIN)) }
            if (filters.dateTo) query = query.where { le('dateTimeSent', LocalDateTime.of(filters.dateTo, LocalTime.MAX)) }
            // The template and channel filters compare the id of the associated record.
            if (filters.template) query = query.where { delegate.template { eq('id', filters.template) }}
            if (filters.publisherUsername) query = query.where { eq('publisherUsername', filters.publisherUsername) }
            if (filters.channel) query = query.where { delegate.channel { eq('id', filters.channel) }}

			if (filters.find) {
				// Asterisks become SQL wildcards and the term is wrapped in %, so "inv*ce" becomes
				// "%inv%ce%" and is matched case-insensitively against subject or body.
				String search = filters.find.replaceAll('\\*', '%')

				query = query.where {
					or {
						ilike('subject', "%$search%")
						ilike('body', "%$search%")
					}
				}
			}
        }
        
        return query
    }

    TNotification get(Serializable id) {
        // Join fetches load the channel with its transports, users and subscribers, and the
        // template with its actions, in the same query.
        Map fetch = [
                'channel': 'join',
                'channel.transports': 'join',
                'channel.users': 'join',
                'channel.subscribers': 'join',
                'template': 'join',
                'template.actions': 'join',
        ]
        
        buildQuery(id: id).get(fetch: fetch)
    }

	List<TNotification> listAll(Map filters = [:], Map params = [:]) {
		// Replaces any fetch the caller passed. Other params such as max, offset or sort go to
		// list unchanged.
		params.fetch = [
			'channel': 'join',
			'channel.transports': 'join',
			'channel.users': 'join',
			'channel.subscribers': 'join',
			'template': 'join',
			'template.actions': 'join',
		]

		def query = buildQuery(filters)
		query.list(params)
	}

	Integer countAll(Map filters = [:]) {
		def query = buildQuery(filters)
		query.count()
	}

	/**
	 * Same result as listAll.
	 */
	List<TNotification> list(Map filters = [:], Map params = [:]) {
		listAll(filters, params)
	}

	/**
	 * Same result as countAll.
	 */
	Integer count(Map filters = [:]) {
		countAll(filters)
	}

    TNotification create(Map args = [:]) {
        // Unless failOnError is true, a validation failure returns the unsaved object instead of
        // throwing.
        if (args.failOnError == null) args.failOnError = false
        TNotification obj = new TNotification(args)
        // The send time is always set here, overriding any dateTimeSent given in args.
        obj.dateTimeSent = LocalDateTime.now()
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }

    TNotification update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) args.failOnError = false

        TNotification obj = get(id)

        // Copies matching args onto the record loaded with its associations.
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }

    void delete(Serializable id) {
        TNotification obj = get(id)
        // Passes failOnError true, so a failed delete is reported by an exception.
        obj.delete(flush: true, failOnError: true)
    }
}
