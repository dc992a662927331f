/*
 * A full-screen popup layer drawn inside the main page's popup container, closed by clicking the
 * layer itself or pressing back. It follows MainPage's singleton pattern. Because its root comes
 * from MainPage, MainPage.initInstance must have run before this layer builds its views. show and
 * release switch the root's visibility after calling destroy.
 */
package com.mi.umi.controlpoint.layers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

/**
 * 跳出层
 */
public class PopupLayer extends ViewStackUi {
    private static final String TAG = PopupLayer.class.getSimpleName();

    protected static PopupLayer instance = null;

    protected PopupLayer(Context context, boolean autoInit) {
        super(context, autoInit);
    }

    public static void initInstance(Context context, boolean autoInit) {
        instance = new PopupLayer(context, autoInit);
    }

    public static PopupLayer initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        // The root is MainPage's popup_window_layer_container, returned by MainPage.release(),
        // rather than a newly inflated view.
        return MainPage.initViews().release();
    }

    @Override
    public ViewGroup createContainerView() {
        // Children go straight into the root, so the root and the container are the same view.
        return rootView;
    }

    @Override
    public void onCreate() {
        //click outside to dismiss
        ViewWrapper.of(rootView).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                release();
            }
        });
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean isConsumed = false;
        // Back is always consumed here and closes the popup.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            isConsumed = true;
            release();
        }
        return isConsumed;
    }

    public void show() {
        destroy();
        getRootView().setVisibility(View.VISIBLE);
    }

    /**
     * This release belongs to the popup and is separate from MainPage.release; it sets the popup
     * container to GONE.
     */
    public void release() {
        destroy();
        getRootView().setVisibility(View.GONE);
    }

}
