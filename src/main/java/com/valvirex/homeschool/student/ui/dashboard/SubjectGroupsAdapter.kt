/*
 * Shows subject groups as list rows. ListAdapter compares each submitted list using
 * GroupDiffCallback, which treats rows with the same id as the same group and rebinds them only
 * when data class equality finds a changed field. Each holder looks up its three text views once.
 * bind fills them and routes a tap to the onItemClick callback given by the owning screen.
 */
package com.valvirex.homeschool.student.ui.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.valvirex.homeschool.student.R
import com.valvirex.homeschool.student.data.model.SubjectGroup

/**
 * SubjectGroupsAdapter - Lists subject groups using DiffUtil and forwards item clicks
 */
class SubjectGroupsAdapter(
    private val onItemClick: (SubjectGroup) -> Unit
) : ListAdapter<SubjectGroup, SubjectGroupsAdapter.GroupViewHolder>(GroupDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_subject_group, parent, false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameTextView: TextView = itemView.findViewById(R.id.groupNameTextView)
        private val descriptionTextView: TextView = itemView.findViewById(R.id.groupDescriptionTextView)
        private val languageTextView: TextView = itemView.findViewById(R.id.groupLanguageTextView)

        fun bind(group: SubjectGroup) {
            nameTextView.text = group.name
            // description and language are nullable; a null value leaves that TextView empty.
            descriptionTextView.text = group.description
            languageTextView.text = group.language
            // The listener is set again on each bind, so a recycled row reports its current group.
            itemView.setOnClickListener {
                onItemClick(group)
            }
        }
    }

    class GroupDiffCallback : DiffUtil.ItemCallback<SubjectGroup>() {
        override fun areItemsTheSame(oldItem: SubjectGroup, newItem: SubjectGroup): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: SubjectGroup, newItem: SubjectGroup): Boolean {
            return oldItem == newItem
        }
    }
}
