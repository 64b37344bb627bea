<#ftl attributes={"description":"Subject of the email: Issue created"}>[${application.name}] <#if header??>${header}: </#if>${issue.id} ${issue.summary!}
