// Stand-in for the outside AWS SQS service: a small queue server on 127.0.0.1 speaking the SQS JSON protocol.
package jetbrains.youtrack.awsses

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import mu.KLogging

/**
 * Serves the SQS actions SendMessage, ReceiveMessage and DeleteMessage (AWS JSON 1.0, "X-Amz-Target: AmazonSQS.<Action>")
 * for queues addressed as http://127.0.0.1:<port>/<account>/<queue name>. A received message stays hidden for the
 * visibility timeout (30 s unless the request names another) and comes back unless it is deleted.
 */
class LocalSqsServer(port: Int = 0) : AutoCloseable {
    private class Stored(val id: String, val body: String) {
        var receipt: String? = null
        var visibleAt: Long = 0
    }

    private val queues = HashMap<String, MutableList<Stored>>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    val port: Int get() = server.address.port

    /** The URL of the queue [name], which is made if it does not exist. */
    fun queueUrl(name: String, account: String = "000000000000"): String {
        synchronized(queues) { queues.getOrPut(name) { ArrayList() } }
        return "http://127.0.0.1:$port/$account/$name"
    }

    fun send(queueName: String, body: String): String = synchronized(queues) {
        val message = Stored(UUID.randomUUID().toString(), body)
        queues.getOrPut(queueName) { ArrayList() }.add(message)
        message.id
    }

    /** Messages in the queue, hidden ones included. */
    fun size(queueName: String): Int = synchronized(queues) { queues[queueName]?.size ?: 0 }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val action = exchange.requestHeaders.getFirst("X-Amz-Target")?.substringAfter("AmazonSQS.")
        val request = gson.fromJson(exchange.requestBody.reader().readText().ifBlank { "{}" }, JsonObject::class.java)
        // Only the last path segment names the queue, so the account part of the URL is ignored,
        // unlike SQS, where same-named queues of different accounts are distinct.
        val queue = request.get("QueueUrl")?.asString?.substringAfterLast('/')
        val (status, reply) = synchronized(queues) {
            val messages = queue?.let { queues[it] }
            when {
                messages == null -> 400 to error("AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist: $queue")
                action == "SendMessage" -> 200 to sendMessage(messages, request.get("MessageBody").asString)
                action == "ReceiveMessage" -> 200 to receiveMessage(messages, request)
                action == "DeleteMessage" -> deleteMessage(messages, request.get("ReceiptHandle")?.asString)
                else -> 400 to error("InvalidAction", "The action $action is not valid for this endpoint.")
            }
        }
        logger.debug { "$action $queue -> $status" }
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/x-amz-json-1.0")
        exchange.responseHeaders.add("x-amzn-RequestId", UUID.randomUUID().toString())
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sendMessage(messages: MutableList<Stored>, body: String): Map<String, String> {
        val message = Stored(UUID.randomUUID().toString(), body)
        messages.add(message)
        return mapOf("MessageId" to message.id, "MD5OfMessageBody" to md5(body))
    }

    private fun receiveMessage(messages: MutableList<Stored>, request: JsonObject): Map<String, Any> {
        // Any MaxNumberOfMessages is taken as given, unlike SQS, which rejects values outside 1 to
        // 10; WaitTimeSeconds is ignored, so an empty queue answers at once instead of long
        // polling.
        val max = request.get("MaxNumberOfMessages")?.asInt ?: 1
        val hideFor = (request.get("VisibilityTimeout")?.asLong ?: 30L) * 1000
        val now = System.currentTimeMillis()
        val received = messages.filter { it.visibleAt <= now }.take(max).map {
            it.visibleAt = now + hideFor
            it.receipt = UUID.randomUUID().toString()
            mapOf("MessageId" to it.id, "ReceiptHandle" to it.receipt, "MD5OfBody" to md5(it.body), "Body" to it.body)
        }
        return mapOf("Messages" to received)
    }

    private fun deleteMessage(messages: MutableList<Stored>, receipt: String?): Pair<Int, Map<String, String>> =
        if (receipt != null && messages.removeIf { it.receipt == receipt }) 200 to emptyMap()
        else 400 to error("ReceiptHandleIsInvalid", "The receipt handle \"$receipt\" is not valid.")

    private fun error(type: String, message: String) = mapOf("__type" to "com.amazonaws.sqs#$type", "message" to message)

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object : KLogging()
}
