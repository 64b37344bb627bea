<div class="issue">
<h3><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary!}</h3>
<#if issue.description?has_content><div class="description"><@wiki>${issue.description}</@wiki></div></#if>
<table class="fields">
<#list issue.fields as field>
<tr><td>${field.name}</td><td>${field.value}</td></tr>
</#list>
</table>
</div>
