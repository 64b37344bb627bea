<#ftl attributes={"description":"Subject of the email about changes of an issue"}>[${application.name}] <#if header??>${header}: </#if>${issue.id} ${issue.summary!}
