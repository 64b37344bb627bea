<#ftl attributes={"description":"Body of the email about changes of an issue"}>
<html>
<body>
<#include "digest_overview_email.ftl">
<#include "issue_header.ftl">
<#include "events.ftl">
<#include "footer.ftl">
</body>
</html>
