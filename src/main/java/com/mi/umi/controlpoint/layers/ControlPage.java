/*
 * Provides a tap-to-dismiss overlay that uses MainPage's menu layer container as both its root and
 * its container, so it has no layout of its own. showPage and hidePage each call destroy() and
 * then change the root's visibility, while a tap anywhere on the root or the back key hides it.
 * After hiding, a delayed check turns the dark status bar back on if AddMusicPage or
 * SubscribeRadioPage is still shown.
 */
package com.mi.umi.controlpoint.layers;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class ControlPage extends UiLayer {
    private static final String TAG = ControlPage.class.getSimpleName();

    protected static ControlPage instance = null;
    protected ControlPage(Context context, boolean fullscreen) {
        super(context, fullscreen);
    }

    public static void initInstance(Context context, boolean fullscreen) {
        instance = new ControlPage(context, fullscreen);
    }

    public static ControlPage initViews() {
        if (instance == null) throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");

        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        // MainPage must be initialised first, because its initViews throws otherwise.
        return MainPage.initViews().getMenuLayerContainer();
    }

    @Override
    public ViewGroup createContainerView() {
        return rootView;
    }

    @Override
    public void onCreate() {
        ViewWrapper.of(rootView).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlPage.this.hidePage();
            }
        });
    }

    @Override
    public void onRelease() {
        
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onHide() {
        
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed, even when the page is already hidden.
            ControlPage.initViews().hidePage();
            handled = true;
        }
        return handled;
    }

    public void showPage() {
        destroy();
        getRootView().setVisibility(View.VISIBLE);
    }
    
    public void hidePage() {
        destroy();
        getRootView().setVisibility(View.GONE);
        // The status bar check runs on MainPage after AppConfig.shortDelayMs rather than during
        // the hide itself.
        MainPage.initViews().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Restore the dark status bar while an add-music page is still showing
                if (AddMusicPage.initViews().isShown() || SubscribeRadioPage.initViews().isShown()) {
                    MiuiStatusBarUtil.setStatusBarDarkMode((Activity) ControlPage.this.context, true, MiuiStatusBarUtil.isMiuiSystem());
                }
            }
        }, AppConfig.shortDelayMs);
    }
}
