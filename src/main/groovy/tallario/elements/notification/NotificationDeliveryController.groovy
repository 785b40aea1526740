/*
 * Serves the signed-in user's notification deliveries as a filterable, sortable list, and polls
 * for changes to their notification count. index builds the list and passes the same filter values
 * to both the list query and the count query. onArchive and onUnarchive change one delivery and
 * then redisplay index. push either returns the count at once or waits for it to change and then
 * sends it as a server-sent event.
 */
package tallario.elements.notification

import tallario.elements.components.TableRow
import tallario.elements.contents.ContentList
import tallario.elements.controls.Select
import tallario.elements.controls.TextField
import tallario.elements.core.ElementsController
import tallario.elements.style.TextDefault
import grails.plugin.springsecurity.annotation.Secured

@Secured("ROLE_USER")
class NotificationDeliveryController implements ElementsController {
    NotificationDeliveryService notificationDeliveryService

    def index() {
        def c = createContent(ContentList)
        c.with {
            header.with {
                removeNextButton()
            }
            table.with {
                filters.with {
                    addField(class: TextField, id: 'find', label: TextDefault.FIND, cols: 10)
                    // The only option is 'true'. With no selection the filter stays empty, and the
                    // filter values go to the service as they are.
                    addField(class: Select, id: 'archived', optionsFromList: ['true'], search: false, noSelection: true, messagePrefix: 'notificationDelivery.archived', cols: 2)
                }
                sortable = [dateTimeReceived: 'asc', publisherUsername: 'asc']
                columns = ['dateTimeReceived', 'notification.publisherUsername', 'subject']
                actions.removeTailAction()
                actions.removeDefaultAction()
                // Each row gets one default action, chosen by whether dateTimeArchived is null, so
                // an archived row offers unarchive and any other row offers archive.
                body.eachRow { TableRow row, Map values ->
                    if (values.dateTimeArchived == null) 
                        row.actions.addDefaultAction(action: 'onArchive', icon: 'fa-folder', async: true)
                    else
                        row.actions.addDefaultAction(action: 'onUnarchive', icon: 'fa-folder-open', async: true)
                }
            }
        }

        def filters = c.table.filterParams
        // Passing the same filters to both calls keeps the total used for pagination consistent
        // with the rows shown.
        c.table.body = notificationDeliveryService.listCurrentUserNotificationDeliveries(filters, params)
        c.table.paginate = notificationDeliveryService.countCurrentUserNotificationDeliveries(filters: filters)

        display(content: c)
    }
    
    def onArchive() {
        notificationDeliveryService.archive(params.id)
        // Redisplaying index rebuilds the rows, so the changed row shows the opposite action.
        return display(action: 'index')
    }

    def onUnarchive() {
        notificationDeliveryService.unarchive(params.id)
        return display(action: 'index')
    }
    
    def push() {
        def count = notificationDeliveryService.getUserNotificationCount()
        
        // An init request gets the current count straight away, without waiting.
        if (params.init) {
            return render(count)
        }
        
        response.setContentType('text/event-stream; charset=UTF-8')
        
        def initialCount = count
        // Polls every 250 ms until the count differs from the starting value, whether it goes up
        // or down. For example, 3 stays in the loop until it becomes 4 or 2. Exceptions are
        // swallowed and polling continues.
        while (count == initialCount) {
            try {
                sleep(250)
                count = notificationDeliveryService.getUserNotificationCount() 
            }
            catch (Exception ex) {
                // something bad happened
            }
        }

        // Event-stream frame carrying the new count, with a 250 ms reconnect delay for the client.
        render("data: ${count}\n\nretry: 250\n\n")
    }
}
