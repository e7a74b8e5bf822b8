/*
 * Shows a list of Subject rows in a RecyclerView and hands the tapped Subject to the callback
 * given to the constructor. ListAdapter holds the current list: onCreateViewHolder inflates
 * item_subject, onBindViewHolder fetches the item at a position, and bind fills the three text
 * views and sets the click listener. SubjectDiffCallback matches rows across submitted lists by id
 * and compares them by equality, so only rows that changed are rebound.
 */
package com.valvirex.homeschool.student.ui.dashboard

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.valvirex.homeschool.student.R
import com.valvirex.homeschool.student.data.model.Subject

/**
 * SubjectsAdapter - Lists subjects using DiffUtil and forwards item clicks
 */
class SubjectsAdapter(
    private val onItemClick: (Subject) -> Unit
) : ListAdapter<Subject, SubjectsAdapter.SubjectViewHolder>(SubjectDiffCallback()) {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_subject, parent, false)
        return SubjectViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: SubjectViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
    
    /**
     * Inner so that bind can reach the adapter's onItemClick. The three views are looked up once
     * per holder and reused each time the holder is recycled.
     */
    inner class SubjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameTextView: TextView = itemView.findViewById(R.id.subjectNameTextView)
        private val codeTextView: TextView = itemView.findViewById(R.id.subjectCodeTextView)
        private val gradeTextView: TextView = itemView.findViewById(R.id.subjectGradeTextView)
        
        fun bind(subject: Subject) {
            nameTextView.text = subject.name
            codeTextView.text = subject.code
            // A grade of 5 is shown as "Grade 5".
            gradeTextView.text = "Grade ${subject.grade}"
            
            // Debug: Log PDF URL status
            Log.d("SubjectsAdapter", "Binding subject: ${subject.name}, PDF URL: ${subject.pdfUrl}")
            
            // The listener is replaced on every bind, so a recycled row reports the subject it now
            // shows rather than the one bound before.
            itemView.setOnClickListener {
                onItemClick(subject)
            }
        }
    }
    
    class SubjectDiffCallback : DiffUtil.ItemCallback<Subject>() {
        override fun areItemsTheSame(oldItem: Subject, newItem: Subject): Boolean {
            // A matching id means the same row, which can then be moved or updated instead of
            // removed and re-added.
            return oldItem.id == newItem.id
        }
        
        override fun areContentsTheSame(oldItem: Subject, newItem: Subject): Boolean {
            // Uses Subject's equals to decide whether a row with the same id must be rebound.
            return oldItem == newItem
        }
    }
}
