<#ftl attributes={"description":"Jabber message: Issue tagged"}>${issue.id} ${issue.summary!}: <#if untag!false>-<#else>+</#if><#if tag??>${tag.name!}</#if>
<#include "reason_jabber.ftl">
