<#if change??>
<p>${change.author.visibleName!} <@l10n>changed the issue</@l10n> ${change.when}</p>
<ul>
<#list change.events as event><li>${event.presentation}</li>
</#list>
</ul>
</#if>
