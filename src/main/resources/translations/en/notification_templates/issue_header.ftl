<#if init_notification!false><#include "issue_full_header.ftl"><#else><#include "issue_short_header.ftl"></#if>
