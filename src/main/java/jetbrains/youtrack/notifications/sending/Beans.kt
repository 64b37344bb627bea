/*
 * Exposes shared services as top-level properties. Each read resolves a bean by name through
 * ServiceLocator and does not cache it, so callers get whatever the locator holds at that moment.
 * getBean casts without a runtime check inside itself, so asking for a bean under the wrong type
 * surfaces as a ClassCastException at the caller.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.plugin.IPlainTextUtil
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.MailSendListenerFactory
import jetbrains.youtrack.api.notifications.MailingService
import jetbrains.youtrack.api.notifications.MessageIdUtils
import jetbrains.youtrack.api.notifications.jabber.JabberSendListenerFactory
import jetbrains.youtrack.api.notifications.jabber.YoutrackJabberService

import org.springframework.mail.javamail.JavaMailSenderImpl

public val mailingService: MailingService
    get() = getBean("mailingService")
public val jabberService: YoutrackJabberService
    get() = getBean("jabberService")
public val jabberMessageSendListenerPool: JabberMessageSendListenerPool
    get() = getBean("jabberMessageSendListenerPool")
public val mailSender: JavaMailSenderImpl
    get() = getBean("mailSender")
public val mailSendListenerFactory: MailSendListenerFactory
    get() = getBean("mailSendListenerFactory")
public val jabberSendListenerFactory: JabberSendListenerFactory
    get() = getBean("jabberSendListenerFactory")

public val plainTextUtil: IPlainTextUtil
    get() = getBean("plainTextUtil")

public val messageIdUtils: MessageIdUtils
    get() = getBean("messageIdUtils")

/**
 * Unlike the other properties, this one is not resolved by bean name here; it delegates to
 * getNotificationJobProcessor.
 */
public val notificationJobProcessor: NotificationJobProcessor
    get() = getNotificationJobProcessor()

@Suppress("UNCHECKED_CAST")
fun <T> getBean(name: String): T = ServiceLocator.getBean(name) as T
