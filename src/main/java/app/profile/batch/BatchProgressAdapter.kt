/*
 * Binds a list of BatchProgressModel rows to RecyclerView holders inflated from the batch item
 * layout, passing each holder the adapter's editable flag and whatever callback is set when it
 * binds.
 */
package app.profile.batch

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import co.jarvis.seth.R

/**
 * Adapter To List Batch Progress Data
 */
class BatchProgressAdapter(val editable: Boolean) : RecyclerView.Adapter<BatchItemViewHolder>() {

    /**
     * Starts empty; updateItems refills this same list instead of replacing it.
     */
    var items: ArrayList<BatchProgressModel> = ArrayList(0)
    /**
     * Read on each bind, so a callback registered later reaches only rows bound after that.
     */
    var callback: Callback? = null

    override fun getItemCount(): Int = items.size

    fun updateItems(items: ArrayList<BatchProgressModel>) {
        // Clearing first means an empty argument empties the list, and notifyDataSetChanged then
        // redraws every row.
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BatchItemViewHolder, position: Int) {
        val data = items[position]
        holder.bind(data, callback)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatchItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.layout_user_profile_batch_item, parent, false)
        return BatchItemViewHolder(view, editable)
    }

    fun registerCallback(callback: Callback) {
        this.callback = callback
    }

    interface Callback {
        fun onResult(finished: Boolean, name: String)
        fun onDetails(batchId: Int, batchName: String, submitted: Int, pending: String)
    }
}
