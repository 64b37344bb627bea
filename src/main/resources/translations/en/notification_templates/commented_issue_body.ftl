<#ftl attributes={"description":"Body of the email: Issue commented"}>
<html>
<body>
<p><@l10n>Issue commented</@l10n><#if from??> <@l10n>by</@l10n> ${from.visibleName!}</#if></p>
<#include "issue_comment.ftl">
<#include "issue.ftl">
<#include "reason_email.ftl">
</body>
</html>
