/*
 * Lists the phone's images for attaching. The view model queries MediaStore through DBHelper.run,
 * then builds a MediaPickerAdapter and gives it to the view. A tap on a cell goes back to the view
 * as onItemSelected.
 */
package com.melririx.message.view.thread.mediaPicker

import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melririx.message.model.MediaItem
import com.melririx.message.utils.DBHelper
import com.melririx.message.view.base.BaseView
import com.melririx.message.view.base.BaseViewModel

interface MediaPickerView : BaseView {
    fun setupGrid(adapter: MediaPickerAdapter)
    fun onItemSelected(item: MediaItem)
    fun dispatchCameraIntent()
}

class MediaPickerViewModel(private val dbHelper: DBHelper) : BaseViewModel<MediaPickerView>() {

    /** Shows the phone's pictures, newest first. */
    fun onViewCreated() = dbHelper.run(this, {
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA), null, null,
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { c -> generateSequence { if (c.moveToNext()) MediaItem(c.getString(0)) else null }.toList() } ?: emptyList()
    }) { items -> view?.let { view -> view.setupGrid(MediaPickerAdapter(items) { view.onItemSelected(it) }) } }
}

class MediaPickerAdapter(val items: List<MediaItem>, private val onPick: (MediaItem) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
        // Each cell is as tall as half the screen width, e.g. 540 px on a 1080 px wide screen, and
        // the picture is cropped to fill it.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.resources.displayMetrics.widthPixels / 2)
        scaleType = ImageView.ScaleType.CENTER_CROP
    }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val image = holder.itemView as ImageView
        Glide.with(image).load(items[position].path).into(image)
        // The click reads items at the bound position, so the item picked is the one the cell
        // shows.
        image.setOnClickListener { onPick(items[position]) }
    }
}
