/*
 * Stand-in for the maker's user, which no registry serves.
 */
package tallario.elements.security

class TUser {
    String username
    String fullname
    String email
    String telephone
    List<String> roles = []
}
