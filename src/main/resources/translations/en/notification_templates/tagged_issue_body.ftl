<#ftl attributes={"description":"Body of the email: Issue tagged"}>
<html>
<body>
<p><@l10n>Issue tagged</@l10n><#if from??> <@l10n>by</@l10n> ${from.visibleName!}</#if></p>
<p><#if untag!false><@l10n>Tag removed</@l10n><#else><@l10n>Tag added</@l10n></#if>: <#if tag??>${tag.name!}</#if></p>
<#include "issue.ftl">
<#include "reason_email.ftl">
</body>
</html>
