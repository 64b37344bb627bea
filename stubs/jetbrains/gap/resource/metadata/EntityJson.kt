// Stand-in for the host application: how REST entities are written as JSON and read from posted JSON.
package jetbrains.gap.resource.metadata

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationConfig
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier
import com.fasterxml.jackson.databind.ser.ResolvableSerializer
import com.fasterxml.jackson.databind.type.CollectionType
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import jetbrains.gap.resource.Secured
import kotlin.reflect.KType
import kotlin.reflect.jvm.javaType
import kotlin.reflect.jvm.jvmErasure

object EntityJson {
    /**
     * Entities are written with their readable properties (Jackson with the Kotlin module). An entity the
     * caller may not read ([Secured.canAccess]) is written as null, and left out of collections.
     */
    val mapper: ObjectMapper = jacksonObjectMapper()
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .registerModule(SimpleModule("secured-entities").setSerializerModifier(SecuredEntities))

    /**
     * Finds the live entity of a type by its id, for entities referenced in a posted body; set by the
     * REST server (null: not found).
     */
    @Volatile
    var resolver: (Class<*>, String) -> Any? = { _, _ -> null }

    /**
     * The value of a posted JSON [node] as a value of [type]. A posted entity becomes an incoming entity:
     * the live one its "id" names (when [resolver] finds it), else a new one, carrying the posted JSON.
     */
    fun convert(node: JsonNode, type: KType): Any? {
        if (node.isNull) return null
        val cls = type.jvmErasure.java
        if (DelegateProvider::class.java.isAssignableFrom(cls) && node is ObjectNode) {
            val id = node.get("id")?.takeIf { it.isTextual }?.asText()
            val entity = (id?.let { resolver(cls, it) } ?: cls.getDeclaredConstructor().newInstance()) as DelegateProvider<*>
            entity.incoming = node
            return entity
        }
        return mapper.convertValue(node, mapper.typeFactory.constructType(type.javaType))
    }

    private object SecuredEntities : BeanSerializerModifier() {
        override fun modifySerializer(config: SerializationConfig, beanDesc: BeanDescription, serializer: JsonSerializer<*>): JsonSerializer<*> =
            if (Secured::class.java.isAssignableFrom(beanDesc.beanClass)) {
                @Suppress("UNCHECKED_CAST")
                SecuredSerializer(serializer as JsonSerializer<Any>)
            } else serializer

        override fun modifyCollectionSerializer(config: SerializationConfig, valueType: CollectionType, beanDesc: BeanDescription,
                                                serializer: JsonSerializer<*>): JsonSerializer<*> {
            @Suppress("UNCHECKED_CAST")
            return AccessibleElements(serializer as JsonSerializer<Any>)
        }
    }

    private class SecuredSerializer(private val delegate: JsonSerializer<Any>) : JsonSerializer<Any>(), ResolvableSerializer {
        override fun serialize(value: Any, gen: JsonGenerator, serializers: SerializerProvider) {
            if ((value as Secured).canAccess()) delegate.serialize(value, gen, serializers) else gen.writeNull()
        }

        override fun resolve(provider: SerializerProvider) {
            (delegate as? ResolvableSerializer)?.resolve(provider)
        }
    }

    private class AccessibleElements(private val delegate: JsonSerializer<Any>) : JsonSerializer<Any>(), ResolvableSerializer {
        override fun serialize(value: Any, gen: JsonGenerator, serializers: SerializerProvider) {
            delegate.serialize((value as Collection<*>).filter { it !is Secured || it.canAccess() }, gen, serializers)
        }

        override fun resolve(provider: SerializerProvider) {
            (delegate as? ResolvableSerializer)?.resolve(provider)
        }
    }
}
