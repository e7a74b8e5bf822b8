/*
 * Shows exam rosters as list rows. ListAdapter compares each list given to submitList using
 * ExamDiffCallback. Each row view is inflated once from item_exam, and its holder looks up the
 * four text views a single time. bind then fills those views from a roster and sends a tap on the
 * row to the onItemClick callback that the owning screen passed in.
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
import com.valvirex.homeschool.student.data.model.ExamRoster

/**
 * ExamsAdapter - Lists exam rosters using DiffUtil and forwards item clicks
 */
class ExamsAdapter(
    private val onItemClick: (ExamRoster) -> Unit
) : ListAdapter<ExamRoster, ExamsAdapter.ExamViewHolder>(ExamDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_exam, parent, false)
        return ExamViewHolder(view)
    }

    override fun onBindViewHolder(holder: ExamViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ExamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.examTitleTextView)
        private val subjectTextView: TextView = itemView.findViewById(R.id.examSubjectTextView)
        private val dateTextView: TextView = itemView.findViewById(R.id.examDateTextView)
        private val durationTextView: TextView = itemView.findViewById(R.id.examDurationTextView)

        /**
         * The click listener is set again on every bind, so a recycled row always reports the
         * roster it now shows.
         */
        fun bind(roster: ExamRoster) {
            titleTextView.text = roster.title
            subjectTextView.text = roster.subject.name
            dateTextView.text = "Starts: ${roster.startDate}"
            // The duration is shown with a minutes suffix, e.g. 40 becomes "40 min".
            durationTextView.text = "${roster.duration} min"
            itemView.setOnClickListener {
                onItemClick(roster)
            }
        }
    }

    class ExamDiffCallback : DiffUtil.ItemCallback<ExamRoster>() {
        /**
         * Rows are matched by id. Once matched, data class equality over all fields decides
         * whether the row is bound again.
         */
        override fun areItemsTheSame(oldItem: ExamRoster, newItem: ExamRoster): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ExamRoster, newItem: ExamRoster): Boolean {
            return oldItem == newItem
        }
    }
}
