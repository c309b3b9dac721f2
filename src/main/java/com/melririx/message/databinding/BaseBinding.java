/*
 * Holds the two variables in plain fields and does none of the data binding machinery's own work.
 */
package com.melririx.message.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * What the data binding compiler would generate for every layout: the screen and its view model as
 * variables. Layouts are plain XML; subclasses find their views and wire their clicks to the
 * variables as they are when clicked.
 */
public abstract class BaseBinding<V, M> extends ViewDataBinding {
    protected V view;
    protected M vm;

    protected BaseBinding(DataBindingComponent component, View root) {
        // Zero observable fields, so onFieldChange never has anything to watch.
        super(component, root, 0);
        // Tags the root with this binding so DataBindingUtil can find it from the view later.
        setRootTag(root);
    }

    public V getView() { return view; }
    public void setView(V view) { this.view = view; }
    /**
     * vm and viewModel are two names for the same field.
     */
    public M getVm() { return vm; }
    public void setVm(M vm) { this.vm = vm; }
    public M getViewModel() { return vm; }
    public void setViewModel(M vm) { this.vm = vm; }

    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { }
    @Override public boolean hasPendingBindings() { return false; }
    /**
     * Setting a variable by its id is refused, so callers must use setView and setVm, whose values
     * the clicks read at click time.
     */
    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
}
