/*
 * Maps a layout resource id to the binding class that finds that layout's views and wires its
 * clicks. DataBindingUtil reaches it through the merged mapper in package androidx.databinding,
 * which asks each registered mapper until one returns a binding.
 */
package com.melririx.message;

import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.melririx.message.databinding.*;

/** What the data binding compiler would generate: each layout's binding. */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Compares the id against each known layout in turn, and the first match builds its binding
     * over the inflated root. Any other id yields null, so the merged mapper moves on to its other
     * mappers.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_main) return new MainBinding(component, view);
        if (layoutId == R.layout.start_fragment) return new StartFragmentBinding(component, view);
        if (layoutId == R.layout.setup_fragment) return new SetupFragmentBinding(component, view);
        if (layoutId == R.layout.threads_fragment) return new ThreadsFragmentBinding(component, view);
        if (layoutId == R.layout.blocked_threads_fragment) return new BlockedThreadsBinding(component, view);
        if (layoutId == R.layout.activity_threadcontainer) return new ThreadContainerBinding(component, view);
        if (layoutId == R.layout.activity_settingscontainer) return new SettingsBinding(component, view);
        if (layoutId == R.layout.activity_float) return new ActivityFloatBinding(component, view);
        if (layoutId == R.layout.new_thread_fragment) return new NewThreadFragmentBinding(component, view);
        if (layoutId == R.layout.thread_detail_fragment) return new ThreadDetailFragmentBinding(component, view);
        if (layoutId == R.layout.media_picker_fragment) return new MediaPickerBinding(component, view);
        if (layoutId == R.layout.thread_info_fragment) return new ThreadInfoFragmentBinding(component, view);
        return null;
    }

    /**
     * Layouts inflated with several root views never get a binding here.
     */
    @Override public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) { return null; }
    /**
     * Every tag maps to layout 0, so lookups by tag find no layout.
     */
    @Override public int getLayoutId(String tag) { return 0; }
    /**
     * No binding variable id has a name here.
     */
    @Override public String convertBrIdToString(int id) { return null; }
}
