/*
 * Adapts an EntityWrapper to FreeMarker so that templates can read entity properties, call entity
 * methods, print the entity as text and unwrap it back to the raw entity. With a null wrapper the
 * model reports itself as empty, and any lookup or string conversion on it fails with a
 * TemplateModelException.
 */
package jetbrains.youtrack.notifications.model

import freemarker.ext.beans.BeansWrapper
import freemarker.ext.beans.InvalidPropertyException
import freemarker.template.AdapterTemplateModel
import freemarker.template.TemplateHashModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException
import freemarker.template.TemplateScalarModel

import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper

class EntityModel(private val entityAccessWrapper: EntityWrapper?, private val wrapper: BeansWrapper) : TemplateHashModel, TemplateScalarModel, AdapterTemplateModel, SafelyAccessible {

    override val accessor: Any?
        get() = entityAccessWrapper

    /**
     * A property takes precedence over a method of the same name. A property value is wrapped by
     * the BeansWrapper, while a method name yields an EntityMethodModel for the template to
     * invoke. Runtime exceptions from the wrapper calls are rethrown as a TemplateModelException
     * that names the property. The checked exceptions thrown explicitly here pass through
     * unchanged.
     */
    override fun get(name: String): TemplateModel {
        try {
            return if (entityAccessWrapper == null) {
                throw TemplateModelException("No access wrapper for property or method: $name")
            } else if (entityAccessWrapper.hasProperty(name)) {
                wrapper.wrap(entityAccessWrapper[name])
            } else if (entityAccessWrapper.hasMethod(name)) {
                EntityMethodModel(name, entityAccessWrapper, wrapper)
            } else {
                throw InvalidPropertyException("No such entity property or method: $name")
            }
        } catch (re: RuntimeException) {
            throw TemplateModelException("Getting property $name threw an exception", re)
        }

    }

    override fun isEmpty(): Boolean {
        return entityAccessWrapper == null
    }

    override fun getAsString(): String {
        return entityAccessWrapper?.toString() ?: throw TemplateModelException("No access wrapper provided")
    }

    /**
     * The hint is ignored, and the underlying entity is returned whatever type is requested.
     */
    override fun getAdaptedObject(hint: Class<*>): Any {
        return entityAccessWrapper!!.entity
    }

}
