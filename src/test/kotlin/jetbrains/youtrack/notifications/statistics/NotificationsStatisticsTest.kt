/*
 * Collects the statistics report before and after creating three users with different profile
 * settings, then checks only the differences. Counting this way means users left by other tests do
 * not change the result.
 */
package jetbrains.youtrack.notifications.statistics

import jetbrains.charisma.statistics.StatisticsCommonParamsReport
import jetbrains.youtrack.notifications.durability.OpsWorld
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.persistent.profile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NotificationsStatisticsTest {
    @Test
    fun `the statistics report counts the settings of active users and the scheme`() {
        OpsWorld(hostStart = false).use { world ->
            val report = world.context.getBean(StatisticsCommonParamsReport::class.java)
            val before = report.collect()
            val plain = world.user("plain")
            val silent = world.user("silent")
            val banned = world.user("banned")
            world.tx {
                plain.profile.plainTextEmails = true
                silent.profile.disableEmailNotifications = true
                banned.banned = true
                banned.profile.plainTextEmails = true
            }
            val after = report.collect()

            // The change of one counter between the two reports; each counter key has the prefix
            // "ytsa-".
            fun added(key: String) = after.getValue("ytsa-$key") as Int - before.getValue("ytsa-$key") as Int
            assertEquals(21, after.size)
            // The banned user adds to no counter. silent counts as neither plain nor HTML, and
            // both active users count for Jabber.
            assertEquals(listOf(1, 1, 1, 0, 2), listOf("UsersWithEnableEmailNotifications", "UsersWithDisableEmailNotifications",
                "UsersWithNotificationsInPlainText", "UsersWithNotificationsInHTML", "UsersWithEnableJabberNotifications").map(::added))
            // The GranularScheme entry reports the deprecated scheme flag exactly as it is stored.
            assertEquals(world.tx { XdNotificationManagement.get().useDeprecatedNotificationScheme }, after["ytsa-GranularScheme"])
        }
    }
}
