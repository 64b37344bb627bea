// Stand-in for the host application: signed tokens that name a user (and optionally an entity) for links in emails.
package jetbrains.youtrack.security

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

/** How long a signature stays valid. */
enum class SignatureDuration(val millis: Long) {
    UNSUBSCRIBE(TimeUnit.DAYS.toMillis(60)),
    NOTIFICATIONS(TimeUnit.DAYS.toMillis(30))
}

/**
 * A token is "userId.entityId.expiresAt.signature" ("-" for no entity), signed with HMAC-SHA256. The key is
 * the system property "jetbrains.youtrack.signing.secret", or a random one per run when it is not set.
 */
class EntitySigningService {
    private val key: ByteArray = System.getProperty("jetbrains.youtrack.signing.secret")?.toByteArray(StandardCharsets.UTF_8)
        ?: ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun newSign(user: XdUser, entity: XdEntity?, duration: SignatureDuration): String {
        val payload = "${user.xdId}.${entity?.xdId ?: "-"}.${System.currentTimeMillis() + duration.millis}"
        return "$payload.${sign(payload)}"
    }

    /**
     * The user and entity a token names. Throws IllegalArgumentException when the token is malformed or its
     * signature is wrong, and also when it has expired if [checkExpiration] is set.
     */
    fun <T : XdEntity> parseSign(token: String, entityType: XdEntityType<T>, checkExpiration: Boolean): Pair<XdUser, T?> {
        val parts = token.split('.')
        require(parts.size == 4) { "Malformed token" }
        val payload = parts.take(3).joinToString(".")
        require(sign(payload) == parts[3]) { "Invalid token signature" }
        require(!checkExpiration || parts[2].toLong() >= System.currentTimeMillis()) { "Token expired" }
        val user = XdUser.store.getEntity(PersistentEntityId.parse(parts[0])).toXd<XdUser>()
        val entity = parts[1].takeIf { it != "-" }?.let { entityType.wrap(entityType.store.getEntity(PersistentEntityId.parse(it))) }
        return user to entity
    }

    private fun sign(payload: String): String {
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(key, ALGORITHM))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.toByteArray(StandardCharsets.UTF_8)))
    }

    companion object {
        private const val ALGORITHM = "HmacSHA256"
    }
}

val entitySigningService: EntitySigningService = EntitySigningService()

/** URL-encodes [value] as UTF-8 for use in a query parameter. */
fun urlEncode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)
