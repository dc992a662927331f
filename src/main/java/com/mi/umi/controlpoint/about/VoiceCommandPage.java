/*
 * Lists numbered voice commands for a device, with a title and an optional device image, on one
 * singleton page. showCommands does all the filling on the UI thread: it reads the commands from a
 * string-array resource and rebuilds the list container from item_voice_command rows. It prefixes
 * each command with the hello_xiaomi string when the current device reports isV2. The page sets
 * status bar dark mode through MiuiStatusBarUtil, turning it on when the visibility callback
 * reports isShown false and off in onRelease. Back always returns to child "28".
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class VoiceCommandPage extends ViewStackUi {

    private static final String TAG = VoiceCommandPage.class.getSimpleName();
    protected static VoiceCommandPage instance = null;

    protected VoiceCommandPage(Context context, boolean isShown) {
        super(context, isShown);
    }

    public static void initInstance(Context context, boolean isShown) {
        instance = new VoiceCommandPage(context, isShown);
    }

    public static VoiceCommandPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_voice_command, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // title bar
        ViewWrapper.findById(rootView, R.id.top_container).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainAppPage.initViews().switchChildAnimated("28", true,
                        R.anim.push_left_in, R.anim.push_right_out);
            }
        });
    }

    @Override
    public void onRelease() {
        // Dark mode is turned off again when the page is released, undoing the change made in
        // onVisibilityChanged.
        MiuiStatusBarUtil.setStatusBarDarkMode((MiSoundActivity) context, false, MiuiStatusBarUtil.isMiuiSystem());
    }

    @Override
    public void onVisibilityChanged(boolean isShown) {
        if (isShown == false) {
            MiuiStatusBarUtil.setStatusBarDarkMode((MiSoundActivity) context, true, MiuiStatusBarUtil.isMiuiSystem());
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            MainAppPage.initViews().switchChildAnimated("28", true,
                    R.anim.push_left_in, R.anim.push_right_out);
            return true;
        }
        return false;
    }

    public void showCommands(final String title, final String imageUrl, final int commandsArrayRes) {
        // Posted so callers on any thread can use it. The arguments are final so the runnable can
        // capture them.
        initViews().post(new Runnable() {
            @Override
            public void run() {
                ViewWrapper.findById(rootView, R.id.title).setText2(title);

                // A null imageUrl clears the image, so an image from an earlier call does not
                // remain.
                if (imageUrl != null) {
                    ImageView deviceImage = (ImageView) ViewWrapper.findById(rootView, R.id.device_image).getView();
                    ((MiSoundActivity) context).imageCache.loadImage(deviceImage, imageUrl, false, null, -1);
                } else {
                    ViewWrapper.findById(rootView, R.id.device_image).setImageDrawable2((Drawable) null);
                }

                // The message title is the given title followed by the voice_command string, and
                // the view is then put in its selected state.
                ViewWrapper.findById(rootView, R.id.message_title).setText2(title + context.getString(R.string.voice_command));
                ViewWrapper.findById(rootView, R.id.message_title).setSelected(true);
                ViewWrapper.findById(rootView, R.id.you_can_see).setText2(context.getString(R.string.you_can_say));

                String[] voiceCommandList = context.getResources().getStringArray(commandsArrayRes);
                if (voiceCommandList != null) {
                    SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
                    // The prefix applies only when the activity has a device and that device
                    // reports isV2. With no device, the commands are shown as they are.
                    boolean hasHelloPrefix = soundContext != null && soundContext.soundDevice != null
                            && soundContext.soundDevice.isV2();

                    LinearLayout voiceCommandView = (LinearLayout) ViewWrapper.findById(rootView, R.id.voice_command_list_container).getView();
                    // Old rows are removed first, so repeated calls replace the list instead of
                    // adding to it.
                    voiceCommandView.removeAllViews();
                    int index = 1;
                    for (String command : voiceCommandList) {
                        View item = View.inflate(context, R.layout.item_voice_command, null);
                        // Rows are numbered from 1 in array order, formatted by
                        // DensityUtils.formatTwoDigits. An empty array leaves the container empty.
                        ViewWrapper.findById(item, R.id.no).setText2(DensityUtils.formatTwoDigits(index));
                        String content = hasHelloPrefix ? (context.getString(R.string.hello_xiaomi) + command) : command;
                        ViewWrapper.findById(item, R.id.command).setText2(content);
                        index += 1;
                        voiceCommandView.addView(item);
                    }
                }
            }
        });
    }
}
