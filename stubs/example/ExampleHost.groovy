/*
 * The example host: a stand-in for the web application that loads this plug-in, which no
 * registry serves. It starts GORM on H2 (DATABASE multi-tenancy, tenant DEFAULT) and a Spring
 * context with the plug-in's beans, the stand-ins and a Quartz scheduler; gives the entities the
 * application's data binding; runs BootStrap, the install for DEFAULT, before-init and after-init;
 * runs the Groovy script named on the command line with each bean bound by its name; and serves
 * the sign-in stand-in and the plug-in's controller over HTTP on the port of the setting 'port'.
 */
package example

import tallario.commons.email.EmailService
import tallario.elements.ElementsNotificationGrailsPlugin
import tallario.elements.core.ApplicationService
import tallario.elements.notification.*
import tallario.elements.security.SecurityService

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import grails.plugin.springsecurity.annotation.Secured
import grails.web.servlet.mvc.GrailsHttpSession
import org.grails.datastore.mapping.core.connections.ConnectionSource
import org.grails.datastore.mapping.model.PersistentProperty
import org.grails.datastore.mapping.model.types.Basic
import org.grails.datastore.mapping.model.types.ToMany
import org.grails.datastore.mapping.model.types.ToOne
import org.grails.datastore.mapping.multitenancy.resolvers.FixedTenantResolver
import org.grails.orm.hibernate.HibernateDatastore
import org.quartz.Scheduler
import org.quartz.impl.StdSchedulerFactory
import org.springframework.beans.factory.config.AutowireCapableBeanFactory
import org.springframework.beans.factory.config.BeanDefinition
import org.springframework.beans.factory.config.BeanDefinitionCustomizer
import org.springframework.context.annotation.AnnotationConfigApplicationContext

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class ExampleHost {

    static final List<Class> ENTITIES = [TNotification, TNotificationAction, TNotificationChannel, TNotificationDelivery,
            TNotificationSubscriber, TNotificationTemplate, TNotificationTemplateTranslation, TNotificationTransport,
            TNotificationUser]
    private static ExampleHost running

    final HibernateDatastore datastore
    final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()
    HttpServer server

    static void main(String[] args) {
        ExampleHost host = start()
        if (args && args[0])
            host.runScript(new File(args[0]))
        host.serve(Integer.getInteger('port', 8080))
        println "Serving on ${host.context.getBean(ApplicationService).linkApplication(true)}"
    }

    /**
     * Starts the host once in this JVM and hands back the running one after that.
     */
    static synchronized ExampleHost start() {
        running = running ?: new ExampleHost()
    }

    private ExampleHost() {
        datastore = new HibernateDatastore([
                'dataSource.url'                              : 'jdbc:h2:mem:notification;DB_CLOSE_DELAY=-1',
                'dataSource.dbCreate'                         : 'create-drop',
                'grails.gorm.multiTenancy.mode'               : 'DATABASE',
                'grails.gorm.multiTenancy.tenantResolverClass': FixedTenantResolver,
                'hibernate.allow_update_outside_transaction'  : true,
        ], ENTITIES as Class[])
        ENTITIES.each { bindLikeTheApplication(it) }

        Scheduler scheduler = StdSchedulerFactory.defaultScheduler
        context.beanFactory.registerSingleton('hibernateDatastore', datastore)
        context.beanFactory.registerSingleton('quartzScheduler', scheduler)
        context.register(ApplicationService, SecurityService, EmailService, ElementsNotificationGrailsPlugin,
                NotificationInitService, NotificationChannelService, NotificationSubscriberService,
                NotificationTransportService, NotificationTemplateService, NotificationDeliveryService,
                NotificationService)
        // The application injects the plain properties of these by name; controllers live per request.
        [BootStrap, EmailSenderJob, NotificationDeliveryController].each { Class type ->
            context.registerBean(type, { BeanDefinition definition ->
                definition.autowireMode = AutowireCapableBeanFactory.AUTOWIRE_BY_NAME
                if (type == NotificationDeliveryController) definition.scope = BeanDefinition.SCOPE_PROTOTYPE
            } as BeanDefinitionCustomizer)
        }
        context.refresh()
        scheduler.context.put('applicationContext', context)
        scheduler.start()

        context.getBean(BootStrap).init(null)
        ApplicationService applicationService = context.getBean(ApplicationService)
        applicationService.install(ConnectionSource.DEFAULT)
        applicationService.init()
    }

    /**
     * The application's map constructor and 'properties =' on an entity: keys that name no
     * property are left out, values are converted to the property's type, an id stands for the
     * associated entity and each element of a collection is added to it.
     */
    private static void bindLikeTheApplication(Class type) {
        type.metaClass.constructor = { Map args ->
            def obj = type.newInstance()
            bind(obj, args)
            return obj
        }
        type.metaClass.setProperties = { Map args -> bind(delegate, args) }
    }

    private static void bind(obj, Map args) {
        args.each { String name, value ->
            PersistentProperty property = obj.gormPersistentEntity.getPropertyByName(name)
            if (!property || name in ['id', 'version'])
                return
            if (value == null || property.type.isInstance(value))
                obj[name] = value
            else if (property instanceof Basic)
                obj[name] = value.asType(property.type)
            else if (property instanceof ToMany)
                value.each { obj."addTo${name.capitalize()}"(it) }
            else if (property instanceof ToOne)
                obj[name] = value instanceof Map ? property.type.newInstance(value) : property.type.get(value)
            else
                obj[name] = property.type == String ? value.toString() : value.asType(property.type)
        }
    }

    /**
     * Runs the host application's own code: a Groovy script with each bean bound by its name.
     */
    def runScript(File script) {
        Binding binding = new Binding()
        context.beanDefinitionNames.each { binding.setVariable(it, context.getBean(it)) }
        new GroovyShell(getClass().classLoader, binding).evaluate(script)
    }

    /**
     * Serves /login?username=... and /notificationDelivery/ACTION?..., the latter under @Secured.
     */
    void serve(int port) {
        SecurityService securityService = context.getBean(SecurityService)
        Map<String, GrailsHttpSession> sessions = new ConcurrentHashMap<>()
        server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.executor = Executors.newCachedThreadPool()
        context.getBean(ApplicationService).url = "http://localhost:${server.address.port}"

        server.createContext('/login') { HttpExchange exchange ->
            GrailsHttpSession session = new GrailsHttpSession()
            if (!securityService.login(parameters(exchange).username, session))
                return answer(exchange, 401, 'text/plain', 'Unknown user')
            sessions[session.id] = session
            exchange.responseHeaders.add('Set-Cookie', "SESSION=${session.id}; Path=/")
            answer(exchange, 200, 'text/plain', "Signed in as ${session.username}")
        }

        server.createContext('/notificationDelivery/') { HttpExchange exchange ->
            String cookie = exchange.requestHeaders.getFirst('Cookie')?.find(/SESSION=([\w-]+)/) { all, id -> id }
            securityService.resume(cookie ? sessions[cookie] : null)
            List<String> roles = NotificationDeliveryController.getAnnotation(Secured).value()
            if (!securityService.loggedIn || !securityService.currentUser.roles.any { it in roles })
                return answer(exchange, 403, 'text/plain', 'Access denied')
            try {
                NotificationDeliveryController controller = context.getBean(NotificationDeliveryController)
                controller.params = parameters(exchange)
                controller."${exchange.requestURI.path.tokenize('/')[1]}"()
                answer(exchange, 200, controller.response.contentType, controller.response.text.toString())
            } catch (Exception e) {
                answer(exchange, 500, 'text/plain', String.valueOf(e.message))
            }
        }
        server.start()
    }

    private static Map parameters(HttpExchange exchange) {
        exchange.requestURI.rawQuery?.tokenize('&')?.collectEntries {
            List pair = it.tokenize('=').collect { URLDecoder.decode(it, 'UTF-8') }
            [pair[0], pair[1] ?: '']
        } ?: [:]
    }

    private static void answer(HttpExchange exchange, int status, String contentType, String text) {
        byte[] bytes = text.getBytes('UTF-8')
        exchange.responseHeaders.set('Content-Type', contentType)
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }
}
