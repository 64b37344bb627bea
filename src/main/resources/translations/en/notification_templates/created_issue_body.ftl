<#ftl attributes={"description":"Body of the email: Issue created"}>
<html>
<body>
<p><@l10n>Issue created</@l10n><#if from??> <@l10n>by</@l10n> ${from.visibleName!}</#if></p>
<#include "issue.ftl">
<#include "reason_email.ftl">
</body>
</html>
