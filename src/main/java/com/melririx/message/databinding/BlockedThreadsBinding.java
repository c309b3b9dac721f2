/*
 * Wires the blocked list's search, close, delete and mark-as-read buttons to the screen, not to
 * the view model.
 */
package com.melririx.message.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import com.melririx.message.view.blockedThreads.BlockedThreadsView;
import com.melririx.message.view.blockedThreads.BlockedThreadsViewModel;

public class BlockedThreadsBinding extends ThreadListBinding<BlockedThreadsView, BlockedThreadsViewModel> {
    public BlockedThreadsBinding(DataBindingComponent component, View root) {
        super(component, root);
        // Each listener reads view when clicked, so a click before setView throws.
        ivSearch.setOnClickListener(v -> view.openSearch());
        ivClose.setOnClickListener(v -> view.exitSearchMode());
        ivDelete.setOnClickListener(v -> view.deleteSelected());
        ivMarkasread.setOnClickListener(v -> view.markAsRead());
    }
}
