/*
 * Stand-in for the web framework's plug-in descriptor base class, which no registry serves: the
 * example host registers the descriptor as a bean, so its annotations take effect.
 */
package grails.plugins

abstract class Plugin {
}
