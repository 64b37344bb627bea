<hr/>
<div class="footer">
<#include "reason_email.ftl">
<p><a href="${Utils.getSettingUrl(to)}"><@l10n>Manage your notification settings</@l10n></a></p>
</div>
