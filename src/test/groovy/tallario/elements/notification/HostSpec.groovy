/*
 * Base for the notification specs: it shares one example host per JVM, runs a GreenMail SMTP
 * server for each spec with the default transport aimed at it, and empties the mailboxes before
 * every feature so mails() counts only that feature's mails.
 */
package tallario.elements.notification

import example.ExampleHost

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import spock.lang.Shared
import spock.lang.Specification

import javax.mail.internet.MimeMessage

/**
 * Boots the plug-in through the example host's own start, with the default transport pointed at
 * a local SMTP server (GreenMail).
 */
abstract class HostSpec extends Specification {

    @Shared ExampleHost host = ExampleHost.start()
    @Shared GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort())

    def setupSpec() {
        greenMail.start()
        // Runs after greenMail.start(), so the transport is aimed at a server that is already
        // listening.
        bean('notificationTransportService').updateDefault(host: 'localhost', port: greenMail.smtp.port, security: null)
    }

    def cleanupSpec() {
        greenMail.stop()
    }

    def setup() {
        greenMail.purgeEmailFromAllMailboxes()
    }

    def bean(String name) {
        host.context.getBean(name)
    }

    List<MimeMessage> mails(int count) {
        // Fails the feature unless count mails arrive within five seconds.
        assert greenMail.waitForIncomingEmail(5000, count)
        greenMail.receivedMessages as List
    }
}
