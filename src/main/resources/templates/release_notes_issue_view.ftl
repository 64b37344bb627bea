<#-- One issue in release notes: its id, summary and, when it has one, its description. -->
<li class="release-note"><#if issue??><b>${issue.id}</b> ${issue.summary!}<#if issue.description?has_content>
<div class="description"><@wiki>${issue.description}</@wiki></div></#if></#if></li>
