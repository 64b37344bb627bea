/*
 * Exposes any Iterable to templates both as a collection for iteration and as an indexable
 * sequence, and keeps the string view inherited from StringModel. Elements are wrapped through the
 * inherited BeansWrapper.
 */
package jetbrains.youtrack.notifications.model

import freemarker.ext.beans.BeansWrapper
import freemarker.ext.beans.IteratorModel
import freemarker.ext.beans.StringModel
import freemarker.template.TemplateCollectionModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelIterator
import freemarker.template.TemplateSequenceModel

import jetbrains.charisma.main.getSize
import jetbrains.charisma.main.isEmpty

import kotlin.collections.elementAt

class IterableModel(private val iterable: Iterable<*>, wrapper: BeansWrapper) : StringModel(iterable, wrapper), TemplateCollectionModel, TemplateSequenceModel {

    override fun iterator(): TemplateModelIterator {
        return IteratorModel(iterable.iterator(), wrapper)
    }

    /**
     * elementAt walks iterables that are not Lists from the start, so each indexed read costs time
     * linear in the index.
     */
    override fun get(index: Int): TemplateModel? {
        return wrap(iterable.elementAt(index))
    }

    /**
     * Collections report their stored size, and other iterables fall back to getSize.
     */
    override fun size(): Int {
        return (iterable as? Collection<*>)?.size ?: iterable.getSize()
    }

    override fun isEmpty(): Boolean = iterable.isEmpty()
}
