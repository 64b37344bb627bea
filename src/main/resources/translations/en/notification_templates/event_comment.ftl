<div class="comment"><b><@l10n>Comment</@l10n>:</b>
<div><@wiki>${event.newValue!}</@wiki></div>
</div>
