<#if reason??><p class="reason"><@l10n>You received this message because</@l10n>:
<#list reason.mentionReasons as r><br/><@l10n>you were mentioned</@l10n> (${r.name})</#list>
<#list reason.savedSearchReasons as r><br/><@l10n>the issue matches your saved search</@l10n> ${r.name}</#list>
<#list reason.tagReasons as r><br/><@l10n>the issue is tagged with</@l10n> ${r.name}</#list>
<#if only_via_duplicate!false><br/><@l10n>you watch a duplicate of this issue</@l10n></#if>
</p></#if>
