package co.classplus.app.ui.base

/** An item of a multi-select list: the label it shows and whether it is ticked. */
interface Selectable {
    val label: String
    /**
     * Mutable, so a list can tick and untick the item in place.
     */
    var isSelected: Boolean
}
