package app.drawer

import co.classplus.app.data.model.drawer.DrawerOptionsModel
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

// What the home screen's drawer does with each app-state flow (r7.AppStateFlows).

/** A changed profile updates the header. */
class ProfileFlowCollector(private val activity: DrawerBaseActivity) : FlowCollector<JsonObject?> {
    override suspend fun emit(value: JsonObject?) {
        // A null profile is skipped, so the header keeps what it last showed.
        if (value != null) {
            activity.refreshUi()
            activity.updateUserHeader()
        }
    }
}

/** New drawer options rebuild the menu. */
class DrawerFlowCollector(private val activity: DrawerBaseActivity) : FlowCollector<List<DrawerOptionsModel>?> {
    override suspend fun emit(value: List<DrawerOptionsModel>?) {
        // Only null is skipped: an empty list still rebuilds the menu, to no options.
        if (value != null) activity.setupDrawerMenu()
    }
}

/** Changed permissions rebuild the menu, whose options depend on them. */
class PermissionFlowCollector(private val activity: DrawerBaseActivity) : FlowCollector<List<String>?> {
    override suspend fun emit(value: List<String>?) {
        // The list itself is unused: any non-null emission rebuilds the whole menu.
        if (value != null) activity.setupDrawerMenu()
    }
}

/** A changed unread count rebuilds the menu. */
class UnreadFlowCollector(private val activity: DrawerBaseActivity) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // The count is unused here; a zero count rebuilds the menu like any other value.
        if (value != null) activity.setupDrawerMenu()
    }
}
