<#ftl attributes={"description":"Jabber message: Issue commented"}>${issue.id} ${issue.summary!}<#if comment??>
${comment.text!}</#if>
<#include "reason_jabber.ftl">
