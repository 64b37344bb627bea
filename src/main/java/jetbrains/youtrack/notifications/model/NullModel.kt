package jetbrains.youtrack.notifications.model

import freemarker.template.TemplateHashModel
import freemarker.template.TemplateMethodModelEx
import freemarker.template.TemplateModel
import freemarker.template.TemplateScalarModel
import freemarker.template.TemplateSequenceModel

/**
 * Serves as a template value that answers every kind of access with emptiness. It reports itself
 * as empty, prints as "null" and has size 0. It returns itself for any hash key or method call, so
 * chained lookups such as a.b.c() keep yielding this same model.
 */
class NullModel : TemplateSequenceModel, TemplateHashModel, TemplateScalarModel, TemplateMethodModelEx {

    override fun isEmpty(): Boolean {
        return true
    }

    override fun getAsString(): String {
        return "null"
    }

    override fun get(string: String): TemplateModel {
        return this
    }

    override fun exec(list: List<*>): Any {
        return this
    }

    override fun size(): Int {
        return 0
    }

    override fun get(i: Int): TemplateModel? {
        return null
    }
}
