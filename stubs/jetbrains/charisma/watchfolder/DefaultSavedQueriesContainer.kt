// Stand-in for the host application: the predefined saved searches every user has.
package jetbrains.charisma.watchfolder

import jetbrains.youtrack.persistent.XdSavedQuery
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/** Gives the saved search of one predefined kind, creating it the first time. */
interface DefaultSavedQueryProvider {
    val orCreateSavedQuery: XdSavedQuery
}

/** The providers of predefined saved searches registered as beans (none unless the host registers some). */
@Component("savedQueriesProvider")
class DefaultSavedQueriesContainer {
    @Autowired(required = false)
    var defaultSavedQueryProviders: List<DefaultSavedQueryProvider> = emptyList()
}
