<#ftl attributes={"description":"Subject of the email: Issue commented"}>[${application.name}] <#if header??>${header}: </#if>${issue.id} ${issue.summary!}
