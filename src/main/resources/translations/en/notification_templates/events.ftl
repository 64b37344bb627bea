<#if change??>
<#list change.events as event>
<div class="event">
<#switch event.category>
<#case "CREATED"><#include "event_new_issue.ftl"><#break>
<#case "COMMENT"><#include "event_comment.ftl"><#break>
<#case "ATTACHMENTS"><#include "event_attachments.ftl"><#break>
<#case "LINKS"><#include "event_links.ftl"><#break>
<#case "TAGS"><#case "STAR"><#include "event_tags.ftl"><#break>
<#case "VOTERS"><#include "event_voters.ftl"><#break>
<#case "SUMMARY"><#case "DESCRIPTION"><#case "TEXT_CUSTOM_FIELD"><#include "event_text_change.ftl"><#break>
<#default><#include "event_default_change.ftl">
</#switch>
</div>
</#list>
</#if>
