/*
 * Wraps the screen inflated from R.layout.activity_receiver in the same way, with a FrameLayout
 * root and non-null typed references to its child views. The inflate overloads create the tree,
 * and bind checks each required id in a fixed order before calling the private constructor. Some
 * id names such as dotStatus, etRoom, etServer and tvStatus also appear in the main screen's
 * binding, but each bind searches only its own root, so the two screens never share view
 * instances.
 */
package com.ralderio.app.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralderio.app.R;

/**
 * Callers reach the child views through public final fields named after their ids and reach the
 * root through getRoot. None of the references change after construction.
 */
public final class ActivityReceiverBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView btnConnect;

    @NonNull
    public final TextView btnDisconnect;

    @NonNull
    public final TextView btnFullscreen;

    @NonNull
    public final LinearLayout configCard;

    @NonNull
    public final LinearLayout contentRoot;

    @NonNull
    public final View dotStatus;

    @NonNull
    public final EditText etRoom;

    @NonNull
    public final EditText etServer;

    @NonNull
    public final LinearLayout headerBlock;

    @NonNull
    public final ImageView ivFrame;

    /**
     * The TextureView is held like any other child. The binding does nothing with its surface,
     * which callers must set up themselves.
     */
    @NonNull
    public final TextureView textureView;

    @NonNull
    public final TextView tvFullStats;

    @NonNull
    public final TextView tvPlaceholder;

    @NonNull
    public final TextView tvStats;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final FrameLayout videoHolder;

    /**
     * Private, so bind is the only way to build an instance and every field is non-null. The call
     * in bind must pass arguments in this exact order, since several parameters share a type and a
     * swap would still compile.
     */
    private ActivityReceiverBinding(@NonNull FrameLayout rootView, @NonNull TextView btnConnect,
            @NonNull TextView btnDisconnect, @NonNull TextView btnFullscreen,
            @NonNull LinearLayout configCard, @NonNull LinearLayout contentRoot,
            @NonNull View dotStatus, @NonNull EditText etRoom, @NonNull EditText etServer,
            @NonNull LinearLayout headerBlock, @NonNull ImageView ivFrame,
            @NonNull TextureView textureView, @NonNull TextView tvFullStats,
            @NonNull TextView tvPlaceholder, @NonNull TextView tvStats, @NonNull TextView tvStatus,
            @NonNull FrameLayout videoHolder) {
        this.rootView = rootView;
        this.btnConnect = btnConnect;
        this.btnDisconnect = btnDisconnect;
        this.btnFullscreen = btnFullscreen;
        this.configCard = configCard;
        this.contentRoot = contentRoot;
        this.dotStatus = dotStatus;
        this.etRoom = etRoom;
        this.etServer = etServer;
        this.headerBlock = headerBlock;
        this.ivFrame = ivFrame;
        this.textureView = textureView;
        this.tvFullStats = tvFullStats;
        this.tvPlaceholder = tvPlaceholder;
        this.tvStats = tvStats;
        this.tvStatus = tvStatus;
        this.videoHolder = videoHolder;
    }

    /**
     * Returns the FrameLayout that bind cast from its argument.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityReceiverBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityReceiverBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so the returned root is the new FrameLayout and never the
        // parent, and the cast in bind stays valid.
        View root = inflater.inflate(R.layout.activity_receiver, parent, false);
        // A null parent combined with attachToParent true fails with a NullPointerException at
        // addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The root must be a FrameLayout that contains every required id below it. The first id not
     * found, in the order checked, is the one reported.
     */
    @NonNull
    public static ActivityReceiverBinding bind(@NonNull View rootView) {
        // The first view that is not found leaves the block; its id is then reported.
        int id;
        missingId: {
            id = R.id.btnConnect;
            TextView btnConnect = ViewBindings.findChildViewById(rootView, id);
            if (btnConnect == null) {
                break missingId;
            }

            id = R.id.btnDisconnect;
            TextView btnDisconnect = ViewBindings.findChildViewById(rootView, id);
            if (btnDisconnect == null) {
                break missingId;
            }

            id = R.id.btnFullscreen;
            TextView btnFullscreen = ViewBindings.findChildViewById(rootView, id);
            if (btnFullscreen == null) {
                break missingId;
            }

            id = R.id.configCard;
            LinearLayout configCard = ViewBindings.findChildViewById(rootView, id);
            if (configCard == null) {
                break missingId;
            }

            id = R.id.contentRoot;
            LinearLayout contentRoot = ViewBindings.findChildViewById(rootView, id);
            if (contentRoot == null) {
                break missingId;
            }

            id = R.id.dotStatus;
            View dotStatus = ViewBindings.findChildViewById(rootView, id);
            if (dotStatus == null) {
                break missingId;
            }

            id = R.id.etRoom;
            EditText etRoom = ViewBindings.findChildViewById(rootView, id);
            if (etRoom == null) {
                break missingId;
            }

            id = R.id.etServer;
            EditText etServer = ViewBindings.findChildViewById(rootView, id);
            if (etServer == null) {
                break missingId;
            }

            id = R.id.headerBlock;
            LinearLayout headerBlock = ViewBindings.findChildViewById(rootView, id);
            if (headerBlock == null) {
                break missingId;
            }

            id = R.id.ivFrame;
            ImageView ivFrame = ViewBindings.findChildViewById(rootView, id);
            if (ivFrame == null) {
                break missingId;
            }

            // As with every typed lookup, a view with this id but of another class causes the
            // implicit cast to throw ClassCastException rather than reach the null check.
            id = R.id.textureView;
            TextureView textureView = ViewBindings.findChildViewById(rootView, id);
            if (textureView == null) {
                break missingId;
            }

            id = R.id.tvFullStats;
            TextView tvFullStats = ViewBindings.findChildViewById(rootView, id);
            if (tvFullStats == null) {
                break missingId;
            }

            id = R.id.tvPlaceholder;
            TextView tvPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (tvPlaceholder == null) {
                break missingId;
            }

            id = R.id.tvStats;
            TextView tvStats = ViewBindings.findChildViewById(rootView, id);
            if (tvStats == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.videoHolder;
            FrameLayout videoHolder = ViewBindings.findChildViewById(rootView, id);
            if (videoHolder == null) {
                break missingId;
            }

            // Reached only after all 16 lookups have succeeded. Casting rootView to FrameLayout
            // throws ClassCastException for any other root type.
            return new ActivityReceiverBinding((FrameLayout) rootView, btnConnect, btnDisconnect,
                    btnFullscreen, configCard, contentRoot, dotStatus, etRoom, etServer, headerBlock,
                    ivFrame, textureView, tvFullStats, tvPlaceholder, tvStats, tvStatus, videoHolder);
        }
        // Runs only after a break. Example: if videoHolder is missing, every earlier lookup
        // succeeds, id holds R.id.videoHolder, and the message ends with the name that
        // getResourceName resolves for that id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
