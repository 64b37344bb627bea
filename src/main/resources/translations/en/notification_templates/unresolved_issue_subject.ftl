<#ftl attributes={"description":"Subject of the email: Unresolved issue assigned to you"}>[${application.name}] <#if header??>${header}: </#if>${issue.id} ${issue.summary!}
