package jetbrains.youtrack.notifications.model

import freemarker.template.ObjectWrapper
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelIterator
import freemarker.template.WrappingTemplateModel

/**
 * Model iterating over collection and wrapping items found in it with a given wrapper
 */
class EntityIteratorModel(wrapper: ObjectWrapper, private val iterator: Iterator<*>) : WrappingTemplateModel(wrapper), TemplateModelIterator {
    override operator fun hasNext(): Boolean {
        return iterator.hasNext()
    }

    /**
     * Elements are wrapped one at a time when fetched, so unread elements are never wrapped.
     */
    override operator fun next(): TemplateModel {
        return wrap(iterator.next())
    }
}
