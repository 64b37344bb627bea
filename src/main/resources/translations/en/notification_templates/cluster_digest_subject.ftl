<#ftl attributes={"description":"Subject of the email about changes in a cluster of duplicate issues"}>[${application.name}] <#if header??>${header}: </#if>${issue.id} ${issue.summary!}
