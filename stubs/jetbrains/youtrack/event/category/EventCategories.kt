// Stand-in for the host application: the categories of issue change events, one bean each.
package jetbrains.youtrack.event.category

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/** A category known by its name; an event is seen through it as it is. */
class EventCategoryImpl(override val name: String) : EventCategory {
    override fun createProxyEvent(event: Event): Event = event

    override fun toString(): String = name
}

/** Every category, by the name stored in events. */
object EventCategories {
    val issueCreated = EventCategoryImpl("CREATED")
    val issueResolved = EventCategoryImpl("RESOLVED")
    val issueDeleted = EventCategoryImpl("DELETED")
    val issueVisibility = EventCategoryImpl("PERMITTED")
    val project = EventCategoryImpl("PROJECT")
    val summary = EventCategoryImpl("SUMMARY")
    val description = EventCategoryImpl("DESCRIPTION")
    val customField = EventCategoryImpl("CUSTOM_FIELD")
    val links = EventCategoryImpl("LINKS")
    val tags = EventCategoryImpl("TAGS")
    val star = EventCategoryImpl("STAR")
    val voters = EventCategoryImpl("VOTERS")
    val attachments = EventCategoryImpl("ATTACHMENTS")
    val commentText = EventCategoryImpl("COMMENT")

    val all: List<EventCategoryImpl> = listOf(issueCreated, issueResolved, issueDeleted, issueVisibility, project, summary,
        description, customField, links, tags, star, voters, attachments, commentText)

    fun byName(name: String): EventCategoryImpl =
        all.firstOrNull { it.name == name } ?: throw IllegalArgumentException("Unknown event category $name")
}

/** The categories as beans, named as the module looks them up. */
@Configuration
class EventCategoryBeans {
    @Bean fun issueCreatedCategory(): EventCategory = EventCategories.issueCreated
    @Bean fun issueResolvedCategory(): EventCategory = EventCategories.issueResolved
    @Bean fun issueDeletedCategory(): EventCategory = EventCategories.issueDeleted
    @Bean fun issueVisibilityCategory(): EventCategory = EventCategories.issueVisibility
    @Bean fun projectCategory(): EventCategory = EventCategories.project
    @Bean fun summaryCategory(): EventCategory = EventCategories.summary
    @Bean fun descriptionCategory(): EventCategory = EventCategories.description
    @Bean fun customFieldCategory(): EventCategory = EventCategories.customField
    @Bean fun linksCategory(): EventCategory = EventCategories.links
    @Bean fun tagsCategory(): EventCategory = EventCategories.tags
    @Bean fun starCategory(): EventCategory = EventCategories.star
    @Bean fun votersCategory(): EventCategory = EventCategories.voters
    @Bean fun attachmentsCategory(): EventCategory = EventCategories.attachments
    @Bean fun commentTextCategory(): EventCategory = EventCategories.commentText
}
