/*
 * Renders one folder row in a RecyclerView and routes its clicks to the optional
 * FolderAdapter.FolderActionListener. bind fills the tag count, the creator line and the name,
 * styling the first match of the search query, and wires the row and its more button. The more
 * button opens showOptionsMenu, whose edit and delete items call back to the same listener with
 * the folder bound at that moment.
 */
package folder.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.PopupMenu

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.classplus.app.data.model.freeresources.FolderModel
import co.jarvis.seth.R

import app.enums.CountFormatter

import co.jarvis.seth.databinding.FolderItemBinding

import utils.toVisibleOrGone

class FolderViewHolder(
    val binding: FolderItemBinding,
    val listener: FolderAdapter.FolderActionListener?
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(folderModel: FolderModel, query: String?, showMoreButton: Boolean) {
        // The listener is nullable, so the divider's visibility comes from a possibly null result
        // when no listener was given.
        binding.viewDivider.visibility = toVisibleOrGone(listener?.isOptionsVisible())
        val count = CountFormatter.format(folderModel.tags)
        binding.tagsText.text = count
        binding.createdByText.text = binding.root.context.getString(
            R.string.by_person,
            folderModel.createdByName
        )
        if (query != null) {
            // Both sides are lowercased first, so the search ignores case and only the first match
            // is used. Example: name "Physics Notes" and query "notes" give startIndex 8 and
            // endIndex 13.
            val startIndex = folderModel.name.lowercase().indexOf(
                query.lowercase(),
                0,
                ignoreCase = false
            )
            // This is computed before the -1 check and is only used when a match was found.
            val endIndex = query.length + startIndex
            if (startIndex != -1) {
                val spannable: Spannable = SpannableString(folderModel.name)
                // The span makes the match bold in colorPrimary, and -1 leaves the text size as it
                // is. The single empty state set makes that colour apply in every view state.
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unstyled.
                spannable.setSpan(
                    TextAppearanceSpan(
                        null,
                        Typeface.BOLD,
                        -1,
                        ColorStateList(
                            arrayOf(intArrayOf()),
                            intArrayOf(
                                ContextCompat.getColor(
                                    binding.root.context,
                                    R.color.colorPrimary
                                )
                            )
                        ),
                        null
                    ),
                    startIndex,
                    endIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                binding.nameText.text = spannable
            } else {
                binding.nameText.text = folderModel.name
            }
        } else {
            binding.nameText.text = folderModel.name
        }
        // Set visibility of more button
        binding.moreButton.visibility = toVisibleOrGone(showMoreButton)
        // The listener is set even when the button is hidden, so showMoreButton is checked again
        // at click time.
        binding.moreButton.setOnClickListener(View.OnClickListener {
            if (showMoreButton) showOptionsMenu(
                binding.root.context,
                folderModel,
                binding.moreButton
            )
        })
        // Set click listener for item click
        itemView.setOnClickListener(View.OnClickListener { listener?.onItemClick(folderModel) })
    }

    /**
     * Inflates the shared two-option menu and retitles its items as edit and delete, so the item
     * ids, not the titles, decide which callback runs.
     */
    fun showOptionsMenu(context: Context, folderModel: FolderModel, anchorView: View) {
        val popupMenu = PopupMenu(context, anchorView)
        popupMenu.menuInflater.inflate(R.menu.menu_two_options, popupMenu.menu)
        popupMenu.menu.findItem(R.id.option_1).setTitle(R.string.edit)
        popupMenu.menu.findItem(R.id.option_2).setTitle(R.string.delete)
        popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.option_1 -> listener?.onEditClick(folderModel)
                R.id.option_2 -> listener?.onDeleteClick(folderModel)
            }
            // Returning true marks every click as handled, including ids that match neither
            // option.
            true
        })
        popupMenu.show()
    }
}
