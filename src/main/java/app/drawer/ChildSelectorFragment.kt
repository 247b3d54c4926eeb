/*
 * Shows a bottom sheet with one tappable row per child passed in its arguments, plus an add-child
 * button. Taps go to two lambdas stored by setCallbacks. They aren't saved with the fragment, so
 * until they are set again, taps do nothing.
 */
package app.drawer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.classplus.app.data.model.base.StudentBaseModel
import co.jarvis.seth.databinding.FragmentChildSelectorBinding
import co.jarvis.seth.databinding.ItemChildBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A parent's children ("param_list") to pick from, and the way to add another. */
class ChildSelectorFragment : BottomSheetDialogFragment() {

    private var onChildSelected: ((StudentBaseModel) -> Unit)? = null
    private var onAddChild: (() -> Unit)? = null

    fun setCallbacks(onChildSelected: (StudentBaseModel) -> Unit, onAddChild: () -> Unit) {
        this.onChildSelected = onChildSelected
        this.onAddChild = onAddChild
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentChildSelectorBinding.inflate(inflater, container, false)
        // requireArguments throws when the fragment has no arguments. A missing list shows only
        // the add button.
        requireArguments().getParcelableArrayList<StudentBaseModel>("param_list").orEmpty().forEach { child ->
            val item = ItemChildBinding.inflate(inflater, binding.childrenList, true)
            item.childName.text = child.name
            item.root.setOnClickListener { onChildSelected?.invoke(child) }
        }
        binding.addChild.setOnClickListener { onAddChild?.invoke() }
        return binding.root
    }

    companion object {
        /**
         * The tag is the class's simple name.
         */
        fun tag(): String = ChildSelectorFragment::class.java.simpleName
    }
}
