/*
 * Polls an Amazon SQS queue for SES bounce notifications and blocks email on the profiles of users
 * whose address bounced. The cron expression includes a seconds field, so a run starts at second 0
 * of every fifth minute. Scheduling happens only when a queue is configured. The SQS client is
 * built on first use inside execute. Each message body is an SNS envelope whose "Message" string
 * holds the SES payload, which is parsed into the data classes at the bottom.
 */
package jetbrains.youtrack.notifications.awsses

import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.regions.Regions
import com.amazonaws.services.sqs.AmazonSQS
import com.amazonaws.services.sqs.AmazonSQSClientBuilder
import com.amazonaws.services.sqs.model.Message
import com.google.gson.Gson
import com.google.gson.JsonParser

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.profile
import jetbrains.youtrack.scheduling.LocalCronScheduling

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

import mu.KLogging

import org.springframework.stereotype.Component

@Component
@LocalScoped
class BouncePollingScheduling : LocalCronScheduling() {
    companion object : KLogging()

    private val queue = ConfigurationParameter.getParameter("jetbrains.youtrack.awsses.queue")

    /**
     * Built lazily, so the access and secret keys are read only on the first polling run; the
     * region is fixed rather than configured.
     */
    private val sqs: AmazonSQS by lazy {
        val accessKey = ConfigurationParameter.getParameter("jetbrains.youtrack.awsses.accessKey")
        val secretKey = ConfigurationParameter.getParameter("jetbrains.youtrack.awsses.secretKey")
        val credentials = AWSStaticCredentialsProvider(BasicAWSCredentials(accessKey, secretKey))

        AmazonSQSClientBuilder.standard()
            .withRegion(Regions.EU_WEST_1)
            .withCredentials(credentials)
            .build()
    }

    override fun shouldSchedule(): Boolean {
        return queue != null
    }

    override val cron = "0 */5 * * * ?"

    override fun execute() {
        try {
            // The range 0..10 is inclusive, giving eleven receive calls per run. Each message is
            // deleted after handleBounce, which catches its own errors, so unparseable messages
            // are removed too. An exception from receive or delete ends the whole run.
            for (i in 0..10) {
                val result = sqs.receiveMessage(queue)
                result.messages.forEach {
                    handleBounce(it)
                    sqs.deleteMessage(queue, it.receiptHandle)
                }
            }
        } catch (e: Exception) {
            logger.warn("Got error while fetching bounce notifications from AWS SES", e)
        }
    }

    private fun handleBounce(message: Message) {
        try {
            val json = JsonParser().parse(message.body)
            // The SNS "Message" field is a JSON string, so it is parsed a second time with Gson.
            val sns = json.asJsonObject.get("Message").asString
            val bounce = Gson().fromJson(sns, SnsMessage::class.java).bounce
            // The bounce field is null for notifications that are not bounces, and then no user is
            // changed.
            bounce?.bouncedRecipients?.forEach { recipient ->
                XdUser
                    .all()
                    .filter { it.email eq recipient.emailAddress }
                    .toList()
                    .forEach {
                        it.profile.emailBlocked = true
                        it.profile.emailBlockReason = "${recipient.status} ${recipient.diagnosticCode}"
                        logger.info(
                            "Got a bounce for user ${it.visibleNameWithLogin}, blocking email notifications. ${bounce.feedbackId} ${recipient.status} ${recipient.diagnosticCode}"
                        )
                    }
            }
            logger.debug { "Bounce received: ${message.body}" }
        } catch (e: Exception) {
            logger.warn(e) { "Failed to process bounce notification from AWS SES. Raw text is: \n${message.body}" }
        }
    }

    /**
     * Gson fills these classes by matching JSON keys to property names.
     */
    data class SnsMessage(val bounce: SesBounce?)

    data class SesBounce(val bounceType: String, val feedbackId: String, val bouncedRecipients: List<SesBouncedRecipient>)

    data class SesBouncedRecipient(val emailAddress: String, val status: String, val diagnosticCode: String)

}
