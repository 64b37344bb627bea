<#ftl attributes={"description":"Jabber message: Issue voted"}>${issue.id} ${issue.summary!}: <@l10n>votes</@l10n> ${votes!0}
<#include "reason_jabber.ftl">
