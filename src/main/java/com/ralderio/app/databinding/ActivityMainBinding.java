/*
 * Wraps the screen inflated from R.layout.activity_main and holds a typed, non-null reference to
 * its ScrollView root and to every child view the screen's code uses. The inflate overloads build
 * the view tree and pass it to bind. bind looks up each id below the root in a fixed order and
 * calls the private constructor only once every lookup has succeeded. Once built, the binding
 * never changes any of its references. If a view is missing, bind throws a NullPointerException
 * that names the first missing id, so the layout and this class must stay in step.
 */
package com.ralderio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralderio.app.R;

/**
 * Each child view is a public final field named after its id, so callers write binding.btnStart
 * instead of calling findViewById and casting. The root is reached through getRoot.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and typed as ScrollView because bind casts the root to that type. It is exposed
     * only through getRoot, which satisfies the ViewBinding contract.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final FrameLayout avatarBox;

    @NonNull
    public final TextView btnDice;

    @NonNull
    public final TextView btnNotify;

    @NonNull
    public final TextView btnOverlay;

    @NonNull
    public final TextView btnStart;

    @NonNull
    public final TextView btnStop;

    @NonNull
    public final TextView btnToReceiver;

    @NonNull
    public final TextView btnUserCenter;

    @NonNull
    public final TextView btnWeb;

    @NonNull
    public final TextView chip1080;

    @NonNull
    public final TextView chip270;

    @NonNull
    public final TextView chip480;

    @NonNull
    public final TextView chip720;

    @NonNull
    public final TextView chipH264;

    @NonNull
    public final TextView chipJpeg;

    @NonNull
    public final TextView chipNative;

    /**
     * Typed as plain View, so the binding only guarantees that the view exists, not what kind it
     * is, and callers get View methods only.
     */
    @NonNull
    public final View dotStatus;

    @NonNull
    public final EditText etRoom;

    @NonNull
    public final EditText etServer;

    @NonNull
    public final EditText etTitle;

    @NonNull
    public final ImageView ivAvatar;

    @NonNull
    public final SeekBar sbFps;

    @NonNull
    public final SeekBar sbQuality;

    /**
     * SwitchCompat comes from AppCompat, so the layout must declare this same class for the
     * implicit cast in bind to succeed.
     */
    @NonNull
    public final SwitchCompat switchAudio;

    @NonNull
    public final SwitchCompat switchPrivate;

    @NonNull
    public final TextView tvAccount;

    @NonNull
    public final TextView tvAudioHint;

    @NonNull
    public final TextView tvAvatarInitial;

    @NonNull
    public final TextView tvEncoderHint;

    @NonNull
    public final TextView tvFps;

    @NonNull
    public final TextView tvNickname;

    @NonNull
    public final TextView tvNotifyStatus;

    @NonNull
    public final TextView tvOverlayStatus;

    @NonNull
    public final TextView tvPrivateHint;

    @NonNull
    public final TextView tvQuality;

    @NonNull
    public final TextView tvResolutionHint;

    @NonNull
    public final TextView tvServerHint;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final TextView tvUserEmail;

    @NonNull
    public final TextView tvViewers;

    @NonNull
    public final LinearLayout userBar;

    /**
     * Private so that bind is the only way to create an instance, which means every instance holds
     * all of its views non-null. The argument order must match the call in bind exactly: most
     * arguments share the same type, so swapping two of them would still compile but give each
     * field the wrong view.
     */
    private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull FrameLayout avatarBox,
            @NonNull TextView btnDice, @NonNull TextView btnNotify, @NonNull TextView btnOverlay,
            @NonNull TextView btnStart, @NonNull TextView btnStop, @NonNull TextView btnToReceiver,
            @NonNull TextView btnUserCenter, @NonNull TextView btnWeb, @NonNull TextView chip1080,
            @NonNull TextView chip270, @NonNull TextView chip480, @NonNull TextView chip720,
            @NonNull TextView chipH264, @NonNull TextView chipJpeg, @NonNull TextView chipNative,
            @NonNull View dotStatus, @NonNull EditText etRoom, @NonNull EditText etServer,
            @NonNull EditText etTitle, @NonNull ImageView ivAvatar, @NonNull SeekBar sbFps,
            @NonNull SeekBar sbQuality, @NonNull SwitchCompat switchAudio,
            @NonNull SwitchCompat switchPrivate, @NonNull TextView tvAccount,
            @NonNull TextView tvAudioHint, @NonNull TextView tvAvatarInitial,
            @NonNull TextView tvEncoderHint, @NonNull TextView tvFps, @NonNull TextView tvNickname,
            @NonNull TextView tvNotifyStatus, @NonNull TextView tvOverlayStatus,
            @NonNull TextView tvPrivateHint, @NonNull TextView tvQuality,
            @NonNull TextView tvResolutionHint, @NonNull TextView tvServerHint,
            @NonNull TextView tvStatus, @NonNull TextView tvUserEmail, @NonNull TextView tvViewers,
            @NonNull LinearLayout userBar) {
        this.rootView = rootView;
        this.avatarBox = avatarBox;
        this.btnDice = btnDice;
        this.btnNotify = btnNotify;
        this.btnOverlay = btnOverlay;
        this.btnStart = btnStart;
        this.btnStop = btnStop;
        this.btnToReceiver = btnToReceiver;
        this.btnUserCenter = btnUserCenter;
        this.btnWeb = btnWeb;
        this.chip1080 = chip1080;
        this.chip270 = chip270;
        this.chip480 = chip480;
        this.chip720 = chip720;
        this.chipH264 = chipH264;
        this.chipJpeg = chipJpeg;
        this.chipNative = chipNative;
        this.dotStatus = dotStatus;
        this.etRoom = etRoom;
        this.etServer = etServer;
        this.etTitle = etTitle;
        this.ivAvatar = ivAvatar;
        this.sbFps = sbFps;
        this.sbQuality = sbQuality;
        this.switchAudio = switchAudio;
        this.switchPrivate = switchPrivate;
        this.tvAccount = tvAccount;
        this.tvAudioHint = tvAudioHint;
        this.tvAvatarInitial = tvAvatarInitial;
        this.tvEncoderHint = tvEncoderHint;
        this.tvFps = tvFps;
        this.tvNickname = tvNickname;
        this.tvNotifyStatus = tvNotifyStatus;
        this.tvOverlayStatus = tvOverlayStatus;
        this.tvPrivateHint = tvPrivateHint;
        this.tvQuality = tvQuality;
        this.tvResolutionHint = tvResolutionHint;
        this.tvServerHint = tvServerHint;
        this.tvStatus = tvStatus;
        this.tvUserEmail = tvUserEmail;
        this.tvViewers = tvViewers;
        this.userBar = userBar;
    }

    /**
     * Returns the same ScrollView that bind received, which an activity can pass to
     * setContentView.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the layout params on the root element of the layout cannot be
     * resolved against a container, as LayoutInflater handles a null root. The result is a
     * detached tree.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When parent is given, it is used only to build layout params for the root; whether the root
     * joins it is decided separately by attachToParent.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false, so the inflater returns the new root itself
        // rather than the parent. bind depends on this, because it casts the view it receives to
        // ScrollView.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Attaches by hand when asked. A parent is required in this case: if parent is null and
        // attachToParent is true, the addView call fails with a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after any attach and searches only the new root's subtree, so other
        // children of the parent cannot be picked up by mistake.
        return bind(root);
    }

    /**
     * Can also wrap a tree that was inflated elsewhere, but rootView must be the root of this
     * layout. A view of a different type fails the ScrollView cast, and a tree missing any
     * required id throws.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The first view that is not found leaves the block; its id is then reported.
        int id;
        // The id is set just before each lookup, so when a lookup fails and the block exits, id
        // still holds the value that failed.
        missingId: {
            id = R.id.avatarBox;
            // findChildViewById is generic, so assigning its result to a FrameLayout inserts a
            // cast. If the view with this id has a different type, that cast throws
            // ClassCastException instead of the lookup returning null.
            FrameLayout avatarBox = ViewBindings.findChildViewById(rootView, id);
            if (avatarBox == null) {
                break missingId;
            }

            // The lookups run in this order, and a layout missing several views reports only the
            // earliest one in this sequence.
            id = R.id.btnDice;
            TextView btnDice = ViewBindings.findChildViewById(rootView, id);
            if (btnDice == null) {
                break missingId;
            }

            id = R.id.btnNotify;
            TextView btnNotify = ViewBindings.findChildViewById(rootView, id);
            if (btnNotify == null) {
                break missingId;
            }

            id = R.id.btnOverlay;
            TextView btnOverlay = ViewBindings.findChildViewById(rootView, id);
            if (btnOverlay == null) {
                break missingId;
            }

            id = R.id.btnStart;
            TextView btnStart = ViewBindings.findChildViewById(rootView, id);
            if (btnStart == null) {
                break missingId;
            }

            id = R.id.btnStop;
            TextView btnStop = ViewBindings.findChildViewById(rootView, id);
            if (btnStop == null) {
                break missingId;
            }

            id = R.id.btnToReceiver;
            TextView btnToReceiver = ViewBindings.findChildViewById(rootView, id);
            if (btnToReceiver == null) {
                break missingId;
            }

            id = R.id.btnUserCenter;
            TextView btnUserCenter = ViewBindings.findChildViewById(rootView, id);
            if (btnUserCenter == null) {
                break missingId;
            }

            id = R.id.btnWeb;
            TextView btnWeb = ViewBindings.findChildViewById(rootView, id);
            if (btnWeb == null) {
                break missingId;
            }

            id = R.id.chip1080;
            TextView chip1080 = ViewBindings.findChildViewById(rootView, id);
            if (chip1080 == null) {
                break missingId;
            }

            id = R.id.chip270;
            TextView chip270 = ViewBindings.findChildViewById(rootView, id);
            if (chip270 == null) {
                break missingId;
            }

            id = R.id.chip480;
            TextView chip480 = ViewBindings.findChildViewById(rootView, id);
            if (chip480 == null) {
                break missingId;
            }

            id = R.id.chip720;
            TextView chip720 = ViewBindings.findChildViewById(rootView, id);
            if (chip720 == null) {
                break missingId;
            }

            id = R.id.chipH264;
            TextView chipH264 = ViewBindings.findChildViewById(rootView, id);
            if (chipH264 == null) {
                break missingId;
            }

            id = R.id.chipJpeg;
            TextView chipJpeg = ViewBindings.findChildViewById(rootView, id);
            if (chipJpeg == null) {
                break missingId;
            }

            id = R.id.chipNative;
            TextView chipNative = ViewBindings.findChildViewById(rootView, id);
            if (chipNative == null) {
                break missingId;
            }

            // Looked up as View, so any kind of widget with this id passes, unlike the typed
            // lookups around it.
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

            id = R.id.etTitle;
            EditText etTitle = ViewBindings.findChildViewById(rootView, id);
            if (etTitle == null) {
                break missingId;
            }

            id = R.id.ivAvatar;
            ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
            if (ivAvatar == null) {
                break missingId;
            }

            id = R.id.sbFps;
            SeekBar sbFps = ViewBindings.findChildViewById(rootView, id);
            if (sbFps == null) {
                break missingId;
            }

            id = R.id.sbQuality;
            SeekBar sbQuality = ViewBindings.findChildViewById(rootView, id);
            if (sbQuality == null) {
                break missingId;
            }

            id = R.id.switchAudio;
            SwitchCompat switchAudio = ViewBindings.findChildViewById(rootView, id);
            if (switchAudio == null) {
                break missingId;
            }

            id = R.id.switchPrivate;
            SwitchCompat switchPrivate = ViewBindings.findChildViewById(rootView, id);
            if (switchPrivate == null) {
                break missingId;
            }

            id = R.id.tvAccount;
            TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
            if (tvAccount == null) {
                break missingId;
            }

            id = R.id.tvAudioHint;
            TextView tvAudioHint = ViewBindings.findChildViewById(rootView, id);
            if (tvAudioHint == null) {
                break missingId;
            }

            id = R.id.tvAvatarInitial;
            TextView tvAvatarInitial = ViewBindings.findChildViewById(rootView, id);
            if (tvAvatarInitial == null) {
                break missingId;
            }

            id = R.id.tvEncoderHint;
            TextView tvEncoderHint = ViewBindings.findChildViewById(rootView, id);
            if (tvEncoderHint == null) {
                break missingId;
            }

            id = R.id.tvFps;
            TextView tvFps = ViewBindings.findChildViewById(rootView, id);
            if (tvFps == null) {
                break missingId;
            }

            id = R.id.tvNickname;
            TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
            if (tvNickname == null) {
                break missingId;
            }

            id = R.id.tvNotifyStatus;
            TextView tvNotifyStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvNotifyStatus == null) {
                break missingId;
            }

            id = R.id.tvOverlayStatus;
            TextView tvOverlayStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvOverlayStatus == null) {
                break missingId;
            }

            id = R.id.tvPrivateHint;
            TextView tvPrivateHint = ViewBindings.findChildViewById(rootView, id);
            if (tvPrivateHint == null) {
                break missingId;
            }

            id = R.id.tvQuality;
            TextView tvQuality = ViewBindings.findChildViewById(rootView, id);
            if (tvQuality == null) {
                break missingId;
            }

            id = R.id.tvResolutionHint;
            TextView tvResolutionHint = ViewBindings.findChildViewById(rootView, id);
            if (tvResolutionHint == null) {
                break missingId;
            }

            id = R.id.tvServerHint;
            TextView tvServerHint = ViewBindings.findChildViewById(rootView, id);
            if (tvServerHint == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tvUserEmail;
            TextView tvUserEmail = ViewBindings.findChildViewById(rootView, id);
            if (tvUserEmail == null) {
                break missingId;
            }

            id = R.id.tvViewers;
            TextView tvViewers = ViewBindings.findChildViewById(rootView, id);
            if (tvViewers == null) {
                break missingId;
            }

            // This is the last check. Only when every lookup from avatarBox to userBar has
            // returned a view does control reach the constructor.
            id = R.id.userBar;
            LinearLayout userBar = ViewBindings.findChildViewById(rootView, id);
            if (userBar == null) {
                break missingId;
            }

            // All 41 child views have been found at this point. The cast of rootView to ScrollView
            // is the last check that can fail, throwing ClassCastException for any other root
            // type.
            return new ActivityMainBinding((ScrollView) rootView, avatarBox, btnDice, btnNotify,
                    btnOverlay, btnStart, btnStop, btnToReceiver, btnUserCenter, btnWeb, chip1080,
                    chip270, chip480, chip720, chipH264, chipJpeg, chipNative, dotStatus, etRoom,
                    etServer, etTitle, ivAvatar, sbFps, sbQuality, switchAudio, switchPrivate,
                    tvAccount, tvAudioHint, tvAvatarInitial, tvEncoderHint, tvFps, tvNickname,
                    tvNotifyStatus, tvOverlayStatus, tvPrivateHint, tvQuality, tvResolutionHint,
                    tvServerHint, tvStatus, tvUserEmail, tvViewers, userBar);
        }
        // Reached only through a break, because the block's one normal exit is the return.
        // Example: if btnStart is missing, the lookups for avatarBox through btnOverlay succeed,
        // id is set to R.id.btnStart, its lookup returns null, and getResourceName turns the int
        // into a readable name of the form package:id/btnStart.
        String missingId = rootView.getResources().getResourceName(id);
        // Raised as a NullPointerException whose message is the fixed prefix followed by the
        // resolved name, for example "Missing required view with ID: " plus that
        // package:id/btnStart string.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
