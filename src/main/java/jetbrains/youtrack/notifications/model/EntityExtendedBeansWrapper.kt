/*
 * Turns objects passed to FreeMarker templates into template models by runtime type. wrap converts
 * the object with toXdEntity and dispatches on the result: issues become IssueEntityAdapter beans
 * and other entities become EntityModel. Workflow sequences become EntityIterableModel, iterables
 * become IterableModel, and command lists become CommandListAdapter. init runs after construction
 * and fetches the resolver used for plain XdEntity values, while construction itself installs
 * NullModel as the null model.
 */
package jetbrains.youtrack.notifications.model

import freemarker.ext.beans.BeansWrapper
import freemarker.ext.util.ModelFactory
import freemarker.template.DefaultObjectWrapper
import freemarker.template.SimpleScalar
import freemarker.template.TemplateHashModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException

import javax.annotation.PostConstruct

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver
import jetbrains.youtrack.api.workflow.wrappers.ValueResolverFactory
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.notifications.data.IssueEntityAdapter
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Component

/**
 * The wrapper for freemarker, registered as the "freemarkerObjectWrapper" bean.
 *
 * The wrapper converts entities, entity sequences and command lists to template models.
 */
@LocalScoped
@Component("freemarkerObjectWrapper")
class EntityExtendedBeansWrapper : DefaultObjectWrapper() {
    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var resolver: ValueResolver

    @PostConstruct
    fun init() {
        val valueResolverFactory = ServiceLocator.getBean("valueResolverFactory") as ValueResolverFactory
        resolver = valueResolverFactory.valueResolver
    }

    override fun wrap(obj: Any?): TemplateModel {
        // The when tests the converted value, while the String and fallback branches use the
        // original obj.
        val entity = if (obj != null) obj.toXdEntity() else null
        return when (entity) {
            is String -> SimpleScalar(obj as String)
            is EntityWrapper -> {
                // Entity wrappers of issue type are unwrapped to XdIssue, so they render the same
                // way as the XdIssue branch.
                if (entity.entity.type == XdIssue.entityType) super.wrap(IssueEntityAdapter(entity.entity.toXd<XdIssue>()))
                //for other entity
                else EntityModel(entity, this)
            }
            is XdIssue -> {
                //issues are exposed to templates through IssueEntityAdapter
                super.wrap(IssueEntityAdapter(entity))
            }
            is XdEntity -> EntityModel(resolver.wrapEntity(entity.entity), this)
            is WorkflowSequence -> EntityIterableModel(entity, this)
            is Iterable<*> -> IterableModel(entity, this)
            is ICommandList -> super.wrap(CommandListAdapter(entity))
            else -> super.wrap(obj)
        }
    }

    override fun getModelFactory(clazz: Class<*>): ModelFactory =
            when {
                // Iterables reached through bean introspection also become IterableModel instead
                // of the superclass's choice.
                Iterable::class.java.isAssignableFrom(clazz) -> ITERABLE_FACTORY
                else -> super.getModelFactory(clazz)
            }

    fun getStaticModel(className: String): TemplateHashModel? {
        // Returns null after logging when the lookup throws, so callers must handle null.
        return try {
            staticModels.get(className) as TemplateHashModel
        } catch (tme: TemplateModelException) {
            logger.error("Could not create static model for $className class", tme)
            null
        }
    }

    init {
        // Runs at construction, before init; DiffDirectiveModel checks for this NullModel to
        // detect null parameters.
        setNullModel(NullModel())
    }

    companion object : KLogging() {
        private val ITERABLE_FACTORY = ModelFactory { value, wrapper -> IterableModel(value as Iterable<*>, wrapper as BeansWrapper) }
    }
}
