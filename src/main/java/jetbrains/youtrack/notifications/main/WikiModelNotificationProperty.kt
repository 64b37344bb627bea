/*
 * Spring bean for the "wiki" property, which carries a FreeMarker directive and is a plain
 * NotificationDataProperty.
 */
package jetbrains.youtrack.notifications.main

import freemarker.template.TemplateDirectiveModel
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import org.springframework.stereotype.Component

@Component("wikiModelNotificationProperty")
class WikiModelNotificationProperty() : NotificationDataProperty<TemplateDirectiveModel> {
    override val name: String = "wiki"
    /**
     * A fixed label is used here instead of the value's class name.
     */
    override val type = "WikiDirective"
}
