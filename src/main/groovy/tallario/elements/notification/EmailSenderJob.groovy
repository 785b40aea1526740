/*
 * Quartz job that turns its merged job data into one plain-text email and passes it to the email
 * service under the transport's name.
 */
package tallario.elements.notification

import tallario.commons.email.Email
import tallario.commons.email.EmailService

import grails.plugins.quartz.QuartzJob
import groovy.util.logging.Slf4j

import org.quartz.JobExecutionContext

@Slf4j
class EmailSenderJob implements QuartzJob {

    EmailService emailService
    def description = 'Sends notification emails'

    /**
     * @param context job data map contains:
     * - emailFrom
     * - emailTo
     * - subject
     * - body
     * - transport
     */
    def execute(JobExecutionContext context) {
        Map params = context.mergedJobDataMap
        // A missing or empty recipient ends the job silently and sends nothing.
        if (!params.emailTo)
            return

        Email email = new Email()
        email.from = params.emailFrom
        email.to = [params.emailTo]
        email.subject = params.subject
        email.body = params.body
        email.text = true

        // Only the transport's name is passed on to the email service.
        TNotificationTransport transport = params.transport
        emailService.send(transport.name, email)
    }
}
