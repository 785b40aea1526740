/*
 * Stand-in for the maker's e-mail service, which no registry serves: it keeps the servers
 * registered by name and sends each e-mail through JavaMail to the server named.
 */
package tallario.commons.email

import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

class EmailService {

    private final Map<String, Map> servers = [:].asSynchronized()

    void registerServer(String name, String host, Integer port, ConnectionSecurityType security, String username, String password) {
        servers[name] = [host: host, port: port, security: security, username: username, password: password]
    }

    void send(String serverName, Email email) {
        Map server = servers[serverName]
        if (!server)
            throw new IllegalArgumentException("Email server '${serverName}' not registered.")

        Properties properties = new Properties()
        properties['mail.smtp.host'] = server.host
        properties['mail.smtp.port'] = String.valueOf(server.port)
        properties['mail.smtp.auth'] = String.valueOf(server.username != null)
        properties['mail.smtp.ssl.enable'] = String.valueOf(server.security == ConnectionSecurityType.SSL)

        MimeMessage message = new MimeMessage(Session.getInstance(properties))
        message.from = new InternetAddress(email.from)
        message.setRecipients(Message.RecipientType.TO, email.to.collect { new InternetAddress(it) } as InternetAddress[])
        message.setSubject(email.subject, 'UTF-8')
        message.setText(email.body, 'UTF-8', email.text ? 'plain' : 'html')
        Transport.send(message, server.username, server.password)
    }
}
