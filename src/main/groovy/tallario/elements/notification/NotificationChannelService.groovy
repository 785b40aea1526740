/*
 * Manages the current tenant's notification channels. It looks them up, lists and counts them,
 * creates, updates and deletes them, and attaches subscribers and transports to them. Every read
 * goes through buildQuery, so get, getByName, list and count differ only in the filters they pass.
 * Subscribers are built by the subscriber service and then linked to their channel, with contact
 * details taken from the user's data when a username is given. Each save and delete flushes at
 * once.
 */
package tallario.elements.notification

import tallario.elements.exceptions.ArgsException
import tallario.elements.security.SecurityService
import tallario.elements.tenants.UserData
import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import org.springframework.beans.factory.annotation.Autowired

@CurrentTenant
class NotificationChannelService {

    @Autowired private SecurityService securityService
    @Autowired private NotificationSubscriberService notificationSubscriberService
	@Autowired private NotificationTransportService notificationTransportService

    /**
     * Starts from a criteria with no restriction and returns it as is for a null or empty map.
     * Each key present adds one more restriction, combined with AND.
     */
    private DetachedCriteria<TNotificationChannel> buildQuery(Map filters) {
    	def query = TNotificationChannel.where { null }
        if (!filters) return query

        if (filters.id != null) {
            query = query.where { eq 'id', filters.id }
        } 

		if (filters.name) {
            query = query.where { eq 'name', filters.name }
        }
		
		// Tested against null rather than truth, so deletable: false is still applied as a filter.
		if (filters.deletable != null) {
        	query = query.where { eq 'deletable', filters.deletable }
		}
		
        if (filters.find) {
            // Asterisks become SQL wildcards and the term is wrapped in % on both sides. For
            // example, find "ma*o" matches any name containing "ma" followed later by "o",
            // ignoring case.
            String search = filters.find.replaceAll(/\*/, '%')
            query = query.where { ilike 'name', "%${search}%" }
        }

        return query
    }

    TNotificationChannel get(Serializable id) {
    	// Join-fetches transports and subscribers in the same query, so callers can walk both
    	// collections on the returned channel.
    	Map fetch = [
                transports: 'join',
    			subscribers: 'join'
    	]
    	buildQuery(id: id).get([fetch: fetch])
    }

    TNotificationChannel getByName(String name) {
		Map fetch = [
                transports: 'join',
    			subscribers: 'join'
    	]
    	buildQuery(name: name).get([fetch: fetch])
    }

    List<TNotificationChannel> listAll(Map filters = [:], Map params = [:]) {
        def query = buildQuery(filters)
        query.list(params)
    }

    Integer countAll(Map filters = [:]) {
        def query = buildQuery(filters)
        query.count()
    }
    
    List<TNotificationChannel> list(Map filters = [:], Map params = [:]) {
        // list and count return only non-deletable channels unless the caller sets deletable. The
        // default is written into the caller's own map.
        if (filters.deletable == null) filters.deletable = false
    	listAll(filters, params)
    }

    Integer count(Map filters = [:]) {
		if (filters.deletable == null) filters.deletable = false
    	countAll(filters)
    }
	
	TNotificationChannel create(Map args = [:]) {
        // These defaults go into args, which then feeds the constructor and the save call.
        if (args.failOnError == null) args.failOnError = false
        if (args.deletable == null) args.deletable = false
        
        TNotificationChannel obj = new TNotificationChannel(args)
        // Every new channel starts with the transport service's default transport.
        obj.addToTransports(notificationTransportService.default)
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }

    TNotificationChannel update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) args.failOnError = false

        TNotificationChannel obj = get(id)
        // Binds every matching key in args onto the loaded channel before saving.
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }

    void delete(Serializable id) {
        TNotificationChannel obj = get(id)
        obj.delete(flush: true, failOnError: true)
    }
	
    /**
     * Subscribers
     */
    void addSubscriber(Map args) {

        TNotificationChannel channel = ArgsException.requireArgument(args, 'channel')
        if (args.failOnError == null) args.failOnError = false
        if (args.deletable == null) args.deletable = false

        // With a username, the fullname, email, telephone and language from the user's data
        // replace any values given in args.
        if (args.username) {
            UserData userData = securityService.getUserDataByUsername(args.username)
            args.fullname = userData.fullname
            args.email = userData.email
            args.telephone = userData.telephone
            args.language = userData.language
        }

        TNotificationSubscriber subscriber = notificationSubscriberService.create(args)
        channel.addToSubscribers(subscriber)
        // Saving the channel persists the new link to the subscriber.
        channel.save(flush: true, failOnError: args.failOnError)
    }

    void addSubscriber(Serializable channelId, String username) {
        TNotificationChannel channel = get(channelId)
        if (channel) {
            addSubscriber([
                channel: channel,
                username: username
            ])
        }
    }

    void removeSubscriber(Serializable channelId, String username) {
        // Finds the subscriber by channel and username. When none matches, nothing is unlinked or
        // deleted.
        TNotificationSubscriber subscriber = notificationSubscriberService.getByUsername(channelId, username)
        TNotificationChannel channel = get(channelId)

        if (subscriber) {
            // Removes the subscriber from the channel's collection before deleting the subscriber
            // row.
            channel.removeFromSubscribers(subscriber)
            subscriber.delete(flush: true, failOnError: true)
        }
    }

    void addExternalSubscriber(Serializable channelId, String fullname, String email, String telephone, String language) {
        TNotificationChannel channel = get(channelId)
        if (channel) {
            addSubscriber([
                channel: channel,
                fullname: fullname,
                email: email,
                telephone: telephone,
                language: language
            ])
        }
    }

    void removeExternalSubscriber(Serializable channelId, String email) {
        // Finds the subscriber by channel and email, then removes it from the channel's collection
        // before deleting it, as removeSubscriber does.
        TNotificationSubscriber subscriber = notificationSubscriberService.getByEmail(channelId, email)
        if (subscriber) {
            get(channelId).removeFromSubscribers(subscriber)
            subscriber.delete(flush: true, failOnError: true)
        }
    }
	
	/**
	 * Transports
	 */
    void addTransport(Map args) {
        TNotificationChannel channel = ArgsException.requireArgument(args, 'channel')
        if (args.failOnError == null) args.failOnError = false
        if (args.deletable == null) args.deletable = false

        // Passes the whole args map, including channel and the defaulted flags, to addToTransports
        // to build the new transport.
        channel.addToTransports(args)
        channel.save(flush: true, failOnError: args.failOnError)
    }
}
