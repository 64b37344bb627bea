<div class="tags"><b>${event.name}:</b>
<#list event.removedPresentation as value><#if value??><del>${value.name!}</del> </#if></#list>
<#list event.addedPresentation as value><#if value??>${value.name!} </#if></#list>
</div>
