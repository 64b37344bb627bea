package jetbrains.youtrack.notifications.model

import freemarker.template.AdapterTemplateModel
import freemarker.template.ObjectWrapper
import freemarker.template.TemplateCollectionModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelIterator
import freemarker.template.TemplateScalarModel
import freemarker.template.TemplateSequenceModel

import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence

/**
 * Template model proxying all reading on an underlying entity sequence
 */
class EntityIterableModel
/**
 *
 * @param iterableAccessor - the accessor to be read
 * @param wrapper the wrapper to be used to wrap entity components
 */
(private val iterableAccessor: WorkflowSequence, private val wrapper: ObjectWrapper) : TemplateSequenceModel, TemplateCollectionModel, TemplateScalarModel, SafelyAccessible, AdapterTemplateModel {

    // Joins element toString values with the default ", " separator; elements are not wrapped
    // here.
    override fun getAsString(): String {
        return iterableAccessor.joinToString(transform = { it.toString() })
    }

    // Each call starts a fresh iteration of the sequence, with elements wrapped only as they are
    // read.
    override fun iterator(): TemplateModelIterator {
        return EntityIteratorModel(wrapper, iterableAccessor.iterator())
    }

    override fun size(): Int {
        return iterableAccessor.size()
    }

    // Raw sequence, handed over unwrapped when this model is an argument to an entity method.
    override val accessor: Any
        get() = iterableAccessor

    override operator fun get(i: Int): TemplateModel {
        return wrapper.wrap(iterableAccessor[i])
    }

    // Ignores the requested class and always returns the raw sequence.
    override fun getAdaptedObject(clazz: Class<*>): Any {
        return iterableAccessor
    }
}
