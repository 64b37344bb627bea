<#ftl attributes={"description":"Jabber message about changes of an issue"}><#include "digest_overview_jabber.ftl">
<#include "reason_jabber.ftl">
