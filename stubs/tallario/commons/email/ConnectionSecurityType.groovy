/*
 * Stand-in for the maker's mail connection security, which no registry serves.
 */
package tallario.commons.email

enum ConnectionSecurityType {
    SSL
}
