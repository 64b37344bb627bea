<#ftl attributes={"description":"Jabber message: Issue created"}>${issue.id} ${issue.summary!} (<@l10n>created</@l10n>)
<#include "reason_jabber.ftl">
