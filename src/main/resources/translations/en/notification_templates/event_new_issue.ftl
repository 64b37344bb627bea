<p class="created">${event.presentation}</p>
<#if issue.description?has_content><div class="description"><@wiki>${issue.description}</@wiki></div></#if>
<#list issue.fields as field>
<div>${field.name}: ${field.value}</div>
</#list>
