/*
 * Stand-in for the maker's controller trait, which no registry serves: the request's parameters,
 * the response that the example host sends back, contents, and display and render into it.
 */
package tallario.elements.core

import groovy.json.JsonOutput

trait ElementsController {
    Map params = [:]
    ControllerResponse response = new ControllerResponse()

    def createContent(Class type) {
        type.newInstance(params)
    }

    /**
     * content: puts the content into the response as JSON; action: runs that action instead.
     */
    def display(Map args) {
        if (args.action)
            return this."${args.action}"()
        response.contentType = 'application/json'
        render(JsonOutput.toJson(args.content.toMap()))
    }

    def render(text) {
        response.text << String.valueOf(text)
        return null
    }
}

class ControllerResponse {
    String contentType = 'text/plain'
    final StringBuilder text = new StringBuilder()
}
