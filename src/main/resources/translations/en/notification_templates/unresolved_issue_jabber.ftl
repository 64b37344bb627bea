<#ftl attributes={"description":"Jabber message: Unresolved issue assigned to you"}>${issue.id} ${issue.summary!} (<@l10n>assigned to you</@l10n>)
<#include "reason_jabber.ftl">
