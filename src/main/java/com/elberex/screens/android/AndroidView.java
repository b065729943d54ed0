/*
 * Base of screen views. createRoot stores the activity and presenter, inflates getLayoutId() and
 * attaches the result to the given parent, and returns the root that Screen.create then hands to
 * bindView. The getters, setTitle and hideKeyboard all read those stored fields, so they work only
 * after createRoot has run.
 */
package com.elberex.screens.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.elberex.screens.types.base.presenter.Presenter;

/** Base of every screen view: the host inflates getLayoutId() into the screen's frame, then calls bindView. */
public abstract class AndroidView<P extends Presenter<?, ?, ?, ?>> {
    private AppCompatActivity activity;
    private P presenter;
    private View root;

    public View createRoot(AppCompatActivity activity, P presenter, ViewGroup parent) {
        this.activity = activity;
        this.presenter = presenter;
        // attachToRoot is false, so inflate returns the layout's own root rather than the parent.
        // The parent's layout params still apply, and the next line adds the root itself.
        root = LayoutInflater.from(activity).inflate(getLayoutId(), parent, false);
        parent.addView(root);
        return root;
    }

    public abstract int getLayoutId();

    public void bindView(View view) {
    }

    public View getRoot() {
        return root;
    }

    public Context getContext() {
        return activity;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public P getPresenter() {
        return presenter;
    }

    /** True keeps the screen below visible under this one. */
    public boolean isTransparent() {
        return false;
    }

    public void showed() {
    }

    public void hided() {
    }

    public void destroy() {
    }

    public void setTitle(String title) {
        activity.setTitle(title);
    }

    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }
}
