/*
 * Turns the main screen's inflated layout into one object holding typed references to its views.
 * `inflate` builds the view tree from the `activity_main` layout and passes it to `bind`. `bind`
 * looks up every required child by its resource id and stops with an exception at the first one
 * that is missing. Only when all lookups succeed does it build the holder. Callers then read the
 * public final fields and pass `getRoot()` to whatever displays the screen.
 */
package com.gallalix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gallalix.tv.R;
import com.google.android.material.button.MaterialButton;

/**
 * Bindings for {@code activity_main.xml}.
 *
 * Field names are the layout's {@code android:id} values in camelCase
 * ({@code tv_paired_status} → {@code tvPairedStatus}).
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The inflated top view, cast to FrameLayout in `bind`; if the layout root has another type,
     * that cast throws ClassCastException.
     */
    private final FrameLayout rootView;

    /**
     * Both pairing buttons are cast to MaterialButton, while the three buttons below are held as
     * plain Button.
     */
    public final MaterialButton btnPairAccept;
    public final MaterialButton btnPairDeny;

    public final Button btnSettings;
    public final Button btnUnpair;
    public final Button btnUpdate;

    /**
     * Holds the pairing-request views, apart from the other LinearLayout container below.
     */
    public final LinearLayout pairRequestPanel;

    public final TextView tvOtp;
    public final TextView tvOtpLabel;
    public final TextView tvPairDevice;
    public final TextView tvPairedStatus;
    public final TextView tvServerUrl;
    public final TextView tvUpdateNotes;
    public final TextView tvUpdateText;
    public final TextView tvVersion;
    public final TextView tvWaiting;

    public final LinearLayout updateCard;

    /**
     * Private, so only `bind` creates instances. `bind` checks every view for null first, so every
     * field of a built binding is non-null.
     */
    private ActivityMainBinding(
            FrameLayout rootView,
            MaterialButton btnPairAccept,
            MaterialButton btnPairDeny,
            Button btnSettings,
            Button btnUnpair,
            Button btnUpdate,
            LinearLayout pairRequestPanel,
            TextView tvOtp,
            TextView tvOtpLabel,
            TextView tvPairDevice,
            TextView tvPairedStatus,
            TextView tvServerUrl,
            TextView tvUpdateNotes,
            TextView tvUpdateText,
            TextView tvVersion,
            TextView tvWaiting,
            LinearLayout updateCard) {
        this.rootView = rootView;
        this.btnPairAccept = btnPairAccept;
        this.btnPairDeny = btnPairDeny;
        this.btnSettings = btnSettings;
        this.btnUnpair = btnUnpair;
        this.btnUpdate = btnUpdate;
        this.pairRequestPanel = pairRequestPanel;
        this.tvOtp = tvOtp;
        this.tvOtpLabel = tvOtpLabel;
        this.tvPairDevice = tvPairDevice;
        this.tvPairedStatus = tvPairedStatus;
        this.tvServerUrl = tvServerUrl;
        this.tvUpdateNotes = tvUpdateNotes;
        this.tvUpdateText = tvUpdateText;
        this.tvVersion = tvVersion;
        this.tvWaiting = tvWaiting;
        this.updateCard = updateCard;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and never attaches the result, leaving the caller to place the
     * returned root.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passes false here even when attaching. With false, `inflate` returns the layout's own
        // root rather than `parent`, and `bind` needs that root. `parent` still supplies the
        // root's layout params. If attachToParent is true, parent must be non-null or `addView`
        // throws.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ActivityMainBinding bind(View rootView) {
        // One variable is reused for each lookup, so the id handed to `missing` is always the one
        // that just failed.
        int id;

        // Lookups run in this fixed order and the first null aborts the method. A layout missing
        // several views reports only the earliest one in this sequence.
        id = R.id.btn_pair_accept;
        // The search covers rootView's descendants. A view with the right id but a different class
        // makes the cast throw ClassCastException instead of the NullPointerException below.
        MaterialButton btnPairAccept = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnPairAccept == null) {
            throw missing(rootView, id);
        }

        id = R.id.btn_pair_deny;
        MaterialButton btnPairDeny = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnPairDeny == null) {
            throw missing(rootView, id);
        }

        id = R.id.btn_settings;
        Button btnSettings = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btnSettings == null) {
            throw missing(rootView, id);
        }

        id = R.id.btn_unpair;
        Button btnUnpair = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btnUnpair == null) {
            throw missing(rootView, id);
        }

        id = R.id.btn_update;
        Button btnUpdate = (Button) ViewBindings.findChildViewById(rootView, id);
        if (btnUpdate == null) {
            throw missing(rootView, id);
        }

        id = R.id.pair_request_panel;
        LinearLayout pairRequestPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (pairRequestPanel == null) {
            throw missing(rootView, id);
        }

        id = R.id.tv_otp;
        TextView tvOtp = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvOtp == null) {
            throw missing(rootView, id);
        }

        id = R.id.tv_otp_label;
        TextView tvOtpLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvOtpLabel == null) {
            throw missing(rootView, id);
        }

        id = R.id.tv_pair_device;
        TextView tvPairDevice = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvPairDevice == null) {
            throw missing(rootView, id);
        }

        id = R.id.tv_paired_status;
        TextView tvPairedStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvPairedStatus == null) {
            throw missing(rootView, id);
        }

        id = R.id.tv_server_url;
        TextView tvServerUrl = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvServerUrl == null) {
            throw missing(rootView, id);
        }

        id = R.id.tv_update_notes;
        TextView tvUpdateNotes = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvUpdateNotes == null) {
            throw missing(rootView, id);
        }

        id = R.id.tv_update_text;
        TextView tvUpdateText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvUpdateText == null) {
            throw missing(rootView, id);
        }

        id = R.id.tv_version;
        TextView tvVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvVersion == null) {
            throw missing(rootView, id);
        }

        id = R.id.tv_waiting;
        TextView tvWaiting = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (tvWaiting == null) {
            throw missing(rootView, id);
        }

        id = R.id.update_card;
        LinearLayout updateCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (updateCard == null) {
            throw missing(rootView, id);
        }

        // Argument order must match the constructor's parameters. Several neighbours share a type
        // (five TextViews in a row), so a swap would still compile and silently bind the wrong
        // view.
        return new ActivityMainBinding(
                (FrameLayout) rootView,
                btnPairAccept, btnPairDeny,
                btnSettings, btnUnpair, btnUpdate,
                pairRequestPanel,
                tvOtp, tvOtpLabel, tvPairDevice, tvPairedStatus, tvServerUrl,
                tvUpdateNotes, tvUpdateText, tvVersion, tvWaiting,
                updateCard);
    }

    /**
     * Returns the exception instead of throwing it, so callers write `throw missing(...)` and the
     * compiler sees that control ends there. `getResourceName` yields a "package:id/entry" name,
     * and it throws Resources.NotFoundException itself if the id is unknown to rootView's
     * resources.
     */
    private static NullPointerException missing(View rootView, int id) {
        String name = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
