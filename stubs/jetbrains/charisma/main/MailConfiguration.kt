// Stand-in for the host application: its mail beans (SMTP sender, message template, send executor).
package jetbrains.charisma.main

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.task.TaskExecutor
import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSenderImpl
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor

/**
 * SMTP host and port come from the system properties "jetbrains.youtrack.smtp.host" (default
 * 127.0.0.1) and "jetbrains.youtrack.smtp.port" (default 25).
 */
@Configuration
open class MailConfiguration {
    /** With "jetbrains.youtrack.awsses.configuration" set, the plug-in's AWS SES aware sender (named as in the host's configuration). */
    @Bean("mailSender")
    open fun mailSender(): JavaMailSenderImpl = (System.getProperty("jetbrains.youtrack.awsses.configuration")
        ?.let { Class.forName("jetbrains.youtrack.notifications.awsses.AwsSesAwareJavaMailSender").getDeclaredConstructor().newInstance() as JavaMailSenderImpl }
        ?: JavaMailSenderImpl()).apply {
        host = System.getProperty("jetbrains.youtrack.smtp.host", "127.0.0.1")
        port = Integer.getInteger("jetbrains.youtrack.smtp.port", 25)
    }

    /** The preset fields copied into each new message: none here. */
    @Bean
    open fun templateMessage(): SimpleMailMessage = SimpleMailMessage()

    /** Mails go out one at a time on one background thread. */
    @Bean("notificationsTaskExecutor")
    open fun notificationsTaskExecutor(): TaskExecutor = ThreadPoolTaskExecutor().apply {
        corePoolSize = 1
        maxPoolSize = 1
        isDaemon = true
        setThreadNamePrefix("notificationsTaskExecutor-")
    }
}
