/*
 * Wraps the settings screen's layout, with a ScrollView root holding two buttons, a port input and
 * a hint text. It follows the same path as the player binding: inflate creates the view tree, then
 * bind looks up each child by ID and stops with an exception at the first one absent. A binding is
 * built only once all four children are found.
 */
package com.gallalix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gallalix.tv.R;
import com.google.android.material.button.MaterialButton;

/**
 * ViewBinding para activity_settings.xml
 */
public final class ActivitySettingsBinding implements ViewBinding {

    /**
     * Kept private and exposed through getRoot as a ScrollView.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Each field is found by its snake-case ID, for example btnSave from R.id.btn_save.
     */
    @NonNull public final MaterialButton btnCancel;
    @NonNull public final MaterialButton btnSave;
    @NonNull public final EditText       inputPort;
    @NonNull public final TextView       tvPortHint;

    /**
     * Reached only from bind, once all four lookups are non-null.
     */
    private ActivitySettingsBinding(
            @NonNull ScrollView  rootView,
            @NonNull MaterialButton btnCancel,
            @NonNull MaterialButton btnSave,
            @NonNull EditText    inputPort,
            @NonNull TextView    tvPortHint) {
        this.rootView   = rootView;
        this.btnCancel  = btnCancel;
        this.btnSave    = btnSave;
        this.inputPort  = inputPort;
        this.tvPortHint = tvPortHint;
    }

    @NonNull @Override
    public ScrollView getRoot() { return rootView; }

    /**
     * Inflates without a parent, leaving the caller to attach the returned root.
     */
    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // False is passed on purpose so the inflated layout root is returned. Attaching, if
        // requested, happens on the next line and then requires a non-null parent.
        View view = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView_) {
        // Reused for every lookup so the exception names the ID that actually failed.
        int id;

        id = R.id.btn_cancel;
        MaterialButton btnCancel = ViewBindings.findChildViewById(rootView_, id);
        if (btnCancel == null) throw missing(rootView_, id);

        id = R.id.btn_save;
        MaterialButton btnSave = ViewBindings.findChildViewById(rootView_, id);
        if (btnSave == null) throw missing(rootView_, id);

        id = R.id.input_port;
        EditText inputPort = ViewBindings.findChildViewById(rootView_, id);
        if (inputPort == null) throw missing(rootView_, id);

        id = R.id.tv_port_hint;
        TextView tvPortHint = ViewBindings.findChildViewById(rootView_, id);
        if (tvPortHint == null) throw missing(rootView_, id);

        // A root that is not a ScrollView throws ClassCastException here.
        return new ActivitySettingsBinding(
                (ScrollView) rootView_,
                btnCancel, btnSave, inputPort, tvPortHint);
    }

    /**
     * Builds the exception without throwing it, so bind's throw statements end each branch. The
     * resource name in the message comes from the root's Resources.
     */
    private static NullPointerException missing(View v, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + v.getResources().getResourceName(id));
    }
}
