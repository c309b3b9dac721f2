/*
 * Finds the media picker's list and sends camera clicks to its screen.
 */
package com.melririx.message.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import com.melririx.message.R;
import com.melririx.message.view.thread.mediaPicker.MediaPickerView;
import com.melririx.message.view.thread.mediaPicker.MediaPickerViewModel;

public class MediaPickerBinding extends BaseBinding<MediaPickerView, MediaPickerViewModel> {
    public final RecyclerView rvMedia;

    public MediaPickerBinding(DataBindingComponent component, View root) {
        super(component, root);
        rvMedia = root.findViewById(R.id.rv_media);
        // The camera button keeps no field. Its listener reads view when clicked, so setView must
        // come first.
        root.findViewById(R.id.iv_camera).setOnClickListener(v -> view.dispatchCameraIntent());
    }
}
