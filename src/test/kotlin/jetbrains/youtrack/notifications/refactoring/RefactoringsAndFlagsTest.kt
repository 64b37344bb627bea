package jetbrains.youtrack.notifications.refactoring

import jetbrains.charisma.refactoring.RefactoringList
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.persistent.getRealEventsDirect
import jetbrains.youtrack.notifications.durability.NotificationDurabilityFeatureFlag
import jetbrains.youtrack.notifications.durability.OpsWorld
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.lastOrNull
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RefactoringsAndFlagsTest {
    /**
     * System properties read by the host at start; each is set only around an OpsWorld start.
     */
    private val persistentKey = "jetbrains.youtrack.enablePersistentNotifications"
    private val granularFlagKey = "jetbrains.youtrack.feature.disableGranularNotifications"

    /**
     * Sets the property for the block and clears it afterwards even on failure, so later starts
     * see no value.
     */
    private fun <T> withProperty(key: String, value: String, block: () -> T): T {
        System.setProperty(key, value)
        try {
            return block()
        } finally {
            System.clearProperty(key)
        }
    }

    @Test
    fun `the refactorings are applied at start in list order`() {
        // Starting with persistent notifications off shows that the refactorings leave that
        // setting off while turning REST notifications on.
        withProperty(persistentKey, "false") {
            OpsWorld().use { world ->
                assertEquals(listOf(RefactoringCleanupLinksInDurability::class, RefactoringTurnOnPersistentNotifications::class,
                    RefactoringTurnOnNotificationRest::class, RefactoringDisableGranularScheme::class),
                    world.context.getBean(RefactoringList::class.java).refactorings.map { it::class })
                world.tx {
                    assertFalse(xdNotificationsConfig.enablePersistentNotifications)
                    assertTrue(xdNotificationsConfig.enableRestNotifications)
                    xdNotificationsConfig.enablePersistentNotifications = true
                }
            }
        }
    }

    @Test
    fun `the granular scheme flag decides the scheme at start`() {
        // Turns the deprecated scheme on in the store, then starts a world and reads the value
        // that start left behind.
        fun startWithGranularScheme(): Boolean {
            DnqUtils.getTransientStore().transactional { XdNotificationManagement.get().useDeprecatedNotificationScheme = true }
            return OpsWorld().use { world -> world.tx { XdNotificationManagement.get().useDeprecatedNotificationScheme } }
        }
        // With the disabling flag set to false the scheme stays on; with no property set, start
        // turns it off.
        assertTrue(withProperty(granularFlagKey, "false") { startWithGranularScheme() })
        assertFalse(startWithGranularScheme())
    }

    @Test
    fun `switching the durability flag off resets the analysis durability and on restarts it`() {
        OpsWorld().use { world ->
            val flag = world.context.getBean(NotificationDurabilityFeatureFlag::class.java)
            val author = world.user("author")
            val watcher = world.user("watcher")
            val issue = world.watchedIssue(author, watcher)
            // The change is left unanalysed so its event can be registered as a merge still in
            // analysis.
            world.change(author, analysed = false) { issue.summary = "Crash on start" }
            world.tx { XdNotificationDurability.get().registerMergeStart(issue.getRealEventsDirect().toList().first()) }

            // Switching off resets the durability: the started merge is dropped and the epoch
            // jumps to the last real event.
            flag.switch(false)
            world.tx {
                val durability = XdNotificationDurability.get()
                assertTrue(durability.startedMergeBegins.isEmpty())
                assertEquals(XdRealEvent.all().lastOrNull()!!.entityId.localId, durability.epochalEventId)
            }
            // This change is made while the flag is off, after the reset, so it is not skipped.
            world.change(author, analysed = false) { issue.summary = "Crash on exit" }
            flag.switch(true)
            // The notification awaited can only come from the second change, because the reset
            // skipped the first, so it shows that analysis restarted.
            world.await("the analysis of the change made while the flag was off") {
                world.tx { XdUserNotification.all().asSequence().any { it.issue == issue && it.recipient == watcher } }
            }
        }
    }
}
