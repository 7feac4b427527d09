/*
 * Shows permission items in a RecyclerView, one inflated row per item with a title, an explanation
 * and a checkbox. Assigning the list replaces the data and redraws the rows. Tapping a row flips
 * the checked flag on the PermissionItem object itself, so whoever holds those objects can read
 * the user's choices from them.
 */
package com.bravebex.onboarding.adapters

import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bravebex.onboarding.R
import com.bravebex.onboarding.models.PermissionItem

class PermissionsAdapter: RecyclerView.Adapter<PermissionsAdapter.BaseViewHolder>() {
    /**
     * The setter calls notifyDataSetChanged so every visible row rebinds; an empty list shows no
     * rows.
     */
    var permissions: List<PermissionItem> = emptyList()
        set(permissionItems) {
            field = permissionItems
            notifyDataSetChanged()
        }

    class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount() = permissions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_permission, parent, false)
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val permission = permissions[position]
        with(holder.itemView) {
            (findViewById<TextView>(R.id.titlePermission)!!).text = permission.title
            (findViewById<TextView>(R.id.descriptionPermission)!!).text = permission.causeExplanation
            findViewById<AppCompatCheckBox>(R.id.checkBox)!!.apply {
                isChecked = permission.checked
                // A non-clickable checkbox lets taps reach the row listener instead of toggling
                // the box on its own.
                isClickable = false
            }

            // The whole row toggles the permission; the checkbox only mirrors the state.
            setOnClickListener {
                // The listener captures the item bound at this position; rebinding sets a new
                // listener, so a recycled row toggles its new item.
                permission.checked = !permission.checked
                findViewById<AppCompatCheckBox>(R.id.checkBox)!!.isChecked = permission.checked
            }
        }
    }
}
