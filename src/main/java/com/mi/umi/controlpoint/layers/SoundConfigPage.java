/*
 * Inflates the sound configuration layout and returns its child_ui_container as the container for
 * child layers. Every lifecycle hook is empty, and onKeyEvent returns false, so this layer handles
 * no keys itself.
 */
package com.mi.umi.controlpoint.layers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class SoundConfigPage extends UiLayer {
    private static final String TAG = SoundConfigPage.class.getSimpleName();

    protected static SoundConfigPage instance = null;
    protected SoundConfigPage(Context context, boolean fullscreen) {
        super(context, fullscreen);
    }
    
    public static void initInstance(Context context, boolean fullscreen) {
        instance = new SoundConfigPage(context, fullscreen);
    }
    
    /**
     * Throws RuntimeException until initInstance has created the shared instance.
     */
    public static SoundConfigPage initViews() {
        if (instance == null) throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        
        return instance; 
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup)View.inflate(this.context, R.layout.mi_sound_config_sound, null);
    }

    @Override
    public ViewGroup createContainerView() {
        // The container is looked up in the freshly inflated rootView, so the layout must include
        // a child_ui_container view.
        return (ViewGroup)ViewWrapper.findById(this.rootView, R.id.child_ui_container).getView();
    }

    @Override
    public void onCreate() {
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
        return false;
    }
}
