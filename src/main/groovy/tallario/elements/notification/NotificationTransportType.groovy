/*
 * The kinds of notification transport: e-mail through a mail server, or the application itself.
 */
package tallario.elements.notification

enum NotificationTransportType {
    EMAIL,
    APPLICATION
}
