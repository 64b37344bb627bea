<#ftl attributes={"description":"Body of the email: Issue voted"}>
<html>
<body>
<p><@l10n>Issue voted</@l10n><#if from??> <@l10n>by</@l10n> ${from.visibleName!}</#if></p>
<p><#if unvote!false><@l10n>Vote removed</@l10n><#else><@l10n>Vote added</@l10n></#if>. <@l10n>Votes</@l10n>: ${votes!0}</p>
<#include "issue.ftl">
<#include "reason_email.ftl">
</body>
</html>
