/*
 * A RecyclerView adapter for a list of tabs, each row showing a label and an on/off switch, with
 * rows reordered by dragging through the ItemTouchAdapter callbacks. The tab list passed in is
 * changed in place: drags move its entries, and switch toggles write each tab's isActive back as 1
 * or 0. updateIndicator shows a drag icon and an indicator on the row being dragged and hides them
 * when the drag goes idle.
 */
package app.soldanix

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.itemtouch.ItemTouchAdapter
import co.classplus.app.data.model.batch.settings.SoldaNixOrderSettings.SoldaNixBaseModel.SoldaNixModel
import co.jarvis.seth.R

class SoldaNixAdapter(
   private val context: Context,
   soldaNix: ArrayList<SoldaNixModel>
) :
   RecyclerView.Adapter<SoldaNixAdapter.BatchTabViewHolder>(),
   ItemTouchAdapter {

   var soldaNix: ArrayList<SoldaNixModel> = soldaNix
      private set
   /**
    * Last non-null holder passed to updateIndicator, kept so that an idle call arriving with a
    * null holder still hides the icons on the row that was dragged.
    */
   private var holder: RecyclerView.ViewHolder? = null

   var batchType: String = "OFFLINE"

   override fun getItemCount(): Int {
      return soldaNix.size
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchTabViewHolder {
      val view = LayoutInflater.from(context).inflate(R.layout.item_batch_tabs, parent, false)
      return BatchTabViewHolder(view)
   }

   override fun updateIndicator(holder: RecyclerView.ViewHolder?, actionState: Int) {
      holder?.let {
         this.holder = it
      }
      this.holder!!.itemView.apply {
         if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            findViewById<View>(R.id.v_batch_tabs_indicator).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_batch_tabs_icon).visibility = View.GONE
         } else {
            findViewById<ImageView>(R.id.iv_batch_tabs_icon).setImageResource(R.drawable.ic_hamburger_menu)
            findViewById<View>(R.id.v_batch_tabs_indicator).visibility = View.VISIBLE
            findViewById<View>(R.id.iv_batch_tabs_icon).visibility = View.VISIBLE
         }
      }
   }

   override fun onItemMove(
      from: RecyclerView.ViewHolder,
      to: RecyclerView.ViewHolder
   ): Boolean {
      // The entry is read before it is removed, and then inserted at the target index; moving 0 to
      // 2 in [A,B,C] gives [B,C] and then [B,C,A]. Returning true accepts every move.
      val data = soldaNix[from.adapterPosition]
      if (from != to) {
         soldaNix.removeAt(from.adapterPosition)
         soldaNix.add(to.adapterPosition, data)
         notifyItemMoved(from.adapterPosition, to.adapterPosition)
      }
      return true
   }

   override fun onBindViewHolder(holder: BatchTabViewHolder, position: Int) {
      val batchTab = soldaNix[position]
      // The switch shows the tab before any listener hears it, so binding changes no tab.
      holder.switchView.setOnCheckedChangeListener(null)
      // A null isActive counts as on, and any value other than 0 counts as on, so isActive 2 shows
      // checked.
      holder.switchView.isChecked =
         (batchTab.isActive == null || batchTab.isActive != 0)

      // A tab with id Int.MAX_VALUE is shown dimmed and cannot be toggled
      if (batchTab.id != null && batchTab.id == Int.MAX_VALUE) {
         // This branch leaves iconView as it was, while the enabled branch below hides it.
         holder.parentLayout.isEnabled = false
         holder.parentLayout.alpha = 0.5f
         holder.switchView.visibility = View.GONE
      } else {
         holder.parentLayout.isEnabled = true
         holder.parentLayout.alpha = 1F
         holder.switchView.visibility = View.VISIBLE
         holder.iconView.visibility = View.GONE
         // holder.adapterPosition is read when the switch is toggled, not when the row is bound,
         // so after a drag the toggle updates the tab now in that row.
         holder.switchView.setOnCheckedChangeListener { buttonView, isChecked ->
            updateActiveState(holder.adapterPosition, buttonView, isChecked)
         }
      }

      holder.labelView.isAllCaps = true
      holder.labelView.text = batchTab.label
   }

   private fun updateActiveState(position: Int, buttonView: CompoundButton, isChecked: Boolean) {
      // Writes the same 1/0 encoding that onBindViewHolder reads back, so a rebound row shows the
      // toggled state.
      if (isChecked) soldaNix[position].isActive = 1
      else soldaNix[position].isActive = 0
   }

   /**
    * Looks up each row's views once per holder; the elevated background is set in init, so rows
    * have it before any binding.
    */
   inner class BatchTabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

      val parentLayout: LinearLayout = itemView.findViewById(R.id.ll_batch_tabs_parent)
      val labelView: TextView = itemView.findViewById(R.id.tv_batch_tabs_label)
      val indicatorView: View = itemView.findViewById(R.id.v_batch_tabs_indicator)
      val iconView: ImageView = itemView.findViewById(R.id.iv_batch_tabs_icon)
      val switchView: Switch = itemView.findViewById(R.id.switch_batch_tab)

      init {
         parentLayout.setBackgroundResource(R.drawable.shape_rectangle_elevated)
      }
   }
}
