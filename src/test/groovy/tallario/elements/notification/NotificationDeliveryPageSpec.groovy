/*
 * Drives the delivery page over HTTP on the shared host. setupSpec gives user carol two
 * deliveries, serves on a free port and signs her in. Features then call the controller's actions
 * with her session cookie and read either JSON or the plain unread count. The features share those
 * two deliveries, so each one that archives a delivery must unarchive it again.
 */
package tallario.elements.notification

import groovy.json.JsonSlurper
import spock.lang.Shared

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class NotificationDeliveryPageSpec extends HostSpec {

    @Shared String url
    @Shared String cookie

    def setupSpec() {
        def securityService = bean('securityService')
        securityService.createUser(username: 'carol', fullname: 'Carol Page', email: 'carol@example.com', roles: ['ROLE_USER'])
        // Created without roles, so a signed-in caller lacking ROLE_USER can be shown to be
        // refused.
        securityService.createUser(username: 'dave', fullname: 'Dave Guest', email: 'dave@example.com')
        def channel = bean('notificationChannelService').create(name: 'page', failOnError: true)
        bean('notificationChannelService').addSubscriber(channel.id, 'carol')
        2.times { bean('notificationService').notify(channel.id, 'DEFAULT') }
        // Waits for both mails before the page is read.
        mails(2)
        // Port 0 lets the system choose a free port; the URL is built from the port the server
        // actually bound.
        host.serve(0)
        url = "http://localhost:${host.server.address.port}"
        cookie = signIn('carol')
    }

    def cleanupSpec() {
        host.server.stop(0)
    }

    def 'the page lists the signed-in user\'s deliveries; archiving moves one and lowers the count'() {
        when:
        def page = json('index')
        def id = page.rows[0].id

        then:
        page.total == 2
        // Both subjects come from the DEFAULT template rendered with carol's full name.
        page.rows*.columns.subject == ['System Test for "Carol Page"'] * 2
        page.rows[0].actions*.action == ['onArchive']
        // With init the push action answers the unread count at once: 2 here, 1 after one archive
        // and 2 again after the unarchive.
        text('push?init=1') == '2'

        when:
        def afterArchive = json("onArchive?id=$id")
        def archived = json('index?archived=true')

        then:
        afterArchive.total == 1
        archived.total == 1
        archived.rows*.id == [id]
        archived.rows[0].actions*.action == ['onUnarchive']
        text('push?init=1') == '1'

        when:
        json("onUnarchive?id=$id")

        then:
        text('push?init=1') == '2'
        json('index?find=Nobody').total == 0
    }

    def 'push without init waits until the count changes'() {
        given:
        def id = json('index').rows[0].id
        // Without init the push call blocks, so it runs on another thread while this one archives.
        def push = CompletableFuture.supplyAsync { text('push') }

        when:
        Thread.sleep(600)
        // Still pending after 600 ms shows that the call waited rather than answering at once.
        def waited = !push.done
        json("onArchive?id=$id")

        then:
        waited
        // The answer is an event-stream line carrying the new count, 1 after the archive.
        push.get(5, TimeUnit.SECONDS).startsWith('data: 1\n')

        cleanup:
        json("onUnarchive?id=$id")
    }

    def 'the page is refused to a caller not signed in or without the user role'() {
        expect:
        status(null) == 403
        status(signIn('dave')) == 403
        // The host's sign-in answers 401 for a username it cannot log in.
        new URL("$url/login?username=nobody").openConnection().responseCode == 401
    }

    private String signIn(String username) {
        // Keeps only the SESSION=<id> pair, the part of Set-Cookie before the first semicolon.
        new URL("$url/login?username=$username").openConnection().getHeaderField('Set-Cookie').tokenize(';')[0]
    }

    private HttpURLConnection get(String action, String session = cookie) {
        HttpURLConnection connection = new URL("$url/notificationDelivery/$action").openConnection()
        // A null or empty session sends no Cookie header at all.
        if (session) connection.setRequestProperty('Cookie', session)
        return connection
    }

    private String text(String action) {
        get(action).inputStream.text
    }

    private json(String action) {
        new JsonSlurper().parse(get(action).inputStream)
    }

    private int status(String session) {
        get('index', session).responseCode
    }
}
