/*
 * Keeps an in-memory cache of compiled Groovy templates keyed by template name plus upper-cased
 * language, and renders subjects and bodies from it, falling back to the English entry.
 * registerAllTemplates fills the cache from every stored translation, while createTranslation,
 * updateTranslation and deleteTranslation keep it in step with each successful save or delete. The
 * other methods are criteria-based create, read, update and delete calls for templates and their
 * translations. init must run before any registration or rendering, since it creates the shared
 * map and template engine.
 */
package tallario.elements.notification

import tallario.commons.utils.LogUtils
import tallario.elements.core.ApplicationService
import tallario.elements.exceptions.ArgsException
import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import grails.gorm.multitenancy.WithoutTenant
import groovy.text.SimpleTemplateEngine
import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired

import java.util.concurrent.ConcurrentHashMap
import javax.annotation.PostConstruct

@Slf4j
@CurrentTenant
class NotificationTemplateService {

    @Autowired ApplicationService applicationService

    /**
     * Shared by registration and rendering, hence the concurrent map; keys come only from
     * registeredTemplateName, so a tenant never forms part of a key.
     */
    private Map<String, NotificationTemplate> templates
    private SimpleTemplateEngine templateEngine

    @PostConstruct
    void init() {
        templates = new ConcurrentHashMap<>()
        templateEngine = new SimpleTemplateEngine()
    }

    @WithoutTenant
    void registerAllTemplates() {
        // Every translation of every stored template is compiled, each under its parent template's
        // name.
        for (template in listAll()) {
            for (translation in template.translations) {
                registerTemplate(translation.template.name, translation.language, translation.subject, translation.body)
            }
        }
    }

    @WithoutTenant
    private void registerTemplate(String templateName, String language, String subject, String body) {
        // A null subject or body is compiled as an empty template; a createTemplate failure on bad
        // template text escapes to the caller and leaves the cache unchanged for that key.
        templates[registeredTemplateName(templateName, language)] = new NotificationTemplate(subject: templateEngine.createTemplate(subject ?: ''), body: templateEngine.createTemplate(body ?: ''))
    }

    private static String registeredTemplateName(String templateName, String language) {
        // Upper-casing makes 'fr' and 'FR' share one key, e.g. ('welcome', 'fr') gives
        // 'welcome_FR'.
        templateName + '_' + language.toUpperCase()
    }

    /**
     * Never throws for a missing template or a failed render; the error text is returned in place
     * of the rendered subject.
     */
    String renderSubject(String templateName, String language, Map model) {
        NotificationTemplate template = getNotificationTemplate(templateName, language)
        if (!template) {
            String message = "Cannot render 'subject', template '$templateName' not found."
            log.error(message)
            return message
        }

        String result
        try {
            // make returns a Writable, which Groovy turns into a String through toString on
            // assignment.
            result = template.subject.make(model)
        } catch (e) {
            log.error("Cannot render 'subject' with model '$model' with email template '$templateName'. Error: ${e.message}")
            log.error(LogUtils.logStackTrace(e))
            result = e.message
        }
        return result
    }

    /**
     * Follows the same lookup, fallback and error-as-result handling as renderSubject.
     */
    String renderBody(String templateName, String language, Map model) {
        NotificationTemplate template = getNotificationTemplate(templateName, language)
        if (!template) {
            String message = "Cannot render 'body', '$templateName' not found."
            log.error(message)
            return message
        }

        String result
        try {
            result = template.body.make(model)
        } catch (e) {
            log.error("Cannot render 'body' with model '$model' with email template '$templateName'. Error: ${e.message}")
            log.error(LogUtils.logStackTrace(e))
            result = e.message
        }
        return result
    }

    /**
     * Tries the requested language, then 'en'; e.g. ('welcome', 'de') with no German entry returns
     * 'welcome_EN', and null if that is missing too.
     */
    private NotificationTemplate getNotificationTemplate(String templateName, String language) {
        NotificationTemplate template = templates[registeredTemplateName(templateName, language)]
        if (template) {
            return template
        }

        // Falls back to the English template
        return templates[registeredTemplateName(templateName, 'en')]
    }

    private DetachedCriteria<TNotificationTemplate> buildQuery(Map filters) {
        // An empty where gives an unrestricted criteria; each filter present below narrows it
        // further.
        def query = TNotificationTemplate.where { }

        if (filters) {
            if (filters.id != null) {
                query = query.where { eq 'id', filters.id }
            }
            if (filters.name) {
                query = query.where { eq 'name', filters.name }
            }
            if (filters.find) {
                // A '*' becomes the SQL wildcard, and the text is wrapped in '%', so 'wel*me'
                // matches names like '%wel%me%', ignoring case.
                String find = filters.find.replaceAll('\\*', '%')
                query = query.where { ilike 'name', "%${find}%" }
            }
        }

        return query
    }

    TNotificationTemplate get(Serializable id) {
        // Join fetches load the associations in the same query, so they are usable once the
        // session ends.
        Map fetch = [availableParams: 'join', translations: 'join', actions: 'join']
        return buildQuery(id: id).get(fetch: fetch)
    }

    TNotificationTemplate getByName(String name) {
        Map fetch = [availableParams: 'join', translations: 'join', actions: 'join']
        return buildQuery(name: name).get(fetch: fetch)
    }

    List<TNotificationTemplate> listAll(Map filters = [:], Map params = [:]) {
        // Overwrites any fetch setting passed in by the caller, and mutates the given params map.
        params.fetch = [availableParams: 'join', translations: 'join', actions: 'join']
        def query = buildQuery(filters)
        query.list(params)
    }

    Integer countAll(Map filters = [:]) {
        def query = buildQuery(filters)
        query.count()
    }

    List<TNotificationTemplate> list(Map filters = [:], Map params = [:]) {
        listAll(filters, params)
    }

    Integer count(Map filters = [:]) {
        countAll(filters)
    }

    TNotificationTemplate create(Map args = [:]) {
        // With failOnError false, validation problems stay on the returned object as errors
        // instead of being thrown.
        if (args.failOnError == null) args.failOnError = false
        TNotificationTemplate obj = new TNotificationTemplate(args)
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }

    TNotificationTemplate update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) args.failOnError = false
        TNotificationTemplate obj = get(id)
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }

    void delete(Serializable id) {
        TNotificationTemplate obj = get(id)
        // failOnError true makes a failed delete throw rather than fail silently.
        obj.delete(flush: true, failOnError: true)
    }

    private DetachedCriteria<TNotificationTemplateTranslation> buildTranslationQuery(Map filters) {
        def query = TNotificationTemplateTranslation.where { }

        if (filters) {
            if (filters.id != null) {
                query = query.where { eq 'id', filters.id }
            }
            if (filters.template != null) {
                // Filters by the associated template's id through a nested association criteria.
                query = query.where { delegate.template { eq 'id', filters.template } }
            }
        }

        return query
    }

    TNotificationTemplateTranslation getTranslation(Serializable id) {
        // The template is fetched because callers read obj.template.name to build the cache key.
        Map fetch = [template: 'join', 'template.availableParams': 'join']
        return buildTranslationQuery(id: id).get(fetch: fetch)
    }

    List<TNotificationTemplateTranslation> listTranslation(Map filters = [:], Map params = [:]) {
        def query = buildTranslationQuery(filters)
        query.list(params)
    }

    Integer countTranslation(Map filters = [:]) {
        def query = buildTranslationQuery(filters)
        query.count()
    }

    TNotificationTemplateTranslation createTranslation(Map args = [:]) {
        // Required because registration below reads the parent template's name.
        ArgsException.requireArgument(args, 'template')

        if (args.failOnError == null) args.failOnError = false
        TNotificationTemplateTranslation obj = new TNotificationTemplateTranslation(args)
        obj.save(flush: true, failOnError: args.failOnError)
        // The cache is only updated when the row was saved without validation errors.
        if (!obj.hasErrors()) {
            registerTemplate(obj.template.name, obj.language, obj.subject, obj.body)
        }

        return obj
    }

    TNotificationTemplateTranslation updateTranslation(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) args.failOnError = false
        TNotificationTemplateTranslation obj = getTranslation(id)
        // Captured before the new properties are applied, as they may change the language or
        // template.
        String oldRegisteredTemplateName = registeredTemplateName(obj.template.name, obj.language)
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)
        if (!obj.hasErrors()) {
            registerTemplate(obj.template.name, obj.language, obj.subject, obj.body)
            // A changed language or template would leave the old registration behind, so it is dropped.
            if (oldRegisteredTemplateName != registeredTemplateName(obj.template.name, obj.language))
                templates.remove(oldRegisteredTemplateName)
        }

        return obj
    }

    void deleteTranslation(Serializable id) {
        TNotificationTemplateTranslation obj = getTranslation(id)
        obj.delete(flush: true, failOnError: true)
        // Runs only after the database delete succeeds, since a failed delete throws first.
        templates.remove(registeredTemplateName(obj.template.name, obj.language))
    }
}
