package r7

import co.classplus.app.data.model.drawer.DrawerOptionsModel
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** App-wide state that screens follow: the signed-in profile, drawer options, permissions, unread count. */
object AppStateFlows {
    /**
     * null means not loaded yet. Collectors get the latest value at once, and setting an equal
     * value emits nothing.
     */
    private val profile = MutableStateFlow<JsonObject?>(null)
    private val drawer = MutableStateFlow<List<DrawerOptionsModel>?>(null)
    private val permission = MutableStateFlow<List<String>?>(null)
    private val unread = MutableStateFlow<Int?>(null)

    fun profileFlow(): StateFlow<JsonObject?> = profile

    fun drawerFlow(): StateFlow<List<DrawerOptionsModel>?> = drawer

    fun permissionFlow(): StateFlow<List<String>?> = permission

    fun unreadFlow(): StateFlow<Int?> = unread

    fun updateProfile(value: JsonObject?) {
        profile.value = value
    }

    fun updateDrawer(value: List<DrawerOptionsModel>?) {
        drawer.value = value
    }

    /** A new process, or a new session, starts with none of it. */
    fun clear() {
        // Every value goes back to null, which collectors read as not loaded.
        profile.value = null
        drawer.value = null
        permission.value = null
        unread.value = null
    }
}
