<#ftl attributes={"description":"Jabber message: Issue updated"}>${issue.id} ${issue.summary!}<#if change??><#list change.events as event>
${event.presentation}</#list></#if>
<#include "reason_jabber.ftl">
