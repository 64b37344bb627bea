<#if comment??>
<div class="comment"><p><b>${comment.author.visibleName!}</b><#if comment_updated!false> (<@l10n>edited</@l10n>)</#if>:</p>
<div><@wiki>${comment.text!}</@wiki></div>
</div>
</#if>
