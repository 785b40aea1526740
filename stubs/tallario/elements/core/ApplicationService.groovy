/*
 * Stand-in for the maker's application service, which no registry serves: it keeps the plug-ins'
 * life-cycle callbacks, which the example host fires, the application-wide attributes, the
 * pretty-printer patterns and the registered features.
 */
package tallario.elements.core

class ApplicationService {

    String applicationName = 'Example host'
    String url = 'http://localhost'

    private final List<Closure> installCallbacks = []
    private final List<Closure> beforeInitCallbacks = []
    private final List<Closure> afterInitCallbacks = []
    private final Map attributes = [:].asSynchronized()
    final Map<Class, String> prettyPrinters = [:]
    final List<Map> features = []

    void onPluginInstall(Closure callback) {
        installCallbacks << callback
    }

    void beforeInit(Closure callback) {
        beforeInitCallbacks << callback
    }

    void afterInit(Closure callback) {
        afterInitCallbacks << callback
    }

    void install(String tenantId) {
        installCallbacks*.call(tenantId)
    }

    void init() {
        beforeInitCallbacks*.call()
        afterInitCallbacks*.call()
    }

    def getAttribute(String name) {
        attributes[name]
    }

    void setAttribute(String name, value) {
        attributes[name] = value
    }

    void registerPrettyPrinter(Class type, String pattern) {
        prettyPrinters[type] = pattern
    }

    void registerFeature(Map feature) {
        features << feature
    }

    String linkApplication(boolean absolute) {
        absolute ? url : '/'
    }
}
