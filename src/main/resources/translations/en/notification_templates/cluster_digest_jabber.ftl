<#ftl attributes={"description":"Jabber message about changes in a cluster of duplicate issues"}><#list changes as change><#assign issue = change.issue><#include "digest_overview_jabber.ftl">
</#list>
<#include "reason_jabber.ftl">
