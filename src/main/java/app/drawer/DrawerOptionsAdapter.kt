/*
 * Shows the drawer options as tappable rows. The adapter reads the list once from AppStateFlows
 * when it is built, so later emissions change nothing here until a new adapter is made. Each tap
 * hands the row's option to the listener, which may be unset.
 */
package app.drawer

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.drawer.DrawerOptionsModel
import co.classplus.app.data.model.login_signup_otp.OrganizationDetails
import co.jarvis.seth.databinding.ItemDrawerOptionBinding
import r7.AppStateFlows

/** The drawer menu: the drawer options the server last sent (r7.AppStateFlows). */
class DrawerOptionsAdapter(context: Context, orgDetails: OrganizationDetails?) :
    RecyclerView.Adapter<DrawerOptionsAdapter.OptionViewHolder>() {

    interface OptionClickListener {
        fun onItemClick(model: DrawerOptionsModel?)
    }

    private val inflater = LayoutInflater.from(context)
    /**
     * This is a snapshot taken at construction, and a null value gives no rows.
     */
    private val options = AppStateFlows.drawerFlow().value.orEmpty()
    /**
     * Until the listener is set, taps are ignored.
     */
    private var listener: OptionClickListener? = null

    fun setOnItemClickListener(listener: OptionClickListener) {
        this.listener = listener
    }

    /**
     * Inflates with the constructor's context, not the parent's.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OptionViewHolder(ItemDrawerOptionBinding.inflate(inflater, parent, false))

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val option = options[position]
        holder.binding.optionName.text = option.displayName
        holder.binding.root.setOnClickListener { listener?.onItemClick(option) }
    }

    override fun getItemCount() = options.size

    class OptionViewHolder(val binding: ItemDrawerOptionBinding) : RecyclerView.ViewHolder(binding.root)
}
