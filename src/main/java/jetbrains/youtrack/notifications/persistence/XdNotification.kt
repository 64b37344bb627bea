package jetbrains.youtrack.notifications.persistence

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * A stored notification, sent later by the sending durability. Content, metadata and mail headers
 * are kept compressed; the decompressed* properties read and write them as plain text.
 */
abstract class XdNotification(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdNotification>("Notification", LegacyStoreContainer) {
        private val headersMapper = ObjectMapper()

        /** GZIP, then Base64. */
        fun compress(text: String): String {
            val bytes = ByteArrayOutputStream()
            GZIPOutputStream(bytes).use { it.write(text.toByteArray(Charsets.UTF_8)) }
            return Base64.getEncoder().encodeToString(bytes.toByteArray())
        }

        /**
         * Undoes [compress]. A value that was stored as it is (see NotificationsDataMapper.writeRaw)
         * is returned unchanged.
         */
        fun decompress(stored: String): String {
            val bytes = try {
                Base64.getDecoder().decode(stored)
            } catch (e: IllegalArgumentException) {
                return stored
            }
            if (bytes.size < 2 || bytes[0] != 0x1f.toByte() || bytes[1] != 0x8b.toByte()) return stored
            return GZIPInputStream(ByteArrayInputStream(bytes)).use { String(it.readBytes(), Charsets.UTF_8) }
        }
    }

    /**
     * Deleting the issue only clears this link; the notification stays.
     */
    var issue by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CLEAR)

    /** Epoch milliseconds of creation; the cleanup deletes notifications a week old. */
    var timestamp by xdLongProp()

    var content by xdBlobStringProp()

    var metadata by xdBlobStringProp()

    var headers by xdBlobStringProp()

    var decompressedContent: String?
        get() = content?.let { decompress(it) }
        set(value) {
            content = value?.let { compress(it) }
        }

    var decompressedMetadata: String?
        get() = metadata?.let { decompress(it) }
        set(value) {
            metadata = value?.let { compress(it) }
        }

    /** Extra mail headers of the notification, stored as a JSON object. */
    var decompressedHeaders: Map<String, String>?
        get() = headers?.let { headersMapper.readValue(decompress(it), object : TypeReference<Map<String, String>>() {}) }
        set(value) {
            headers = value?.let { compress(headersMapper.writeValueAsString(it)) }
        }

    /** A short description of the notification for logs. */
    abstract val debugInfo: String
}
