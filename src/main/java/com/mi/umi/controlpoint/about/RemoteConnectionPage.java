package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class RemoteConnectionPage extends ViewStackUi {

    private static final String TAG = RemoteConnectionPage.class.getSimpleName();
    /**
     * The single shared instance. It is null until initInstance runs, and each call to
     * initInstance replaces it with a new page.
     */
    protected static RemoteConnectionPage instance = null;

    protected RemoteConnectionPage(Context context, boolean isShown) {
        super(context, isShown);
    }

    public static void initInstance(Context context, boolean isShown) {
        instance = new RemoteConnectionPage(context, isShown);
    }

    public static RemoteConnectionPage initViews() {
        if (instance == null) {
            // Calling initViews before initInstance fails fast here, so callers that chain on the
            // result never get null.
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_remote_connection, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // title bar
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same animated switch the back key handler makes, so both ways out
                // leave the page alike.
                MainAppPage.initViews().switchChildAnimated("18", true, R.anim.push_left_in, R.anim.push_right_out);
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_help).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainAppPage.initViews().switchChild("17", false);
                // The help page is switched in first and is then told which help type to show;
                // both steps go through singletons.
                HelpPage.initViews().setHelpType(HelpPage.HelpType.HELP_TYPE_SOUND_SHARE);
            }
        });
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onVisibilityChanged(boolean isShown) {
        if (isShown == false) {
            // The work is posted on this page's view with a delay of AppConfig.shortDelayMs, so
            // the fields are filled after this callback has returned rather than inside it.
            initViews().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                    if (soundContext != null
                            && soundContext.soundDevice != null
                            && soundContext.soundDevice.ip != null) {
                        // network share paths of the device
                        ViewWrapper.findById(rootView, R.id.connect_addr_1).setText2("\\\\" + soundContext.soundDevice.ip);
                        ViewWrapper.findById(rootView, R.id.connect_addr_2).setText2("\\\\" + soundContext.soundDevice.ip);
                        ViewWrapper.findById(rootView, R.id.connect_addr_3).setText2("smb://" + soundContext.soundDevice.ip);
                    }
                }
            }, AppConfig.shortDelayMs);
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            MainAppPage.initViews().switchChildAnimated("18", true, R.anim.push_left_in, R.anim.push_right_out);
            // Consuming the back key keeps it from going further. Every other key returns false
            // and is left to the caller.
            return true;
        }
        return false;
    }
}
