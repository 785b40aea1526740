/*
 * Stand-in for the maker's logging helpers, which no registry serves.
 */
package tallario.commons.utils

class LogUtils {

    static String logStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter()
        throwable.printStackTrace(new PrintWriter(writer))
        return writer.toString()
    }
}
