/*
 * RecyclerView adapter for the verification groups with a single choice. The selected id lives in
 * an AtomicReference shared with the presenter, so both read the same choice. Binding checks the
 * radio of the row whose id matches it. A tap stores the row's id, calls onSelect and rebinds
 * every row so the previous radio clears.
 */
package com.elberex.authorization.screens.verification.info.group

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.R
import java.util.concurrent.atomic.AtomicReference

/** Group rows with one choice, kept in [selectedId]; a tap selects the row and calls [onSelect]. */
class SelectVerificationGroupAdapter(
    private val selectedId: AtomicReference<Int?>,
    private val onSelect: (VerificationGroup) -> Unit
) : RecyclerView.Adapter<SelectVerificationGroupAdapter.Holder>() {

    /**
     * Replacing the list rebinds everything; the stored selection stays even if its row is gone.
     */
    var items: List<VerificationGroup> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_verification_group, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val group = items[position]
        // A null name is the root group and is shown with the whole-group string.
        holder.name.text = group.name ?: holder.itemView.context.getString(R.string.verification_group_whole)
        holder.radio.isChecked = group.id == selectedId.get()
        // Each bind sets a new listener that captures this row's group, so recycled views act for
        // their current row.
        holder.itemView.setOnClickListener {
            selectedId.set(group.id)
            onSelect(group)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = items.size

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.verification_group_name)
        val radio: RadioButton = view.findViewById(R.id.verification_group_radio)
    }
}
