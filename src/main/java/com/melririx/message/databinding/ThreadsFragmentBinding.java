/*
 * Adds the conversation list's new-conversation button and overflow icon to the shared list views,
 * and wires every click.
 */
package com.melririx.message.databinding;

import android.view.View;
import android.widget.ImageView;
import androidx.databinding.DataBindingComponent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melririx.message.R;
import com.melririx.message.view.threads.ThreadsView;
import com.melririx.message.view.threads.ThreadsViewModel;

public class ThreadsFragmentBinding extends ThreadListBinding<ThreadsView, ThreadsViewModel> {
    public final FloatingActionButton fab;
    public final ImageView ivMore;

    public ThreadsFragmentBinding(DataBindingComponent component, View root) {
        super(component, root);
        fab = root.findViewById(R.id.fab);
        ivMore = root.findViewById(R.id.iv_more);
        // New conversation, search, close and overflow clicks go to the screen.
        fab.setOnClickListener(v -> view.openNewThread());
        ivSearch.setOnClickListener(v -> view.showSearch());
        ivClose.setOnClickListener(v -> view.hideSearch());
        // The clicked icon is passed on as the view the menu is shown for.
        ivMore.setOnClickListener(v -> view.showOverflowMenu(v));
        // Delete and mark-as-read go straight to the view model, unlike on the blocked list, where
        // the screen handles them.
        ivDelete.setOnClickListener(v -> vm.deleteSelected());
        ivMarkasread.setOnClickListener(v -> vm.markAsRead());
    }
}
