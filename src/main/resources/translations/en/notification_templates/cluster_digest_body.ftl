<#ftl attributes={"description":"Body of the email about changes in a cluster of duplicate issues"}>
<html>
<body>
<#include "issue_header.ftl">
<#list changes as change>
<#assign issue = change.issue>
<div class="cluster-change">
<p><a href="${Utils.getUrl(issue)}">${issue.id}</a> ${issue.summary!}</p>
<#include "events.ftl">
</div>
</#list>
<#include "footer.ftl">
</body>
</html>
