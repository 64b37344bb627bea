<div class="issue-header">
<#include "issue_short_header.ftl">
<#if issue.description?has_content><div class="description"><@wiki>${issue.description}</@wiki></div></#if>
<table class="fields">
<#list issue.fields as field>
<tr><td>${field.name}</td><td>${field.value}</td></tr>
</#list>
</table>
</div>
