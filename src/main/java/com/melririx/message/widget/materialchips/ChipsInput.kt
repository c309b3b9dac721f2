/*
 * A vertical view with three parts in order: the row of chips, the text field and the list of
 * suggestions. Typing filters the suggestions through FilterableAdapter's ItemFilter and tells
 * every listener. Tapping a suggestion adds it as a chip, which clears the text and so shows the
 * whole list again. The chips are held both as views and in selectedChipList, and each listener is
 * told the new size after every add or remove.
 */
package com.melririx.message.widget.materialchips

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melririx.message.R
import com.melririx.message.widget.materialchips.model.ChipItem

/**
 * A recipients field: the chips picked so far (a tap removes one), a text field, and the list of the
 * entries that the text matches, led by a manual entry for the typed text when one is set.
 */
class ChipsInput(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface ChipsListener {
        fun onChipAdded(chip: ChipItem?, newSize: Int)
        fun onChipRemoved(chip: ChipItem?, newSize: Int)
        fun onTextChanged(charSequence: CharSequence?)
    }

    private val listeners = mutableListOf<ChipsListener>()
    val selectedChipList = mutableListOf<ChipItem>()
    private val chips = LinearLayout(context)
    val editText = EditText(context).apply { setHint(R.string.to) }
    val filterableListView = FilterableListView(context)

    init {
        orientation = VERTICAL
        addView(chips)
        addView(editText)
        addView(filterableListView)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Nothing is filtered until setFilterableList has given the list an adapter.
                filterableListView.filterableAdapter?.itemFilter?.filter(s)
                listeners.forEach { it.onTextChanged(s) }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setFilterableList(list: List<ChipItem>) {
        // A new adapter shows the whole list until the text changes again, and it starts with no
        // manual entry.
        filterableListView.filterableAdapter = FilterableAdapter(list)
    }

    fun addChipsListener(listener: ChipsListener) {
        listeners += listener
    }

    fun addChip(chip: ChipItem) {
        selectedChipList += chip
        chips.addView(TextView(context).apply {
            text = chip.label
            setPadding(16, 8, 16, 8)
            setOnClickListener { removeChip(chip, this) }
        })
        // Clearing the text fires the watcher, so the suggestions reset to the full list and the
        // listeners see the empty text.
        editText.setText("")
        listeners.forEach { it.onChipAdded(chip, selectedChipList.size) }
    }

    private fun removeChip(chip: ChipItem, view: View) {
        // Removes the first chip in the list that is equal to this one.
        selectedChipList -= chip
        chips.removeView(view)
        listeners.forEach { it.onChipRemoved(chip, selectedChipList.size) }
    }

    class FilterableListView(context: Context) : RecyclerView(context) {
        var filterableAdapter: FilterableAdapter? = null
            set(value) {
                // The RecyclerView's own adapter is switched along with the field, since setting
                // the field alone would show nothing new.
                field = value
                adapter = value
            }

        init {
            layoutManager = LinearLayoutManager(context)
        }
    }

    /**
     * Inner, so a tapped row can call addChip on the enclosing ChipsInput.
     */
    inner class FilterableAdapter(private val list: List<ChipItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val itemFilter: ItemFilter? = ItemFilter()
        /**
         * Starts as the whole list, before any filter runs.
         */
        private var shown = list

        inner class ItemFilter {
            /**
             * Kept so that setting manualEntry can filter again with the last text.
             */
            private var text: CharSequence? = null

            /** The entry offered for the typed text, first in the list unless an entry has its id. */
            var manualEntry: ChipItem? = null
                set(value) {
                    field = value
                    filter(text)
                }

            fun filter(text: CharSequence?) {
                this.text = text
                // Blank text keeps every entry. Label matches ignore case, but info matches are
                // case-sensitive.
                val matches = list.filter { text.isNullOrBlank() || it.label.contains(text, true) || it.info?.contains(text) == true }
                // Example: with text "55" and a manual entry whose id no match shares, the manual
                // entry comes first and the matches follow. If a match has the same id, only the
                // matches show.
                shown = listOfNotNull(manualEntry?.takeIf { entry -> matches.none { it.id == entry.id } }) + matches
                notifyDataSetChanged()
            }
        }

        override fun getItemCount() = shown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = shown[position]
            holder.itemView.findViewById<TextView>(android.R.id.text1)!!.text = item.label
            holder.itemView.findViewById<TextView>(android.R.id.text2)!!.text = item.info
            holder.itemView.setOnClickListener { addChip(item) }
        }
    }
}
