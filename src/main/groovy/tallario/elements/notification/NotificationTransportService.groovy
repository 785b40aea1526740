/*
 * Manages stored mail transports (TNotificationTransport records holding mail server settings) and
 * keeps the email service's server registry in step with them. Every lookup goes through
 * buildQuery, which turns a filter map into a GORM DetachedCriteria that get, listAll, countAll,
 * list and count build on. create and update save a record and register its settings with the
 * email service only when it validates, while registerAllTransports registers every stored record.
 * Queries run under the current tenant, except in the methods marked to run without one.
 */
package tallario.elements.notification

import tallario.commons.email.EmailService
import tallario.elements.core.ApplicationService
import tallario.elements.exceptions.ArgsException
import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import grails.gorm.multitenancy.WithoutTenant
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired

@CurrentTenant
class NotificationTransportService {

    @Autowired private EmailService emailService
    @Autowired private ApplicationService applicationService
    @Autowired private NotificationService notificationService

    private static final Logger log = LoggerFactory.getLogger('tallario.elements.notification.NotificationTransportService')

    /**
     * Register all transports saved in the database in the email service
     */
    @WithoutTenant
    void registerAllTransports() {
        // listAll is called with no filters, so permanent (non-deletable) transports are
        // registered too, not only the ones list() returns.
        for (transport in listAll()) {
            registerTransport(transport)
        }
    }

    /**
     * Register a transport in the email service
     * @param transport The transport to register
     */
    @WithoutTenant
    private void registerTransport(TNotificationTransport transport) {
        // The transport name is the key passed to the email service; a later save calls
        // registerServer again under the same name with the new settings.
        emailService.registerServer(transport.name, transport.host, transport.port, transport.security, transport.username, transport.password)
    }

    /**
     * Sends an email to test the transport selected
     */
    void testTransport(Serializable id, String emailTo) {
        TNotificationTransport transport = get(id)
        // Passing the transport lets notificationService send the test through it, with the
        // transport's own sender address as From.
        notificationService.sendEmail(transport.emailFrom, emailTo, 'EMAIL TEST', "Test email from ${applicationService.linkApplication(true)}", transport)
    }

    /**
     * Build a query from a filter MAP
     * @param filters A map of filters to apply
     * @return A DetachedCriteria<TNotificationTransport> object
     */
    private DetachedCriteria<TNotificationTransport> buildQuery(Map filters) {
        // Starts from an unrestricted criteria. Each recognised key then adds another where
        // clause, so the conditions combine with AND.
        def query = TNotificationTransport.where {}

        if (filters) {
            // A null id adds no condition, so the query stays unrestricted.
            if (filters.id != null)
                query = query.where { eq 'id', filters.id }

            // This is compared with null, not Groovy truth, so deletable: false still adds a
            // condition and selects permanent transports.
            if (filters.deletable != null)
                query = query.where { eq 'deletable', filters.deletable }

            if (filters.find) {
                String search = filters.find.replaceAll(/\*/, '%')
                query = query.where { }
            }
        }

        return query
    }

    /**
     * Retrieves the default transport
     * @return The default transport
     */
    TNotificationTransport getDefault() {
        // Indexing an empty list with [0] yields null in Groovy, so this returns null when nothing
        // matches.
        return listAll(deletable: false, name: 'DEFAULT')[0]
    }

    /**
     * Retrieves a existing transport (no fetches)
     * @param id The ID of the transport to be read
     * @return The transport found
     */
    TNotificationTransport get(Serializable id) {
        // The empty fetch map requests no eager loading of associations.
        Map fetch = [:]
        return buildQuery(id: id).get(fetch: fetch)
    }

    /**
     * List all existing transports according to filters
     * @param filters A map of filters
     * @param params A map of pagination parameters
     * @return The list of resulting transports
     */
    List<TNotificationTransport> listAll(Map filters = [:], Map params = [:]) {
        def query = buildQuery(filters)
        return query.list(params)
    }

    /**
     * Count all existing transports according to filters
     * @param filters A map of filters
     * @return The number of transports found
     */
    Integer countAll(Map filters = [:]) {
        def query = buildQuery(filters)
        return query.count()
    }

    /**
     * List all existing transports according to filters, but leaves
     * out permanent transports.
     * @param filters A map of filters
     * @param params A map of pagination parameters
     * @return The list of resulting transports
     */
    List<TNotificationTransport> list(Map filters = [:], Map params = [:]) {
        // This default is written into the caller's map. For example, list([:]) queries deletable
        // = true, while list(deletable: false) keeps false.
        if (filters.deletable == null)
            filters.deletable = true

        return listAll(filters, params)
    }

    /**
     * Count all existing transports according to filters, but leaves
     * out permanent transports.
     * @param filters A map of filters
     * @return The number of transports found
     */
    Integer count(Map filters = [:]) {
        if (filters.deletable == null)
            filters.deletable = true

        return countAll(filters)
    }

    /**
     * Creates a new transport
     * @param args A map of parameters to update
     * @return The new transport created
     */
    TNotificationTransport create(Map args = [:]) {
        // By default, validation errors stay on the returned object instead of being thrown, so
        // callers check hasErrors().
        if (args.failOnError == null)
            args.failOnError = false

        if (args.deletable == null)
            args.deletable = true

        TNotificationTransport obj = new TNotificationTransport(args)
        obj.save(flush: true, failOnError: args.failOnError)
        // Only a record that saved without validation errors is registered with the email service.
        if (!obj.hasErrors())
            registerTransport(obj)

        return obj
    }

    /**
     * Updates an existing transport with provided parameters
     * @param args A map of parameters to update
     * @return The transport updated
     */
    TNotificationTransport update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')

        if (args.failOnError == null)
            args.failOnError = false

        TNotificationTransport obj = get(id)
        // Binds the entries of args onto the loaded transport before it is saved.
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)
        if (!obj.hasErrors())
            registerTransport(obj)

        return obj
    }

    /**
     * Updates the default transport
     * @param args A map of parameters to update
     * @return The default transport updated
     */
    TNotificationTransport updateDefault(Map args = [:]) {
        // this.default calls getDefault(). Its id is written into the caller's args before the
        // call is delegated to update.
        args.id = this.default.id
        return update(args)
    }

    /**
     * Deletes an existing transport
     * @param id The ID of the transport to delete
     */
    void delete(Serializable id) {
        TNotificationTransport obj = get(id)
        // Unlike create and update, a failed delete throws instead of leaving errors on the
        // object.
        obj.delete(flush: true, failOnError:true)
    }
}
