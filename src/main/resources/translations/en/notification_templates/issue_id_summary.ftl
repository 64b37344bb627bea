<a href="${Utils.getUrl(issue)}"<#if issue.resolved> style="text-decoration: line-through;"</#if>>${issue.id}</a> ${issue.summary!}
