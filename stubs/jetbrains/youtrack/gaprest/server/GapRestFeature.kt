// Stand-in for the host application: what its REST layer adds to a Jersey application serving REST resources.
package jetbrains.youtrack.gaprest.server

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.InputStream
import java.lang.reflect.Type
import java.util.function.Supplier
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.ClientErrorException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Feature
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ContextResolver
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.MessageBodyReader
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.EntityAccess
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.EntityJson
import jetbrains.gap.resource.pojo.FieldException
import mu.KotlinLogging
import org.glassfish.jersey.internal.inject.AbstractBinder
import org.springframework.core.ResolvableType
import webr.framework.controller.BaseApplication

private val logger = KotlinLogging.logger {}

/**
 * Reads posted entities, answers failures as JSON and gives
 * resources the servlet request (`@Context HttpServletRequest`). Entities referenced by id in a posted
 * body are looked up in the registered resources listing entities of their type.
 */
class GapRestFeature : Feature {
    override fun configure(context: FeatureContext): Boolean {
        val lists = context.configuration.instances.filterIsInstance<SequenceGetter<*>>()
        EntityJson.resolver = { type, id ->
            lists.filter { type.isAssignableFrom(elementType(it)) }
                .firstNotNullOfOrNull { list -> list.all.firstOrNull { EntityAccess.idOf(it) == id } }
        }
        context.register(PostedEntityReader::class.java)
        context.register(FieldExceptionMapper::class.java)
        context.register(ClientErrorMapper::class.java)
        context.register(WebApplicationExceptionMapper::class.java)
        context.register(FailureMapper::class.java)
        context.register(object : AbstractBinder() {
            override fun configure() {
                bindFactory(Supplier<HttpServletRequest> { BaseApplication.getRequest() }).to(HttpServletRequest::class.java)
            }
        })
        return true
    }

    private fun elementType(list: SequenceGetter<*>): Class<*> =
        ResolvableType.forClass(list.javaClass).`as`(SequenceGetter::class.java).getGeneric(0).resolve() ?: Any::class.java
}

/** Makes Jersey's Jackson provider write and read JSON with [EntityJson.mapper]. */
class EntityMapperResolver : ContextResolver<ObjectMapper> {
    override fun getContext(type: Class<*>?): ObjectMapper = EntityJson.mapper
}

/** A posted JSON object becomes an incoming entity carrying it (an empty body: no properties). */
class PostedEntityReader : MessageBodyReader<DelegateProvider<*>> {
    override fun isReadable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?) =
        DelegateProvider::class.java.isAssignableFrom(type)

    override fun readFrom(type: Class<DelegateProvider<*>>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?,
                          httpHeaders: MultivaluedMap<String, String>?, entityStream: InputStream): DelegateProvider<*> {
        val text = entityStream.readBytes().toString(Charsets.UTF_8)
        val json = if (text.isBlank()) EntityJson.mapper.createObjectNode() else EntityJson.mapper.readTree(text) as? ObjectNode
            ?: throw ClientErrorException("The body must be a JSON object", Response.Status.BAD_REQUEST)
        val entity = if (type == Entity::class.java || type == DelegateProvider::class.java) Entity() else type.getDeclaredConstructor().newInstance()
        entity.incoming = json
        return entity
    }
}

private fun error(status: Int, error: String, description: String?, field: String? = null): Response =
    Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(mapOf("error" to error, "error_description" to description, "error_field" to field).filterValues { it != null })
        .build()

/** A wrong field value: 400. */
class FieldExceptionMapper : ExceptionMapper<FieldException> {
    override fun toResponse(e: FieldException): Response = error(400, e.code, e.message, e.field)
}

/** A 4xx answer with the exception's message. */
class ClientErrorMapper : ExceptionMapper<ClientErrorException> {
    override fun toResponse(e: ClientErrorException): Response {
        val status = e.response.statusInfo
        val body = error(status.statusCode, status.reasonPhrase.lowercase(), e.message).entity
        return Response.fromResponse(e.response).entity(body).type(MediaType.APPLICATION_JSON_TYPE).build()
    }
}

class WebApplicationExceptionMapper : ExceptionMapper<WebApplicationException> {
    override fun toResponse(e: WebApplicationException): Response = e.response
}

/** Anything else: 500, logged. */
class FailureMapper : ExceptionMapper<Exception> {
    override fun toResponse(e: Exception): Response {
        logger.error(e) { "REST request failed" }
        return error(500, "server_error", e.message)
    }
}
