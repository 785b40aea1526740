/*
 * Stand-in for the maker's per-tenant user data, which no registry serves.
 */
package tallario.elements.tenants

class UserData {
    String fullname
    String email
    String telephone
    String language
}
