${issue.id} ${issue.summary!}<#if change??> (${change.author.visibleName!}, ${change.when})
<#list change.events as event>${event.presentation}
</#list></#if>
