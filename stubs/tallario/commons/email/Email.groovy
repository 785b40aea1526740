/*
 * Stand-in for the maker's e-mail message, which no registry serves.
 */
package tallario.commons.email

class Email {
    String from
    List<String> to
    String subject
    String body
    boolean text
}
