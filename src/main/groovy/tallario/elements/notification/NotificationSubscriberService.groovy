/*
 * Stores and queries notification subscribers for the current tenant. Every read goes through
 * buildQuery, which turns a filter map into a chained GORM where-query. The channel-scoped lookups
 * first resolve the channel through the channel service and return null when it does not exist.
 * Create and update both run setUserData before saving, so a validation error it records skips the
 * save and the unsaved object comes back carrying that error.
 */
package tallario.elements.notification

import tallario.elements.exceptions.ArgsException
import tallario.elements.security.SecurityService
import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import org.springframework.beans.factory.annotation.Autowired

@CurrentTenant
class NotificationSubscriberService {

    @Autowired private SecurityService securityService
    @Autowired private NotificationChannelService notificationChannelService

    /**
     * Each filter adds one more where-clause, so the filters are ANDed; a null or empty map gives
     * a query over all subscribers.
     */
    private DetachedCriteria<TNotificationSubscriber> buildQuery(Map filters) {
        def query = TNotificationSubscriber.where {}
        
        if (filters) {
            // id, username and fullname are applied whenever they are non-null, even as empty
            // strings; the email, telephone, channel and find filters below use Groovy truth and
            // ignore empty values.
            if (filters.id != null) {
                query = query.where { eq 'id', filters.id }
            }
            if (filters.username != null) {
                query = query.where { eq 'username', filters.username }
            }
            if (filters.fullname != null) {
                query = query.where { eq 'fullname', filters.fullname }
            }
            if (filters.email) {
                query = query.where { eq 'email', filters.email }
            }
            if (filters.telephone) {
                query = query.where { eq 'telephone', filters.telephone }
            }
            if (filters.channel) {
                query = query.where { channel { eq 'id', filters.channel } }
            }
            if (filters.find) {
                // Asterisks become SQL wildcards and the term is wrapped in %, so find 'an*a'
                // matches '%an%a%' case-insensitively against fullname, email or telephone.
                String search = filters.find.replaceAll(/\*/, '%')
                query = query.where {
                    or {
                        or {
                            ilike 'fullname', "%${search}%"
                            ilike 'email', "%${search}%"
                        }
                        ilike 'telephone', "%${search}%"
                    }
                }
            }
        }
        return query
    }

    TNotificationSubscriber get(Serializable id) {
        Map fetch = [:]
        return buildQuery(id: id).get(fetch: fetch)
    }

    TNotificationSubscriber getByUsername(Serializable channelId, String username) {
        Map fetch = [:]
        TNotificationChannel channel = notificationChannelService.get(channelId)
        if (!channel)
            return null
        // Filters by the resolved channel's id rather than the id passed in, together with the
        // exact username.
        return buildQuery(channel: channel.id, username: username).get(fetch: fetch)
    }

    TNotificationSubscriber getByEmail(Serializable channelId, String email) {
        Map fetch = [:]
        TNotificationChannel channel = notificationChannelService.get(channelId)
        if (!channel)
            return null

        def query = buildQuery(channel: channel.id, email: email)
        return query.get(fetch: fetch)
    }

    List<TNotificationSubscriber> listAll(Map filters = [:], Map params = [:]) {
        // Replaces any fetch setting the caller put in params; the other params entries are passed
        // on to list.
        params.fetch = [:]
        def query = buildQuery(filters)
        return query.list(params)
    }

    Integer countAll(Map filters = [:]) {
        def query = buildQuery(filters)
        return query.count()
    }

    List<TNotificationSubscriber> list(Map filters = [:], Map params = [:]) {
        return listAll(filters, params)
    }

    Integer count(Map filters = [:]) {
        return countAll(filters)
    }

    TNotificationSubscriber create(Map args = [:]) {
        // Defaulting failOnError to false means a failed save leaves its errors on the returned
        // object instead of throwing.
        if (args.failOnError == null) args.failOnError = false
        TNotificationSubscriber obj = new TNotificationSubscriber(args)

        setUserData(obj)

        if (!obj.hasErrors())
            obj.save(flush: true, failOnError: args.failOnError)

        return obj
    }

    TNotificationSubscriber update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) args.failOnError = false

        TNotificationSubscriber obj = get(id)
        if (!obj)
            throw new ArgsException("Notification subscriber '${id}' not found.")
        // Binds every supplied entry onto the loaded entity before setUserData normalises it.
        obj.properties = args

        setUserData(obj)

        if (!obj.hasErrors())
            obj.save(flush: true, failOnError: args.failOnError)

        return obj
    }

    private void setUserData(TNotificationSubscriber obj) {
        // A subscriber with a username keeps no contact details of its own: fullname, email and
        // telephone are cleared and language is set to 'en'.
        if (obj.username) {
            obj.fullname = null
            obj.email = null
            obj.telephone = null
            obj.language = 'en'
        }

        // Without a username, at least one of email or telephone is required; both fields get the
        // same error code so either can show it.
        if (!obj.username && !obj.email && !obj.telephone) {
            String errorCode = 'notificationSubscriber.error.email.or.telephone'
            obj.errors.rejectValue('email', errorCode)
            obj.errors.rejectValue('telephone', errorCode)
        }
    }

    void delete(Serializable id) {
        TNotificationSubscriber obj = get(id)
        // Unlike create and update, delete always throws when it fails.
        obj.delete(flush: true, failOnError: true)
    }
}
