<#ftl attributes={"description":"Subject of the email: Issue voted"}>[${application.name}] <#if header??>${header}: </#if>${issue.id} ${issue.summary!}
