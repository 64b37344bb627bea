<#ftl attributes={"description":"Subject of the email: Issue updated"}>[${application.name}] <#if header??>${header}: </#if>${issue.id} ${issue.summary!}
