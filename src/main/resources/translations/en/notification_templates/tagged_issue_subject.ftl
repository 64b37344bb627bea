<#ftl attributes={"description":"Subject of the email: Issue tagged"}>[${application.name}] <#if header??>${header}: </#if>${issue.id} ${issue.summary!}
