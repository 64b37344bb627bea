<#if reason??><#list reason.subreasons as r>[${r.name}] </#list></#if>
