/*
 * Adds a persisted, nullable email Message-ID string property to issues.
 */
@file:JvmName("MessageIdUtilsKt")

package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.xdStringProp

var XdIssue.emailMessageId: String? by xdStringProp()
