/*
 * Holds only a name and is typed "default". The serializer uses it for values that have no entity
 * behind them.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.Value

data class ValueJSON (val name: String) : Value {
    override val type: String
        get() {
            return "default"
        }
}
