/*
 * Maps notifications to and from the JSON kept in their decompressed metadata. Writing overwrites
 * that metadata with serialized data. Reading parses the stored tree and fills a fresh
 * NotificationData from the notification's case and issue, then branches on the stored type:
 * readMessage handles rendered messages, and readIssueChange replays the events and rebuilds the
 * reasons through readReason. The top-level notificationsDataMapper getter fetches the Spring bean
 * by name.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.MentionReasonType
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.senderNotificationProperty
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.analyzer.MentionReason
import jetbrains.youtrack.notifications.analyzer.SavedSearchReason
import jetbrains.youtrack.notifications.analyzer.TagReason
import jetbrains.youtrack.notifications.main.clusterRootNotificationProperty
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.initNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.issueChangeNotificationProperty
import jetbrains.youtrack.notifications.main.lastNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.onlyViaDuplicateNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.notificationService
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.persistent.watchRules
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.findById
import org.springframework.stereotype.Service
import kotlin.reflect.KMutableProperty1

/**
 * Stores the data of a notification as the JSON of its data/ view in the notification's metadata:
 * an issue change as NotificationJSON ("issue"), rendered text as PreRenderedNotificationJSON and
 * NotificationRenderingJSON ("message"). Reading builds the data back: rendered parts from the
 * JSON, an issue change from the stored events, the reasons from the recipient's watch rules.
 */
@Service("notificationsDataMapper")
class NotificationsDataMapper {
    /**
     * Ignoring unknown fields lets one message node bind to NotificationRenderingJSON even though
     * it also holds the pre-rendered fields. KotlinModule lets Jackson bind Kotlin classes.
     */
    private val mapper: ObjectMapper = ObjectMapper()
            .registerModule(KotlinModule.Builder().build())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * Replaces the earlier metadata as a whole, and nothing from the old JSON is kept.
     */
    fun write(notification: XdNotification, data: NotificationData) {
        notification.decompressedMetadata = serialize(data)
    }

    /**
     * Stores a value as it is, without JSON.
     */
    fun writeRaw(notification: XdNotification, property: KMutableProperty1<XdNotification, String?>, value: String?) {
        // Sets the property directly and bypasses both serialize and the metadata.
        property.set(notification, value)
    }

    fun read(notification: XdNotification): NotificationData {
        // Missing metadata reads as an empty object, so every field lookup below yields null or
        // false instead of failing.
        val node = notification.decompressedMetadata?.let { mapper.readTree(it) } ?: mapper.createObjectNode()
        // Only user notifications carry a case; for any other notification, createData receives
        // null.
        val case = (notification as? XdUserNotification)?.case
        val data = notificationService.createData(case, notification.issue)
        // An absent header and a JSON null header both leave the property unset, because text
        // returns null for either.
        node.text(HEADER)?.let { data[headerNotificationProperty] = it }
        if (notification is XdUserNotification) {
            data[senderNotificationProperty] = notification.sender?.entity
            data[recipientNotificationProperty] = notification.recipient.entity
        }
        // Messages are read for any notification. The issue-change path needs a recipient and
        // events, so it runs only for user notifications. Any other notification without the
        // message type gets just the header.
        if (node.text(TYPE) == MESSAGE_TYPE) {
            readMessage(node, data)
        } else if (notification is XdUserNotification) {
            readIssueChange(node, notification, data)
        }
        return data
    }

    private fun serialize(data: NotificationData): String {
        // Any one rendered part makes this a message. For example, a subject with both bodies null
        // still takes the rendered branch.
        val isRendered = data[subjectNotificationProperty] != null || data[htmlBodyNotificationProperty] != null || data[textBodyNotificationProperty] != null
        val json: JsonNode = if (isRendered) {
            // The two views are merged into one object. Where they share a field name, setAll lets
            // the rendering view's value win.
            mapper.valueToTree<ObjectNode>(PreRenderedNotificationJSON(data))
                    .setAll<ObjectNode>(mapper.valueToTree<ObjectNode>(NotificationRenderingJSON(data)))
        } else {
            mapper.valueToTree(NotificationJSON(data))
        }
        return mapper.writeValueAsString(json)
    }

    private fun readMessage(node: JsonNode, data: NotificationData) {
        val rendering = mapper.treeToValue(node, NotificationRenderingJSON::class.java)
        data[subjectNotificationProperty] = rendering.subject
        data[htmlBodyNotificationProperty] = rendering.htmlBody
        data[textBodyNotificationProperty] = rendering.textBody
        // Binding through RootNotification and then using as? means only a
        // PreRenderedNotificationJSON result can supply the project.
        val message = mapper.treeToValue(node, RootNotification::class.java) as? PreRenderedNotificationJSON
        // The project is set only when the stored entity id still finds an XdProject.
        message?.project?.entityId?.let { XdProject.findById(it) }?.let { data[projectNotificationProperty] = it.entity }
    }

    private fun readIssueChange(node: JsonNode, notification: XdUserNotification, data: NotificationData) {
        // Absent or null flags read as false.
        data[onlyViaDuplicateNotificationProperty] = node.flag("onlyViaDuplicate")
        data[initNotificationNotificationProperty] = node.flag("initialNotification")
        data[lastNotificationNotificationProperty] = node.flag("lastNotification")
        // The cluster root is wrapped as the entity is now; it is not reverted to any event.
        notification.cluster?.let { data[clusterRootNotificationProperty] = IssueEntitySnapshotAdapter(it) }
        // Without an issue, only the flags and the cluster are filled, and the reason, issue and
        // change stay unset.
        val issue = notification.issue ?: return
        val recipient = notification.recipient
        val reason = readReason(node.path("reason"), recipient, issue)
        data[reasonNotificationProperty] = reason
        // With no events there is nothing to replay, so the issue is given in its current state
        // and no change is set.
        if (notification.events.isEmpty) {
            data[issueNotificationProperty] = IssueEntitySnapshotAdapter(issue)
            return
        }
        // The recipient who cannot read the issue any longer is shown the issue before the change
        val lostAccess = !issue.isAccessible(Operation.READ, recipient)
        // The same lostAccess value picks the snapshot's point in history and is also passed to
        // the change adapter, so the two agree.
        val snapshot = NotificationIssueDeserializer.deserialize(notification, lostAccess)
        data[issueNotificationProperty] = snapshot
        // Raises IllegalArgumentException when the events give no notifiable change, and the
        // exception propagates out of read.
        data[issueChangeNotificationProperty] = NotificationIssueChangeDeserializer.deserialize(notification, snapshot, reason, lostAccess)
    }

    /**
     * Saved searches and tags are stored by name: they are the recipient's watch rules on folders of
     * that name. A mention in a comment is the issue's comment that names the recipient.
     */
    private fun readReason(node: JsonNode, recipient: XdUser, issue: XdIssue): CompositeReason {
        // The rules are fetched once and filtered for each kind of reason. A stored name that no
        // longer matches a rule of that kind is dropped without error.
        val issueId = issue.idReadable
        val rules = recipient.watchRules.toList()
        fun rulesNamed(names: JsonNode, tags: Boolean): List<XdWatchRule> {
            // Entries without a name are skipped. For example, names ["A", null] with a tag rule
            // on A and a search rule on B give the tag rule A when tags is true, and nothing when
            // it is false.
            val wanted = names.mapNotNull { it.text("name") }.toSet()
            return rules.filter { (it.watchFolder is XdIssueTag) == tags && it.watchFolder.name in wanted }
        }
        return CompositeReason().apply {
            rulesNamed(node.path("savedSearchReasons"), false).forEach { addSavedSearchReason(SavedSearchReason(it, issueId)) }
            rulesNamed(node.path("tagReasons"), true).forEach { addTagReason(TagReason(it, issueId)) }
            // Any other mention type, UNKNOWN included, adds nothing.
            node.path("mentionReasons").forEach {
                when (it.text("type")) {
                    MentionReasonType.ISSUE.name -> addMentionReason(MentionReason(issue.entity, issueId))
                    // Only the first comment containing "@" plus the login is used, so several
                    // comment mentions all resolve to that same comment. If no comment matches, no
                    // reason is added.
                    MentionReasonType.COMMENT.name -> issue.comments.asSequence()
                            .firstOrNull { comment -> comment.text?.contains("@${recipient.login}") == true }
                            ?.let { comment -> addMentionReason(MentionReason(comment.entity, issueId)) }
                }
            }
        }
    }

    /**
     * An absent field and a JSON null both return null. Any other value goes through asText, so a
     * number yields its text.
     */
    private fun JsonNode.text(field: String): String? = get(field)?.takeUnless { it.isNull }?.asText()

    private fun JsonNode.flag(field: String): Boolean = get(field)?.asBoolean() ?: false

    companion object {
        private const val TYPE = "type"
        private const val HEADER = "header"
        private const val MESSAGE_TYPE = "message"
    }
}

/**
 * Looks the bean up by name on every access, giving code outside Spring wiring the Spring-managed
 * instance.
 */
val notificationsDataMapper: NotificationsDataMapper
    get() = ServiceLocator.getBean("notificationsDataMapper") as NotificationsDataMapper
