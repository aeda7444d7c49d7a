/*
 * Wraps the player screen's layout, inflating it or taking an already inflated view and resolving
 * its fifteen child views by resource ID into final fields. Both inflate overloads end in bind,
 * which looks up every child, fails fast on the first one that cannot be found, and only then
 * calls the private constructor. As a result, any binding handed out has every field non-null, and
 * the root itself is reachable only through getRoot.
 */
package com.gallalix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gallalix.tv.R;

/**
 * ViewBinding para activity_player.xml
 */
public final class ActivityPlayerBinding implements ViewBinding {

    /**
     * The view that bind received, typed as the layout's root container. It is kept private and
     * returned by getRoot.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Each public field is the child whose ID matches its name in snake case, as looked up in
     * bind. For example, infoBitrate comes from R.id.info_bitrate.
     */
    @NonNull public final TextView      infoBitrate;
    @NonNull public final TextView      infoHint;
    @NonNull public final TextView      infoHost;
    @NonNull public final LinearLayout  infoOverlay;
    @NonNull public final TextView      infoResolution;
    @NonNull public final TextView      infoSession;
    @NonNull public final TextView      infoTitle;
    @NonNull public final PlayerView    playerView;
    @NonNull public final LinearLayout  statusOverlay;
    @NonNull public final LinearLayout  trackAudioList;
    @NonNull public final ScrollView    trackPicker;
    @NonNull public final LinearLayout  trackPictureList;
    @NonNull public final LinearLayout  trackSubtitleList;
    @NonNull public final TextView      tvStatusOverlay;
    @NonNull public final TextView      tvTitleOverlay;

    /**
     * Only bind calls this, after every lookup has succeeded, so the constructor itself does no
     * checks.
     */
    private ActivityPlayerBinding(
            @NonNull FrameLayout rootView,
            @NonNull TextView     infoBitrate,
            @NonNull TextView     infoHint,
            @NonNull TextView     infoHost,
            @NonNull LinearLayout infoOverlay,
            @NonNull TextView     infoResolution,
            @NonNull TextView     infoSession,
            @NonNull TextView     infoTitle,
            @NonNull PlayerView   playerView,
            @NonNull LinearLayout statusOverlay,
            @NonNull LinearLayout trackAudioList,
            @NonNull ScrollView   trackPicker,
            @NonNull LinearLayout trackPictureList,
            @NonNull LinearLayout trackSubtitleList,
            @NonNull TextView     tvStatusOverlay,
            @NonNull TextView     tvTitleOverlay) {

        this.rootView           = rootView;
        this.infoBitrate        = infoBitrate;
        this.infoHint           = infoHint;
        this.infoHost           = infoHost;
        this.infoOverlay        = infoOverlay;
        this.infoResolution     = infoResolution;
        this.infoSession        = infoSession;
        this.infoTitle          = infoTitle;
        this.playerView         = playerView;
        this.statusOverlay      = statusOverlay;
        this.trackAudioList     = trackAudioList;
        this.trackPicker        = trackPicker;
        this.trackPictureList   = trackPictureList;
        this.trackSubtitleList  = trackSubtitleList;
        this.tvStatusOverlay    = tvStatusOverlay;
        this.tvTitleOverlay     = tvTitleOverlay;
    }

    /**
     * Narrows the ViewBinding return type to FrameLayout, so callers get the concrete root without
     * casting.
     */
    @NonNull @Override
    public FrameLayout getRoot() { return rootView; }

    /**
     * The result has no parent and no layout params from one; the caller attaches the root itself,
     * for example through setContentView.
     */
    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPlayerBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater always receives false for attaching, so it returns the layout's own root
        // rather than the parent. When a parent is given, it is still used to build layout params
        // for that root.
        View view = inflater.inflate(R.layout.activity_player, parent, false);
        // Attaching is done here by hand so that bind below gets the layout root either way. A
        // true attachToParent needs a non-null parent.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static ActivityPlayerBinding bind(@NonNull View rootView_) {
        // One variable holds the ID currently being looked up, so missing can report exactly the
        // lookup that failed.
        int id;

        // Lookups run in a fixed order and stop at the first absent view. If both info_bitrate and
        // info_hint were missing, only info_bitrate would be named.
        id = R.id.info_bitrate;
        TextView infoBitrate = ViewBindings.findChildViewById(rootView_, id);
        if (infoBitrate == null) throw missing(rootView_, id);

        id = R.id.info_hint;
        TextView infoHint = ViewBindings.findChildViewById(rootView_, id);
        if (infoHint == null) throw missing(rootView_, id);

        id = R.id.info_host;
        TextView infoHost = ViewBindings.findChildViewById(rootView_, id);
        if (infoHost == null) throw missing(rootView_, id);

        id = R.id.info_overlay;
        LinearLayout infoOverlay = ViewBindings.findChildViewById(rootView_, id);
        if (infoOverlay == null) throw missing(rootView_, id);

        id = R.id.info_resolution;
        TextView infoResolution = ViewBindings.findChildViewById(rootView_, id);
        if (infoResolution == null) throw missing(rootView_, id);

        id = R.id.info_session;
        TextView infoSession = ViewBindings.findChildViewById(rootView_, id);
        if (infoSession == null) throw missing(rootView_, id);

        id = R.id.info_title;
        TextView infoTitle = ViewBindings.findChildViewById(rootView_, id);
        if (infoTitle == null) throw missing(rootView_, id);

        id = R.id.player_view;
        // The media3 PlayerView is resolved and checked like the plain widgets, with no extra
        // setup here.
        PlayerView playerView = ViewBindings.findChildViewById(rootView_, id);
        if (playerView == null) throw missing(rootView_, id);

        id = R.id.status_overlay;
        LinearLayout statusOverlay = ViewBindings.findChildViewById(rootView_, id);
        if (statusOverlay == null) throw missing(rootView_, id);

        id = R.id.track_audio_list;
        LinearLayout trackAudioList = ViewBindings.findChildViewById(rootView_, id);
        if (trackAudioList == null) throw missing(rootView_, id);

        id = R.id.track_picker;
        ScrollView trackPicker = ViewBindings.findChildViewById(rootView_, id);
        if (trackPicker == null) throw missing(rootView_, id);

        id = R.id.track_picture_list;
        LinearLayout trackPictureList = ViewBindings.findChildViewById(rootView_, id);
        if (trackPictureList == null) throw missing(rootView_, id);

        id = R.id.track_subtitle_list;
        LinearLayout trackSubtitleList = ViewBindings.findChildViewById(rootView_, id);
        if (trackSubtitleList == null) throw missing(rootView_, id);

        id = R.id.tv_status_overlay;
        TextView tvStatusOverlay = ViewBindings.findChildViewById(rootView_, id);
        if (tvStatusOverlay == null) throw missing(rootView_, id);

        id = R.id.tv_title_overlay;
        TextView tvTitleOverlay = ViewBindings.findChildViewById(rootView_, id);
        if (tvTitleOverlay == null) throw missing(rootView_, id);

        // The cast assumes the layout's root is a FrameLayout; any other root type fails here with
        // ClassCastException, after all child lookups have passed.
        return new ActivityPlayerBinding(
                (FrameLayout) rootView_,
                infoBitrate, infoHint, infoHost, infoOverlay, infoResolution,
                infoSession, infoTitle, playerView, statusOverlay,
                trackAudioList, trackPicker, trackPictureList, trackSubtitleList,
                tvStatusOverlay, tvTitleOverlay);
    }

    /**
     * Returns the exception rather than throwing it, so each call site can write throw and the
     * compiler treats the local as non-null afterwards. The message turns the numeric ID into its
     * full resource name through the root's Resources.
     */
    private static NullPointerException missing(View v, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + v.getResources().getResourceName(id));
    }
}
