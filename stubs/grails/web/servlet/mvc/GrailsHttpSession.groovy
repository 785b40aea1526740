/*
 * Stand-in for the web framework's HTTP session, which no registry serves: the example host keeps
 * one per signed-in browser, with the signed-in username.
 */
package grails.web.servlet.mvc

class GrailsHttpSession {
    final String id = UUID.randomUUID().toString()
    String username
}
