package com.elberex.core.screens.details;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elberex.core.R;
import com.elberex.screens.android.AndroidView;

/**
 * View of a details screen: a progress overlay and a not-loaded state (with retry) laid over the
 * screen's content, and the menu of the screen's toolbar (R.id.toolbar).
 */
public abstract class BaseDetailsView<P extends BaseDetailsPresenter<?, ?, ?, ?>> extends AndroidView<P> {
    private View progress;
    private View notLoaded;

    /** 0 = no menu. */
    public int getMenuResourceId() {
        return 0;
    }

    public void prepareMenu(Menu menu) {
    }

    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    /** Runs prepareMenu again on the toolbar's menu. */
    public void invalidateOptionsMenu() {
        // Does nothing when the layout has no R.id.toolbar.
        Toolbar toolbar = getRoot().findViewById(R.id.toolbar);
        if (toolbar != null) prepareMenu(toolbar.getMenu());
    }

    @Override
    public void showed() {
        invalidateOptionsMenu();
    }

    public void fadeInProgress() {
        // Created on first use and reused after that.
        if (progress == null) progress = overlay(R.layout.details_progress);
        // Cancels a running fade-out. Otherwise its end action would hide the progress just after
        // it is shown.
        progress.animate().cancel();
        progress.setVisibility(View.VISIBLE);
        progress.animate().alpha(1f).setDuration(200);
    }

    public void fadeOutProgress() {
        // Nothing to hide before the first fadeInProgress.
        if (progress == null) return;
        progress.animate().cancel();
        progress.animate().alpha(0f).setDuration(200).withEndAction(() -> progress.setVisibility(View.GONE));
    }

    /** Shows the not-loaded state; its retry button hides it and asks the presenter to reload. */
    public void onDataNotLoaded() {
        if (notLoaded == null) {
            notLoaded = overlay(R.layout.details_not_loaded);
            // Shown at once, without the fade that overlay's zero alpha prepares for.
            notLoaded.setAlpha(1f);
            notLoaded.findViewById(R.id.details_retry).setOnClickListener(v -> {
                notLoaded.setVisibility(View.GONE);
                getPresenter().reloadData();
            });
        }
        notLoaded.setVisibility(View.VISIBLE);
        // Keeps a progress overlay that is already shown above the not-loaded state.
        if (progress != null) progress.bringToFront();
    }

    public void showNoNetworkToast() {
        Toast.makeText(getContext(), R.string.details_no_network, Toast.LENGTH_SHORT).show();
    }

    /** Adds a layout over the content, in the screen's frame. */
    private View overlay(int layout) {
        // The root must already sit in a parent ViewGroup. Overlays are added after it as
        // siblings, so they are drawn on top.
        ViewGroup frame = (ViewGroup) getRoot().getParent();
        View view = LayoutInflater.from(getContext()).inflate(layout, frame, false);
        view.setAlpha(0f);
        view.setVisibility(View.GONE);
        frame.addView(view);
        return view;
    }
}
