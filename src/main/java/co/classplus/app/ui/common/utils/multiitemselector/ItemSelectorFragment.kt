/*
 * Shows selectable items as a multiple-choice list above a button, with all views built in code.
 * setItems copies the items in, but nothing appears until refreshItems runs against a live list
 * view, so the owner waits for the view-ready callback. Each tap writes the checked state straight
 * into the shared items, so getItems returns the current choices. The button only fires the submit
 * callback.
 */
package co.classplus.app.ui.common.utils.multiitemselector

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.Fragment
import co.classplus.app.ui.base.Selectable

/**
 * A multi-select list of items (each ticked by a tap) with a submit button. Its owner hands the
 * items in once the view is ready ([setViewReadyListener]) and reads the ticks back from [getItems].
 */
class ItemSelectorFragment : Fragment() {

    fun interface Listener {
        fun invoke()
    }

    private var items = ArrayList<Selectable>()
    private var submitListener: Listener? = null
    private var viewReadyListener: Listener? = null
    private var list: ListView? = null

    fun setSubmitListener(listener: Listener) {
        submitListener = listener
    }

    fun setViewReadyListener(listener: Listener) {
        viewReadyListener = listener
        // A listener registered after the view exists fires at once, so an owner that registers
        // late is not left waiting for onViewCreated.
        if (list != null) listener.invoke()
    }

    fun setItems(items: ArrayList<out Selectable>) {
        // The list itself is copied, so later changes to the caller's list are not seen, but the
        // Selectable objects are shared and get their isSelected written.
        this.items = ArrayList(items)
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getItems(): ArrayList<Selectable> = items

    fun refreshItems() {
        // Before onViewCreated or after onDestroyView there is no list view, and the call does
        // nothing.
        val list = list ?: return
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_multiple_choice, items.map { it.label })
        // Check marks are set from each item's isSelected, so the rows match the items' state.
        items.forEachIndexed { i, item -> list.setItemChecked(i, item.isSelected) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = ListView(context).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            // Each tap copies the row's new checked state into the item at the same index, so rows
            // and items must stay in the same order.
            setOnItemClickListener { _, _, position, _ -> items[position].isSelected = isItemChecked(position) }
        }
        val button = Button(context).apply {
            // requireArguments throws if the fragment was not made through newInstance, the only
            // place the button text is set.
            text = requireArguments().getString(PARAM_BUTTON_TEXT)
            setOnClickListener { submitListener?.invoke() }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // A height of 0 with weight 1 lets the list take all the room the button leaves.
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The list is found as child 0 of the layout built in onCreateView, so that child order
        // must hold.
        list = (view as ViewGroup).getChildAt(0) as ListView
        viewReadyListener?.invoke()
    }

    override fun onDestroyView() {
        // Clearing the reference stops refreshItems from touching a destroyed view.
        list = null
        super.onDestroyView()
    }

    companion object {
        @JvmField
        val TAG: String = ItemSelectorFragment::class.java.simpleName
        private const val PARAM_BUTTON_TEXT = "PARAM_BUTTON_TEXT"

        @JvmStatic
        fun newInstance(items: ArrayList<out Selectable>, buttonText: String, isMultiSelect: Boolean) = ItemSelectorFragment().apply {
            setItems(items)
            arguments = Bundle().apply {
                putString(PARAM_BUTTON_TEXT, buttonText)
            }
        }
    }
}
