// Example of the host application's own code, run by the example host after start-up (README).
// Mails go to the SMTP server on localhost at the port of the setting 'smtp.port' (3025).
notificationTransportService.updateDefault(host: 'localhost', port: Integer.getInteger('smtp.port', 3025), security: null)

securityService.createUser(username: 'ann', fullname: 'Ann Smith', email: 'ann@example.com', roles: ['ROLE_USER'])
securityService.createUser(username: 'bob', fullname: 'Bob Jones', email: 'bob@example.com', roles: ['ROLE_USER'])

def channel = notificationChannelService.create(name: 'news', failOnError: true)
notificationChannelService.addSubscriber(channel.id, 'ann')
notificationChannelService.addSubscriber(channel.id, 'bob')

notificationService.notify(channel.id, 'DEFAULT')
notificationService.notify(channel.id, 'DEFAULT')
println "Notified channel ${channel.id} twice"
