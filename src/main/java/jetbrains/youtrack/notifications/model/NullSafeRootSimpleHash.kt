package jetbrains.youtrack.notifications.model

import freemarker.template.ObjectWrapper
import freemarker.template.SimpleHash
import freemarker.template.TemplateHashModel
import freemarker.template.TemplateModel

/**
 * Serves as the root data model and answers a key only when the source map holds a non-null value
 * for it. Absent and null-valued keys return null, so templates see them as undefined. Present
 * values come wrapped from a SimpleHash built once over the same map.
 */
class NullSafeRootSimpleHash(private val root: Map<*, *>,
                             wrapper: ObjectWrapper) :
        TemplateHashModel {

    private val hashModel = SimpleHash(root, wrapper)

    override fun isEmpty(): Boolean {
        return hashModel.isEmpty
    }

    override fun get(key: String): TemplateModel? {
        return if (root[key] != null) hashModel.get(key) else null
    }
}
