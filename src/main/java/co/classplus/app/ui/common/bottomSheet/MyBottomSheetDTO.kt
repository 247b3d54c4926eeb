package co.classplus.app.ui.common.bottomSheet

/** An entry of a sheet's list: its name, an optional picture and its id. */
class MyBottomSheetDTO(val name: String, val imageUrl: String? = null, val id: Int)
