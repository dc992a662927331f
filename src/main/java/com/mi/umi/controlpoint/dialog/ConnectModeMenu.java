/*
 * Shows a connect-mode screen with a spinning loading indicator and one dismiss button, which
 * hides the control page and finishes the hosting activity. The single instance is created by
 * initInstance89 and fetched through initViews. Taps on the background are consumed, and every key
 * event is reported as handled.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class ConnectModeMenu extends ViewStackUi {

    private static final String TAG = ConnectModeMenu.class.getSimpleName();
    /**
     * Shared instance, null until initInstance89 runs; each later call replaces it with a fresh
     * menu.
     */
    protected static ConnectModeMenu instance = null;

    protected ConnectModeMenu(Context context, boolean animateWhenVisibilityChanged) {
        super(context, animateWhenVisibilityChanged);
    }

    public static void initInstance89(Context context, boolean animateWhenVisibilityChanged) {
        instance = new ConnectModeMenu(context, animateWhenVisibilityChanged);
    }

    /**
     * Returns the shared instance, or throws a RuntimeException if initInstance89 has not run yet.
     */
    public static ConnectModeMenu initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": " + "Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.menu_4_switch_connect_mode, null);
    }

    @Override
    public ViewGroup createContainerView() {
        // Returns null, so this menu supplies no container view of its own.
        return null;
    }

    @Override
    public void onCreate() {
        // swallow clicks on the background
        ViewWrapper.of(rootView).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_dismiss).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The control page is hidden before the activity finishes. The cast requires the
                // context to be a MiSoundActivity, or a ClassCastException is thrown.
                ControlPage.initViews().hidePage();
                ((MiSoundActivity) context).finish();
            }
        });
    }

    @Override
    public void onRelease() {
        // Stops the rotation that onVisibilityChanged starts on the same loading view.
        ViewWrapper.findById(rootView, R.id.loading_progress).clearAnimation();
    }

    @Override
    public void onVisibilityChanged(boolean showing) {
        // A new rotation is loaded on every visibility change, whether showing or hiding. The
        // linear interpolator keeps the spin at a constant speed.
        final Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotation);
        rotation.setInterpolator(new LinearInterpolator());
        // The start is posted rather than run at once. The rootView check skips it if rootView is
        // null by the time the runnable runs.
        initViews().post(new Runnable() {
            @Override
            public void run() {
                if (rootView != null)
                    ViewWrapper.findById(rootView, R.id.loading_progress).startAnimation(rotation);
            }
        });
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return true; // ignore all key events
    }

}
