// Stand-in for the host application: search query contexts and the predefined issue fields.
package jetbrains.youtrack.api.parser

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/** What a search query is parsed and matched in. */
interface IContext

/** A field of issues as the search and the user know it. */
interface IField {
    /** The field's name shown to users. */
    val presentation: String
}

class PredefinedField(override val presentation: String) : IField

/** The issue's own fields, as beans "predefinedField<Name>". */
@Configuration
class PredefinedFields {
    @Bean fun predefinedFieldSummary(): IField = PredefinedField("Summary")
    @Bean fun predefinedFieldDescription(): IField = PredefinedField("Description")
}
