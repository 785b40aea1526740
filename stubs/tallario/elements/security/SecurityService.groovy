/*
 * Stand-in for the maker's sign-in service, which no registry serves: users and authorities are
 * kept in memory, and the signed-in user is the one of the session that the current request
 * (thread) carries. Signing in fires the after-login callbacks with the session.
 */
package tallario.elements.security

import tallario.elements.tenants.UserData

import grails.web.servlet.mvc.GrailsHttpSession

class SecurityService {

    private final Map<String, TUser> users = [:].asSynchronized()
    private final Map<String, UserData> userData = [:].asSynchronized()
    private final List<Closure> afterLoginCallbacks = []
    private final ThreadLocal<TUser> signedIn = new ThreadLocal<>()
    final Set<String> authorities = [].toSet().asSynchronized()

    TUser createUser(Map args) {
        TUser user = new TUser(username: args.username, fullname: args.fullname, email: args.email,
                telephone: args.telephone, roles: args.roles ?: [])
        users[user.username] = user
        userData[user.username] = new UserData(fullname: args.fullname, email: args.email,
                telephone: args.telephone, language: args.language ?: 'en')
        return user
    }

    void createAuthority(String authority) {
        authorities << authority
    }

    void afterLogin(Closure callback) {
        afterLoginCallbacks << callback
    }

    /**
     * Signs the user in on this session and this thread; an unknown username signs no one in.
     */
    TUser login(String username, GrailsHttpSession session) {
        TUser user = users[username]
        if (!user)
            return null
        session.username = username
        resume(session)
        afterLoginCallbacks*.call(session)
        return user
    }

    /**
     * Makes the session's user, if any, the signed-in user of this thread.
     */
    void resume(GrailsHttpSession session) {
        signedIn.set(session?.username ? users[session.username] : null)
    }

    TUser getCurrentUser() {
        signedIn.get()
    }

    boolean isLoggedIn() {
        signedIn.get() != null
    }

    TUser getUserByUsername(String username) {
        users[username]
    }

    UserData getUserDataByUsername(String username) {
        userData[username]
    }
}
