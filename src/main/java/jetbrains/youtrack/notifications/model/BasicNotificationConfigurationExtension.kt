/*
 * Supplies the static helpers that notification templates use to turn issues, comments,
 * attachments, tags and users into absolute links, icon sources, visibility text and display
 * strings. Issue-level helpers mostly read from NotificationIssueAdapter, and overloads that take
 * one unwrap it through adaptedIssue. Entity-level helpers convert raw store entities to typed Xd
 * entities before reading them. Every visibility check goes through two private helpers that
 * return the permitted groups and users, or an empty query when the entity carries no visibility
 * settings.
 */
package jetbrains.youtrack.notifications.model

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.getPersistentFileService
import jetbrains.charisma.persistence.security.VisibilityGroupsProvider
import jetbrains.charisma.persistence.user.DefaultAvatarUrlHolder
import jetbrains.charisma.persistent.IssueFolderUtil
import jetbrains.charisma.persistent.getCurrentUser
import jetbrains.charisma.persistent.getIssueLinkTypeAux
import jetbrains.charisma.service.getLocationService
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete
import jetbrains.charisma.ring.getRingDataStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.notifications.StaticNotificationConfigurationExtension
import jetbrains.youtrack.api.l10n.getLocalizer
import jetbrains.youtrack.config.getRingConfig
import jetbrains.youtrack.config.getRingUrls
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdBaseIssueComment
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdPersistentFile
import jetbrains.youtrack.persistent.XdVisibilityEntity
import jetbrains.youtrack.security.SignatureDuration
import jetbrains.youtrack.security.getEntitySigningService
import jetbrains.youtrack.security.urlEncode
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component
import webr.framework.url.UrlUtil

@Component
class BasicNotificationConfigurationExtension : StaticNotificationConfigurationExtension() {

    /**
     * Registers this class and the reference name "Utils" through the base-class setters, so this
     * registration is what identifies the extension.
     */
    init {
        setClazz(BasicNotificationConfigurationExtension::class.java)
        setRefName("Utils")
    }

    companion object {

        @JvmStatic
        fun getUrl(issue: NotificationIssueAdapter): String {
            // Builds the link from the adapter's issue id under "/issue/" and lets the location
            // service make it absolute with authentication.
            return getLocationService().getAbsoluteUrlWithAuth("/issue/" + issue.id)
        }

        @JvmStatic
        fun getStarSrc(issue: NotificationIssueAdapter): String {
            // A starred issue gets star.png and any other issue gets star2.png, both loaded from
            // the same classpath folder.
            return if (issue.isStarred) UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/star.png", true) else UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/star2.png", true)
        }

        @JvmStatic
        fun getIconSrc(name: String): String {
            // Only the exact names "cross" and "warning" are accepted; any other string, including
            // a different letter case, throws IllegalArgumentException.
            return when (name) {
                "cross" -> UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/cross.png", true)
                "warning" -> UrlUtil.getClasspathResourceUri("smartui/img/default/nitifications/warning.png", true)
                else -> throw IllegalArgumentException("Undefined icon name \"$name\"")
            }
        }

        @JvmStatic
        fun getInvisibleAttachmentsCount(issue: NotificationIssueAdapter): Int {
            return issue.invisibleAttachmentCount
        }

        @JvmStatic
        fun getLinkRoles(issue: NotificationIssueAdapter): Iterable<String> {
            return issue.linkRoles
        }

        @JvmStatic
        fun hasLinks(issue: NotificationIssueAdapter): Boolean {
            // True as soon as the adapter reports at least one link role, so a template can skip
            // the whole links block otherwise.
            return isNotEmpty(issue.linkRoles)
        }

        @JvmStatic
        fun getLinkedIssues(issue: NotificationIssueAdapter, role: String): Iterable<Entity> {
            return issue.getLinkedIssues(role)
        }

        @JvmStatic
        fun getDuplicate(issue: NotificationIssueAdapter): Entity? {
            // Finds the duplicate link type, then takes its inward direction's capitalized role,
            // which is the role name the adapter groups linked issues by.
            val duplicate = getIssueLinkTypeAux().duplicate
            val duplicateRole = duplicate.toXd<XdIssueLinkPrototype>().getDirectedLink(LinkDirection.INWARD).getCapitalizedRole()
            // The double-bang throws if the inward role is null; otherwise the first issue linked
            // under that role is returned, or null when there is none.
            return issue.getLinkedIssues(duplicateRole!!).firstOrNull()
        }

        @JvmStatic
        fun getExplicitTags(issue: NotificationIssueAdapter): Iterable<Entity> {
            return issue.tags
        }

        @JvmStatic
        fun hasVisibilityRestrictions(entity: Entity): Boolean {
            // Reads only the first element of each query, so the check stops early. An entity that
            // is not a visibility entity gets two empty queries and yields false.
            return !EntityOperations.equals(QueryOperations.getFirst(getPermittedGroups(entity)), null) ||
                    !EntityOperations.equals(QueryOperations.getFirst(getPermittedUsers(entity)), null)
        }

        @JvmStatic
        fun hasVisibilityRestrictions(issue: NotificationIssueAdapter): Boolean {
            return hasVisibilityRestrictions(issue.adaptedIssue)
        }

        @JvmStatic
        fun getVisibilityPresentation(entity: Entity): String {
            // Hands both permitted lists to the shared provider, which produces the display text
            // for the visibility setting.
            return VisibilityGroupsProvider.getVisibilityPresentation(
                    getPermittedGroups(entity), getPermittedUsers(entity)
            )
        }

        @JvmStatic
        fun getVisibilityPresentation(issue: NotificationIssueAdapter): String {
            return getVisibilityPresentation(issue.adaptedIssue)
        }

        @JvmStatic
        fun hasSameVisibility(first: Entity, second: Entity): Boolean {
//            visibility groups
            val groupsA = getPermittedGroups(first).toSet()
            val groupsB = getPermittedGroups(second).toSet()
            // Returns before loading the user lists when the groups already differ.
            if (groupsA != groupsB) {
                return false
            }
//            visibility users
            val usersA = getPermittedUsers(first).toSet()
            val usersB = getPermittedUsers(second).toSet()
            return usersA == usersB
        }

        @JvmStatic
        fun hasSameVisibility(first: NotificationIssueAdapter, second: NotificationIssueAdapter): Boolean {
            return hasSameVisibility(first.adaptedIssue, second.adaptedIssue)
        }

        /**
         * Only XdVisibilityEntity instances carry permitted groups. Every other entity gets an
         * empty group query, so callers never receive null.
         */
        private fun getPermittedGroups(entity: Entity): Iterable<Entity> {
            val xdEntity = entity.toXd<XdEntity>()
            if (xdEntity is XdVisibilityEntity) {
                return xdEntity.permittedGroup.entityIterable
            }
            return emptyQuery(XdUserGroup).entityIterable
        }

        private fun getPermittedUsers(entity: Entity): Iterable<Entity> {
            val xdEntity = entity.toXd<XdEntity>()
            if (xdEntity is XdVisibilityEntity) {
                return xdEntity.permittedUser.entityIterable
            }
            return emptyQuery(XdUser).entityIterable
        }

        @JvmStatic
        fun getAvatarUrl(user: Entity): String {
            // With Ring enabled, each user gets their own hub avatar URL. Otherwise the
            // "defaultAvatarUrl" bean supplies one shared URL for every user, and the cast fails
            // if that bean has another type.
            return if (getRingConfig().isEnabled()) {
                getRingUrls().getAbsoluteHubUserAvatarUrl(user)
            } else {
                val bean = ServiceLocator.getBean("defaultAvatarUrl") as DefaultAvatarUrlHolder
                return bean.getUrl()
            }
        }

        @JvmStatic
        fun getSettingUrl(to: Entity): String {
            // Links to the recipient's profile at "/users/<ring id>?tab=notifications", made
            // absolute with authentication.
            return getLocationService().getAbsoluteUrlWithAuth(to.notificationsProfileRelativeUrl())
        }

        @JvmStatic
        fun getSettingUrlWithMute(to: Entity, issue: NotificationIssueAdapter): String {
            // Signs the recipient and the issue together with UNSUBSCRIBE duration, then
            // URL-encodes the token so it is safe to use as a query parameter.
            val token = urlEncode(getEntitySigningService().newSign(to.toXd<XdUser>(), issue.adaptedIssue.toXd(), SignatureDuration.UNSUBSCRIBE))
            // Builds the link from the absolute base path rather than getAbsoluteUrlWithAuth, so
            // only the signed token identifies the request.
            return "${getLocationService().getAbsolutePath()}/api/unsubscribe?token=$token"
        }

        private fun Entity.notificationsProfileRelativeUrl(): String {
            return "/users/${getRingDataStore().getUserRingId(this)}?tab=notifications"
        }

        @JvmStatic
        fun getTaggedIssuesUrl(tag: Entity): String {
            // When the tag has no ordered issues provider, or its query is null, orEmpty turns the
            // value into an empty string and the link becomes "/issues?q=".
            val issuesQuery = IssueFolderUtil.getOrderedIssuesProvider(tag)?.getQuery()
            return getLocationService().getAbsoluteUrlWithAuth("/issues?q=${urlEncode(issuesQuery.orEmpty())}")
        }

        @JvmStatic
        fun getCommentUrl(comment: Entity): String {
            val xdComment = comment.toXd<XdBaseIssueComment>()
            // The readable id of the comment's issue forms the path and the comment entity's id
            // the fragment, for example "/issue/ABC-12#comment=<id>".
            return getLocationService().getAbsoluteUrlWithAuth("/issue/${xdComment.issue.idReadable}#comment=${comment.getId()}")
        }

        @JvmStatic
        fun getCommentReplyUrl(comment: Entity): String? {
            val xdComment = comment.toXd<XdBaseIssueComment>()
            // Checks CREATE_COMMENT for the current user in the issue's project. That makes the
            // result depend on whoever is current while the notification is rendered.
            val hasPermissionInProject = getCurrentUser().get()
                    .toXd<XdUser>()
                    .hasPermissionInProject(Permission.CREATE_COMMENT, xdComment.issue.project)
            if (hasPermissionInProject) {
                return getLocationService().getAbsoluteUrlWithAuth("/issue/${xdComment.issue.idReadable}?replyTo=${comment.getId()}")
            }
            // A null result tells the caller to offer no reply link.
            return null
        }

        @JvmStatic
        fun getAttachmentUrl(attachment: Entity): String? {
            val xdAttachment = attachment.toXd<XdIssueAttachment>()
            // Removed attachments get no link at all.
            if (xdAttachment.removed) {
                return null
            }
            // The attachment itself is converted to XdPersistentFile and given a URL signed with
            // NOTIFICATIONS duration.
            return getPersistentFileService().urlOf(attachment.toXd<XdPersistentFile>(),
                    null, null, true, SignatureDuration.NOTIFICATIONS)
        }

        @JvmStatic
        fun getPossessiveName(from: Entity, to: Entity): String {
            // When the sender is also the recipient, the localized "Utils.you" message replaces
            // the name.
            return if (EntityOperations.equals(from, to)) {
                getLocalizer().localizedMsg("Utils.you")
            } else {
                from.toXd<XdUser>().visibleName
            }
        }

        @JvmStatic
        fun getTrimmedTagName(tag: Entity): String {
            // Names longer than 25 characters keep their first 25 and gain "...", so a
            // 30-character name becomes 28 characters. A name of exactly 25 stays unchanged.
            val maxLenght = 25
            val name = tag.toXd<XdIssueTag>().name
            if (name.length > maxLenght) {
                return name.substring(0, maxLenght) + "..."
            }
            return name
        }

        @JvmStatic
        fun inUserTimeZone(date: Long?): String {
            // Converts the timestamp into the current user's time zone from their general profile,
            // then prints it with the "humanDateTime" format in the localizer's locale.
            val generalProfile = getCurrentUser().generalProfile
            val dateTime = DateTimeOperations.convert(date, generalProfile.timeZone)

            return DateTimeOperations.print(dateTime, DateFormats.getFormatter("humanDateTime"), getLocalizer().locale)
        }

        @JvmStatic
        fun getTagStyle(tag: Entity): String {
            // The double-bang throws if the tag has no color. Every tag gets its foreground and
            // background colors.
            val color = tag.toXd<XdIssueTag>().color!!
            var style = "color: ${color.fg}; background: ${color.bg};"
            // Only IndexedPallete.C10 is left without a border color. Every other color gets a
            // border matching its background.
            if (color != IndexedPallete.C10) {
                style += " border-color: ${color.bg};"
            }
            return style
        }

    }

}
