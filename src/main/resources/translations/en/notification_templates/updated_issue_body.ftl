<#ftl attributes={"description":"Body of the email: Issue updated"}>
<html>
<body>
<p><@l10n>Issue updated</@l10n><#if from??> <@l10n>by</@l10n> ${from.visibleName!}</#if></p>
<#include "issue_change.ftl">
<#include "issue.ftl">
<#include "reason_email.ftl">
</body>
</html>
