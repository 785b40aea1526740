/*
 * Stand-in for the security plug-in's annotation, which no registry serves: the example host
 * refuses a controller's actions to callers not signed in with one of these roles.
 */
package grails.plugin.springsecurity.annotation

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME)
@interface Secured {
    String[] value()
}
