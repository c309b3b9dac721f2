/*
 * Looks up, once at construction, the title, search field, search, close, delete and mark-as-read
 * icons, thread list and ad container that both list layouts contain.
 */
package com.melririx.message.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import com.melririx.message.R;

/** The views that the conversation list and the blocked list share. */
public abstract class ThreadListBinding<V, M> extends BaseBinding<V, M> {
    public final TextView tvTitle;
    public final EditText etSearch;
    public final ImageView ivSearch;
    public final ImageView ivClose;
    public final ImageView ivDelete;
    public final ImageView ivMarkasread;
    public final RecyclerView rvThreads;
    public final FrameLayout adContainer;

    /**
     * Runs before the subclass constructor body, so subclasses can attach listeners to these
     * fields right after super. A layout lacking one of the ids leaves that field null, and
     * attaching a listener to it throws.
     */
    protected ThreadListBinding(DataBindingComponent component, View root) {
        super(component, root);
        tvTitle = root.findViewById(R.id.tv_title);
        etSearch = root.findViewById(R.id.et_search);
        ivSearch = root.findViewById(R.id.iv_search);
        ivClose = root.findViewById(R.id.iv_close);
        ivDelete = root.findViewById(R.id.iv_delete);
        ivMarkasread = root.findViewById(R.id.iv_markasread);
        rvThreads = root.findViewById(R.id.rv_threads);
        adContainer = root.findViewById(R.id.ad_container);
    }
}
