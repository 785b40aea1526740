/*
 * Queries and changes notification delivery records for the current tenant, and keeps a cached
 * count of unarchived deliveries per user in an application-wide attribute. buildQuery turns a
 * filter map into chained criteria that get, listAll and countAll share. The current-user methods
 * fill in the username and default archived to 'false' before delegating. archive and unarchive
 * refresh the logged-in user's cached count after saving, while updateAllUserNotificationCount
 * recomputes counts for many users with one grouped query.
 */
package tallario.elements.notification

import tallario.elements.core.ApplicationService
import tallario.elements.exceptions.ArgsException
import tallario.elements.security.SecurityService

import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant

import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap

import org.springframework.beans.factory.annotation.Autowired

@CurrentTenant
class NotificationDeliveryService {

    @Autowired private ApplicationService applicationService
    @Autowired private SecurityService securityService

    /**
     * Each present filter adds another where condition, so the filters combine with AND, and a
     * null or empty map matches every delivery. archived is compared with the strings 'false' and
     * 'true', so any other value, booleans included, leaves archive state unfiltered.
     */
    private DetachedCriteria<TNotificationDelivery> buildQuery(Map filters) {
        def query = TNotificationDelivery.where { }

        if (filters) {
            if (filters.id != null) query = query.where { eq('id', filters.id) }
            if (filters.notification) query = query.where { delegate.notification { eq('id', filters.notification) } }
            if (filters.username) query = query.where { eq('username', filters.username) }
            if (filters.subscriber) query = query.where { delegate.subscriber { eq('id', filters.subscriber) } }

            if (filters.archived == 'false') {
                query = query.where { isNull('dateTimeArchived') }
            } else if (filters.archived == 'true') {
                query = query.where { isNotNull('dateTimeArchived') }
            }

            if (filters.find) {
                // Asterisks become SQL wildcards and the term is wrapped in % so it matches
                // anywhere in subject or body, ignoring case; for example "inv*2" becomes
                // "%inv%2%".
                String search = filters.find.replaceAll(/\*/, '%')
                query = query.where {
                    or {
                        ilike 'subject', "%${search}%"
                        ilike 'body', "%${search}%"
                    }
                }
            }
        }

        return query
    }

    TNotificationDelivery get(Serializable id) {
        // Fetching both associations by join loads them in the same query as the delivery itself.
        Map fetch = [
                subscriber    : 'join',
                notification  : 'join'
        ]

        return buildQuery([id: id]).get(fetch: fetch)
    }

    List<TNotificationDelivery> listAll(Map filters = [:], Map params = [:]) {
        // This replaces any fetch setting the caller passed and writes into the caller's params
        // map.
        params.fetch = [
                subscriber   : 'join',
                notification : 'join'
        ]

        def query = buildQuery(filters)
        return query.list(params)
    }

    Integer countAll(Map filters = [:]) {
        // Unlike listAll, countAll counts only unarchived deliveries unless archived is given, and
        // it stores that default in the caller's map.
        if (filters.archived == null) filters.archived = 'false'
        def query = buildQuery(filters)
        return query.count()
    }

    // Methods for current logged in user
    List<TNotificationDelivery> listCurrentUserNotificationDeliveries(Map filters = [:], Map params = [:]) {
        if (filters.archived == null) filters.archived = 'false'
        // The username is always overwritten with the logged-in user's, so this method cannot list
        // another user's deliveries.
        filters.username = securityService.currentUser.username
        listAll(filters, params)
    }

    Integer countCurrentUserNotificationDeliveries(Map args = [:]) {
        // Filters are expected under args.filters, and a username already set there is kept rather
        // than replaced.
        if (!args.filters) args.filters = [:]
        if (args.filters.archived == null) args.filters.archived = 'false'
        if (args.filters.username == null) args.filters.username = securityService.currentUser.username
        countAll(args.filters)
    }

    TNotificationDelivery create(Map args = [:]) {
        if (args.failOnError == null) args.failOnError = false

        TNotificationDelivery obj = new TNotificationDelivery(args)
        // The receive time is set after binding, so it replaces any value passed in args.
        obj.dateTimeReceived = LocalDateTime.now()

        // Binding errors skip the save and the unsaved object is returned with its errors; with
        // failOnError false, a failed validation during save also returns the object unsaved.
        if (!obj.hasErrors()) {
            obj.save(flush: true, failOnError: args.failOnError)
        }
        return obj
    }

    TNotificationDelivery update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) args.failOnError = false

        TNotificationDelivery obj = get(id)
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }

    void delete(Serializable id) {
        TNotificationDelivery obj = get(id)
        obj.delete(flush: true, failOnError: true)
    }

    void archive(Serializable id) {
        TNotificationDelivery obj = get(id)
        obj.dateTimeArchived = LocalDateTime.now()
        obj.save(flush: true, failOnError: true)
        // Recounts the logged-in user's unarchived deliveries so the cached total follows the
        // change; nothing is cached when no one is logged in.
        setUserNotificationCount()
    }

    void unarchive(Serializable id) {
        TNotificationDelivery obj = get(id)
        obj.dateTimeArchived = null
        obj.save(flush: true, failOnError: true)
        setUserNotificationCount()
    }

    void setUserNotificationCount() {
        if (securityService.isLoggedIn()) {
            setUserNotificationCount(securityService.currentUser.username)
        }
    }

    void setUserNotificationCount(String username) {
        setUserNotificationCount(username, countAll([username: username]))
    }

    synchronized void setUserNotificationCount(String username, Integer count) {
        // The whole username-to-count map is read, changed and written back under the single
        // attribute, one caller at a time.
        Map userNotificationsCount = applicationService.getAttribute('userNotificationsCount') ?: new ConcurrentHashMap()
        userNotificationsCount.put(username, count)
        applicationService.setAttribute('userNotificationsCount', userNotificationsCount)
    }

    Integer getUserNotificationCount() {
        if (securityService.isLoggedIn()) {
            return getUserNotificationCount(securityService.currentUser.username)
        }
        return null
    }

    Integer getUserNotificationCount(String username) {
        Map userNotificationsCount = applicationService.getAttribute('userNotificationsCount') ?: [:]
        // A user with no cached entry reads as 0, while the no-argument version returns null for
        // anonymous callers.
        return userNotificationsCount.get(username) ?: 0
    }

    void updateAllUserNotificationCount() {
        // Each row is [username, count of non-archived deliveries]
        List userNotifications = TNotificationDelivery.createCriteria().list {
            isNull('dateTimeArchived')
            isNotNull('username')
            projections {
                groupProperty('username')
                count('username')
            }
            order('username', 'asc')
        }
        for (userNotification in userNotifications) {
            String username = userNotification[0]
            Integer notificationCount = userNotification[1]
            setUserNotificationCount(username, notificationCount)
        }
        // Cached users with no unarchived deliveries are absent from the grouped result; they
        // count 0.
        Map userNotificationsCount = applicationService.getAttribute('userNotificationsCount') ?: [:]
        for (username in userNotificationsCount.keySet() - userNotifications.collect { it[0] }) {
            setUserNotificationCount(username, 0)
        }
    }
}
