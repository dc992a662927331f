/*
 * Builds and drives a settings page for the connected sound device. onCreate attaches click
 * handlers to the page's rows and registers a mute listener and a volume listener with
 * MiSoundManager. refreshState, run from onPause and whenever onVisibilityChanged reports false,
 * re-reads device values through asynchronous fetch calls and local DatabaseManager config. The
 * fetch results are applied to views through the page's post, most of them only after checking
 * rootView. A private Handler carries message codes 1 to 4, which are shared by the click
 * handlers, the volume listener and the countdown that release() starts; onRelease removes the
 * listeners that onCreate registered.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.data.aidl.IntegerValue;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundEffect;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SettingLayer;
import com.mi.umi.controlpoint.dialog.DelayCloseMenu;
import com.mi.umi.controlpoint.dialog.ListMenuPanel;
import com.mi.umi.controlpoint.dialog.TrackNumberMenu;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.MyVolumeSeekBar;
import com.mi.umi.controlpoint.utils.UpgradePrompt;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Page kept as a single shared instance: callers create it with initInstance and reach it through
 * initViews, and the callbacks below also use initViews to reach post and isShown.
 */
public class SoundSettingPage extends ViewStackUi {
    private static final String TAG = SoundSettingPage.class.getSimpleName();

    /**
     * Set by initInstance; stays null until then, which is the case initViews rejects.
     */
    protected static SoundSettingPage instance = null;

    protected SoundSettingPage(Context ctx, boolean showed) {
        super(ctx, showed);
    }

    /**
     * Each call builds a new page and replaces any earlier instance, so callbacks that go through
     * initViews afterwards reach the new one.
     */
    public static void initInstance(Context ctx, boolean showed) {
        instance = new SoundSettingPage(ctx, showed);
    }

    /**
     * Returns the shared page without creating it and throws a RuntimeException if initInstance
     * has not run, so initInstance must come first.
     */
    public static SoundSettingPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }

        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        // Inflates the settings layout without a parent; every findById lookup below searches this
        // root.
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_option, null);
    }

    @Override
    public ViewGroup createContainerView() {
        // This page supplies no separate container view, so all of its content lives under
        // rootView.
        return null;
    }

    @Override
    public void onCreate() {
        // Pads the top by MiuiStatusBarUtil.statusBarHeight so the first row starts below the
        // status bar rather than under it.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back button: the same steps as the KEYCODE_BACK branch of onKeyEvent, so a
                // change to one path should be mirrored in the other. It switches MainAppPage to
                // child "1" using the push-left-in / push-right-out pair.
                MainAppPage.initViews().switchChildAnimated("1", true,
                        R.anim.push_left_in, R.anim.push_right_out);

                SoundContext ctx = ((MiSoundActivity) context).getSoundContext();
                // showDevice runs only when both the SoundContext and its soundDevice exist;
                // without a device the page switch still happens.
                if (ctx != null && ctx.soundDevice != null) {
                    SettingLayer.getInstance().showDevice(ctx.soundDevice.name);
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_sound_effect).setOnClick(new View.OnClickListener() {
            // Each anonymous listener holds its own lastClickTime, so the debounce of one row does
            // not block clicks on another.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                // Ignores clicks that come within 1000 ms of the last accepted one. Example:
                // clicks at 0 ms and 700 ms both read lastClickTime; only the first passes, and a
                // click at 1200 ms passes again.
                if (curTime - lastClickTime > 1 * 1000) {
                    lastClickTime = curTime;

                    // When the feature check fails, the upgrade dialog is shown instead of the
                    // action. The same pattern guards the other effect rows below.
                    if (SoundDevice.isFeatureSupported((MiSoundActivity) context)) {
                        MainAppPage.initViews().switchChildAnimated("19", false,
                                R.anim.push_right_in, R.anim.push_left_out);

                        // Switches to child "19" first and then loads SoundEffectPage with
                        // BACK_TO_SETTING_OPTION as its back target.
                        SoundEffectPage.initViews()
                                .load(SoundEffectPage.BackTarget.BACK_TO_SETTING_OPTION);
                    } else {
                        UpgradePrompt.showUpgradeDialog(((MiSoundActivity) context));
                    }
                }
            }
        });

        // Starts unselected; the real value arrives later from fetchIsBassBoost in refreshState.
        ViewWrapper.findById(rootView, R.id.btn_volume_fade).setSelected(false);
        ViewWrapper.findById(rootView, R.id.btn_volume_fade).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                if (curTime - lastClickTime > 1 * 1000) {
                    lastClickTime = curTime;

                    if (SoundDevice.isFeatureSupported((MiSoundActivity) context)) {
                        // Reads the selected state, flips it on screen at once and sends the new
                        // value to setBassBoost. Nothing here reads the device back, so the row
                        // only resyncs on the next refreshState.
                        boolean checked = ViewWrapper.findById(rootView, R.id.btn_volume_fade).isSelected();
                        ViewWrapper.findById(rootView, R.id.btn_volume_fade).setSelected(!checked);
                        MiSoundManager.getInstance().setBassBoost(!checked);
                    } else {
                        UpgradePrompt.showUpgradeDialog(((MiSoundActivity) context));
                    }
                }
            }
        });

        // Starts unselected; refreshState and handler message 1 set it from fetchIsLedOn.
        ViewWrapper.findById(rootView, R.id.btn_bluetooth_switch).setSelected(false);
        ViewWrapper.findById(rootView, R.id.btn_bluetooth_switch).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                // 3000 ms debounce, the same length as the delay of message 1, so a new toggle is
                // accepted only once the previous check could have run.
                if (curTime - lastClickTime > 3 * 1000) {
                    lastClickTime = curTime;

                    boolean checked = ViewWrapper.findById(rootView, R.id.btn_bluetooth_switch).isSelected();
                    ViewWrapper.findById(rootView, R.id.btn_bluetooth_switch).setSelected(!checked);

                    // The three dependent rows follow the new switch value. Example: if checked
                    // was false, the switch becomes selected and all three rows become enabled.
                    ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable_container).setEnabled(!checked);
                    ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable).setEnabled(!checked);
                    ViewWrapper.findById(rootView, R.id.btn_bluetooth_rc_pair).setEnabled(!checked);

                    // The loading indicator stays up until message 1 fires three seconds later, or
                    // until onRelease hides it.
                    MainPage.initViews().showLoading();

                    MiSoundManager.getInstance().setLedOn(!checked);

                    // Removing any pending message 1 before sending keeps a single check queued,
                    // even if toggles somehow stack up.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 3 * 1000);
                }
            }
        });

        // The dependent rows start disabled and are enabled only after the LED state is read as
        // true.
        ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable_container).setEnabled(false);
        ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable).setEnabled(false);
        ViewWrapper.findById(rootView, R.id.btn_bluetooth_rc_pair).setEnabled(false);
        ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable).setSelected(false);
        // Same optimistic-toggle-then-recheck pattern as the switch above, but for setKeyToneOn,
        // with message 2 doing the delayed re-read.
        ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                if (curTime - lastClickTime > 3 * 1000) {
                    lastClickTime = curTime;

                    boolean checked = ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable).isSelected();
                    ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable).setSelected(!checked);
                    // Logs the value being sent; the matching log in message 2 prints the value
                    // read back from the device.
                    Log.i(TAG, "btn_bluetooth_discoverable==========" + !checked);

                    MainPage.initViews().showLoading();

                    MiSoundManager.getInstance().setKeyToneOn(!checked);

                    // Message 2 hides the loading indicator and reads the key-tone state back
                    // after three seconds.
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, 3 * 1000);
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_bluetooth_rc_pair).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No debounce or feature check here; a click only switches MainAppPage to child
                // "31".
                MainAppPage.initViews().switchChild("31", false);
            }
        });

        // Starts unselected until fetchIsVirtualizer in refreshState reports the device value.
        ViewWrapper.findById(rootView, R.id.btn_record_channel_play_position).setSelected(false);
        ViewWrapper.findById(rootView, R.id.btn_record_channel_play_position).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                if (curTime - lastClickTime > 1 * 1000) {
                    lastClickTime = curTime;

                    if (SoundDevice.isFeatureSupported((MiSoundActivity) context)) {
                        boolean checked = ViewWrapper.findById(rootView, R.id.btn_record_channel_play_position).isSelected();
                        ViewWrapper.findById(rootView, R.id.btn_record_channel_play_position).setSelected(!checked);
                        // Sends the flipped value without a read-back; fetchIsVirtualizer in the
                        // next refreshState reconciles it.
                        MiSoundManager.getInstance().setVirtualizer(!checked);
                    } else {
                        UpgradePrompt.showUpgradeDialog(((MiSoundActivity) context));
                    }
                }
            }
        });

        // Starts unselected until fetchIsEqualizerOn in refreshState reports the device value.
        ViewWrapper.findById(rootView, R.id.btn_ch_key_report_channel_name).setSelected(false);
        ViewWrapper.findById(rootView, R.id.btn_ch_key_report_channel_name).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                if (curTime - lastClickTime > 1 * 1000) {
                    lastClickTime = curTime;

                    if (SoundDevice.isFeatureSupported((MiSoundActivity) context)) {

                        boolean checked = ViewWrapper.findById(rootView, R.id.btn_ch_key_report_channel_name).isSelected();
                        ViewWrapper.findById(rootView, R.id.btn_ch_key_report_channel_name).setSelected(!checked);

                        // Same toggle pattern as the rows above, with the new value passed to
                        // setEqualizerOn.
                        MiSoundManager.getInstance().setEqualizerOn(!checked);
                    } else {
                        UpgradePrompt.showUpgradeDialog(((MiSoundActivity) context));
                    }
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_by_system_volume).setSelected(false);
        // Mute toggle, with no debounce and no feature check.
        ViewWrapper.findById(rootView, R.id.btn_by_system_volume).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ViewWrapper.findById(rootView, R.id.btn_by_system_volume).isSelected();
                ViewWrapper.findById(rootView, R.id.btn_by_system_volume).setSelected(!checked);

                MiSoundManager.getInstance().setMuted(!checked);

                // Passes the old state, which is the inverse of the new mute value. Example: with
                // checked false the row becomes selected, setMuted(true) is sent and
                // dispatchVisibility(false) disables the volume controls.
                dispatchVisibility(checked);
            }
        });

        //音量调整条
        MyVolumeSeekBar volumeSeekBar = (MyVolumeSeekBar) ViewWrapper.findById(rootView, R.id.volume_seek_bar).getView();
        // Range is 0 to 100, the same bounds the decrease and increase buttons clamp to.
        volumeSeekBar.setTrackColor(0xffe5e5e5);
        volumeSeekBar.setTrackHeightInDip(2);
        volumeSeekBar.setMax(100);
        volumeSeekBar.setProgress(0);
        // The same bitmap is passed for both thumb states.
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.volume_btn);
        volumeSeekBar.setThumbBitmaps(bmp, bmp);
        volumeSeekBar.setOnProgressChangedListener(new MyVolumeSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                // Dropping a pending message 3 means a device volume report from the last second
                // cannot pull the bar back while the user is dragging.
                handler.removeMessages(3);

                ViewWrapper.findById(rootView, R.id.volume_value).setText2(String.valueOf(progress));
                // Each change is sent twice, once with true and once with false as the second
                // argument. The +/- buttons below do the same.
                MiSoundManager.getInstance().setVolume(progress, true);
                MiSoundManager.getInstance().setVolume(progress, false);
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_decrease).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyVolumeSeekBar volumeSeekBar = (MyVolumeSeekBar) ViewWrapper.findById(rootView, R.id.volume_seek_bar).getView();
                if (volumeSeekBar != null) {
                    int volume = volumeSeekBar.getProgress();
                    // Steps down by 2 and clamps at 0. Example: progress 1 gives -1, which becomes
                    // 0; progress 50 gives 48.
                    volume = (volume - 2) < 0 ? 0 : (volume - 2);

                    ViewWrapper.findById(rootView, R.id.volume_value).setText2(String.valueOf(volume));
                    // The label and the seek bar are updated before the value is sent, so the
                    // screen changes even if the device call is slow.
                    volumeSeekBar.setProgress(volume);

                    MiSoundManager.getInstance().setVolume(volume, true);
                    MiSoundManager.getInstance().setVolume(volume, false);
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_increase).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyVolumeSeekBar volumeSeekBar = (MyVolumeSeekBar) ViewWrapper.findById(rootView, R.id.volume_seek_bar).getView();
                if (volumeSeekBar != null) {
                    int volume = volumeSeekBar.getProgress();
                    // Steps up by 2 and clamps at 100. Example: progress 99 gives 101, which
                    // becomes 100.
                    volume = (volume + 2) > 100 ? 100 : (volume + 2);

                    ViewWrapper.findById(rootView, R.id.volume_value).setText2(String.valueOf(volume));
                    volumeSeekBar.setProgress(volume);

                    MiSoundManager.getInstance().setVolume(volume, true);
                    MiSoundManager.getInstance().setVolume(volume, false);
                }
            }
        });

        // Assigned here and removed in onRelease, so it exists only between those two calls.
        systemVolumeListener = new MiSoundManager.OnMuteListener() {
            @Override
            public void onMuteChanged(final boolean mute) {
                // The callback may come from any thread, so the view work goes through the page's
                // post and skips out when rootView is gone.
                SoundSettingPage.initViews().post(new Runnable() {
                    @Override
                    public void run() {
                        if (rootView != null) {
                            ViewWrapper.findById(rootView, R.id.btn_by_system_volume).setSelected(mute);
                            // Mute disables the volume controls and unmute enables them, the same
                            // mapping the mute row click uses.
                            dispatchVisibility(!mute);
                        }
                    }
                });
            }
        };

        // Device volume reports are coalesced: each report cancels the previous pending message 3
        // and reschedules it for one second later.
        volumeListener = new MiSoundManager.OnVolumeListener() {
            @Override
            public void onVolumeChanged(final int volume) {
                handler.removeMessages(3);
                // Example: reports of 40 and then 45 half a second apart leave only the 45
                // message, which message 3 applies a second after the second report.
                handler.sendMessageDelayed(handler.obtainMessage(3, volume, 0), 1 * 1000);
            }
        };

        // Registration happens once per onCreate; onRelease removes both listeners and nulls the
        // fields.
        MiSoundManager.getInstance().addMuteListener(systemVolumeListener);
        MiSoundManager.getInstance().addVolumeListener(volumeListener);

        String versionType = context.getString(R.string.version_type);
        // The voice actor and voice detail rows are shown and wired only when the version_type
        // string equals "devel"; otherwise both are hidden.
        if (versionType != null && "devel".equals(versionType)) {
            ViewWrapper.findById(rootView, R.id.btn_voice_actor).show();
            ViewWrapper.findById(rootView, R.id.btn_voice_detail).show();

            ViewWrapper.findById(rootView, R.id.btn_voice_actor).setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the selected list index, written by a menu selection or by
                    // fetchAudioOutput in refreshState; a missing tag opens the menu at index 0.
                    Integer posTag = (Integer) ViewWrapper.findById(rootView, R.id.btn_voice_actor).getTag();
                    int selPos = (posTag != null) ? posTag.intValue() : 0;

                    // The ControlPage is shown and switched to child "24" before the list menu
                    // opens, so the menu has a host page.
                    ControlPage.initViews().showPage();
                    ControlPage.initViews().switchChild("24", true);

                    ListMenuPanel.initViews().showMenu(context.getString(R.string.voice_actor),
                            buildVoiceActorList(), selPos, new ListMenuPanel.ItemSelectListener() {
                                @Override
                                public void onItemSelected(final int index, final HashMap<String, Object> item) {
                                    // The selection is applied through post: it stores the index
                                    // as the tag, shows the item's title and passes the item's id
                                    // to onWarning.
                                    SoundSettingPage.initViews().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewWrapper.findById(rootView, R.id.btn_voice_actor).setTag(index);
                                            ViewWrapper.findById(rootView, R.id.voice_actor).setText2((String) item.get("title"));

                                            MiSoundManager.getInstance().onWarning((String) item.get("id"));
                                        }
                                    });
                                }
                            }, new ListMenuPanel.CloseListener() {
                        @Override
                        public void onClosed() {
                        }
                    });
                }
            });

            ViewWrapper.findById(rootView, R.id.btn_voice_detail).setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens MainAppPage child "27" with the forward animation pair.
                    MainAppPage.initViews().switchChildAnimated("27", false,
                            R.anim.push_right_in, R.anim.push_left_out);
                }
            });
        } else {
            ViewWrapper.findById(rootView, R.id.btn_voice_actor).gone();
            ViewWrapper.findById(rootView, R.id.btn_voice_detail).gone();
        }

        ViewWrapper.findById(rootView, R.id.btn_show_float_microphone).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the new state as the string "true" or "false". refreshState treats a
                // missing or empty value as true.
                boolean checked = ViewWrapper.findById(rootView, R.id.btn_show_float_microphone).isSelected();
                ViewWrapper.findById(rootView, R.id.btn_show_float_microphone).setSelected(!checked);

                // A DatabaseManager is opened and closed for each click; the other config rows
                // follow the same open, save, close order.
                DatabaseManager dbm = new DatabaseManager(context);
                dbm.saveConfig("show_float_microphone", String.valueOf(!checked));
                dbm.close();
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_voice_search_report_music_name).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ViewWrapper.findById(rootView, R.id.btn_voice_search_report_music_name).isSelected();
                ViewWrapper.findById(rootView, R.id.btn_voice_search_report_music_name).setSelected(!checked);
                // Flips the row and calls setMiotEnabled with the new value and null; the row is
                // re-read only by fetchIsMiotBound in refreshState.
                MiSoundManager.getInstance().setMiotEnabled(!checked, null);
            }
        });

        //关闭定时
        ViewWrapper.findById(rootView, R.id.btn_set_delay_close).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlPage.initViews().showPage();

                // Shows ControlPage child "8" with no animations and then attaches the close
                // listener.
                ControlPage.initViews().switchChildWithAnimations("8", false, null, null);

                // When the menu closes, release() runs one second later to read the alarm state
                // again and restart or clear the countdown.
                DelayCloseMenu.initViews().setListener(new DelayCloseMenu.DelayCloseListener() {
                    @Override
                    public void onClosed() {
                        SoundSettingPage.initViews().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                release();
                            }
                        }, 1 * 1000);
                    }
                });
            }
        });

        //关闭任务
        ViewWrapper.findById(rootView, R.id.btn_by_track_number_to_close).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded by the feature check; on failure only the upgrade dialog appears.
                if (SoundDevice.isFeatureSupported((MiSoundActivity) context)) {
                    Integer numberTag = (Integer) ViewWrapper.findById(rootView, R.id.track_number).getTag();
                    // The last confirmed number is stored as the tag on track_number; a missing or
                    // negative tag opens the menu at 0.
                    int selNumber = (numberTag != null && numberTag.intValue() >= 0) ? numberTag.intValue() : 0;

                    ControlPage.initViews().showPage();
                    ControlPage.initViews().switchChildWithAnimations("22", false, null, null);

                    TrackNumberMenu.initViews().showTrackNumber(new TrackNumberMenu.NumberCallback() {
                        @Override
                        public void onNumberConfirmed(int number) {
                            // A number of 0 or less shows not_delay_to_close; otherwise the plural
                            // string is chosen by count. Example: 3 picks the plural form for 3
                            // and formats 3 into it.
                            if (number <= 0) {
                                ViewWrapper.findById(rootView, R.id.track_number).setText2(context.getString(R.string.not_delay_to_close));
                            } else {
                                ViewWrapper.findById(rootView, R.id.track_number).setText2(
                                        context.getResources().getQuantityString(R.plurals.after_song_number,
                                                number, Integer.valueOf(number)));
                            }

                            // The tag is updated immediately, so reopening the menu before the
                            // re-read starts from the confirmed number.
                            ViewWrapper.findById(rootView, R.id.track_number).setTag(number);

                            // One second later refreshTrackNumber overwrites the label and tag
                            // with what fetchAlarmVolume returns.
                            SoundSettingPage.initViews().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshTrackNumber();
                                }
                            }, 1 * 1000);
                        }
                    }, selNumber);
                } else {
                    UpgradePrompt.showUpgradeDialog(((MiSoundActivity) context));
                }
            }
        });

        // On a pad device the lock screen row is hidden and never wired; refreshState also skips
        // reading its config there.
        if (DensityUtils.isPadDevice(context)) {
            Log.i(TAG, "isPadDevice==============Disable LockScreen");
            ViewWrapper.findById(rootView, R.id.lock_screen_container).gone();
        } else {
            ViewWrapper.findById(rootView, R.id.lock_screen_container).show();

            ViewWrapper.findById(rootView, R.id.btn_lock_screen_switch).setSelected(false);
            ViewWrapper.findById(rootView, R.id.btn_lock_screen_switch).setOnClick(new View.OnClickListener() {
                private long lastClickTime = 0;
                @Override
                public void onClick(View v) {
                    long curTime = System.currentTimeMillis();
                    // 500 ms debounce on this row, shorter than the 1 s and 3 s used elsewhere.
                    if(curTime - lastClickTime > 500L) {
                        lastClickTime = curTime;
                        boolean checked = ViewWrapper.findById(rootView, R.id.btn_lock_screen_switch).isSelected();
                        ViewWrapper.findById(rootView, R.id.btn_lock_screen_switch).setSelected(!checked);

                        DatabaseManager dbm = new DatabaseManager(context);
                        // Saved as "true" or "false"; refreshState treats a missing or empty value
                        // as true.
                        dbm.saveConfig("lock_screen_switch", String.valueOf(!checked));
                        dbm.close();
                    }
                }
            });
        }


        // Both history switches start unselected; refreshState reads them and treats only the
        // exact string "true" as on.
        ViewWrapper.findById(rootView, R.id.try_listen_history_container).show();
        ViewWrapper.findById(rootView, R.id.btn_song_listen_history_switch).setSelected(false);
        ViewWrapper.findById(rootView, R.id.btn_song_listen_history_switch).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ViewWrapper.findById(rootView, R.id.btn_song_listen_history_switch).isSelected();
                ViewWrapper.findById(rootView, R.id.btn_song_listen_history_switch).setSelected(!checked);

                DatabaseManager dbm = new DatabaseManager(context);
                // The saved key differs from the song row only in its prefix; refreshState reads
                // the same two keys back.
                dbm.saveConfig("SongTryListenHistory", String.valueOf(!checked));
                dbm.close();
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_radio_listen_history_switch).setSelected(false);
        ViewWrapper.findById(rootView, R.id.btn_radio_listen_history_switch).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ViewWrapper.findById(rootView, R.id.btn_radio_listen_history_switch).isSelected();
                ViewWrapper.findById(rootView, R.id.btn_radio_listen_history_switch).setSelected(!checked);

                DatabaseManager dbm = new DatabaseManager(context);
                dbm.saveConfig("RadioTryListenHistory", String.valueOf(!checked));
                dbm.close();
            }
        });


        SoundContext soundContext = ((MiSoundActivity) context).getSoundContext();
        // The remote connection row is shown and wired only when a device exists and reports
        // supportsFeature(17); this is checked once, in onCreate.
        if (soundContext != null && soundContext.soundDevice != null && soundContext.soundDevice.supportsFeature(17)) {
            ViewWrapper.findById(rootView, R.id.btn_remote_connection).show();

            ViewWrapper.findById(rootView, R.id.btn_remote_connection).setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainAppPage.initViews().switchChild("16", false);
                }
            });
        } else {
            ViewWrapper.findById(rootView, R.id.btn_remote_connection).gone();
        }

        // The network diagnosis, reset and about rows have no debounce and only switch MainAppPage
        // to children "23", "9" and "10".
        ViewWrapper.findById(rootView, R.id.btn_network_diagnosis).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainAppPage.initViews().switchChild("23", false);
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_reset_system).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainAppPage.initViews().switchChild("9", false);
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_about).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainAppPage.initViews().switchChild("10", false);
            }
        });
    }

    @Override
    public void onRelease() {
        // The loading indicator is hidden in case a toggle is still waiting on message 1 or 2.
        MainPage.initViews().hideLoading();

        // All four message codes are cleared, so none of the handler paths fires after release.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);

        // Removing the listener and then nulling the field lets a later onCreate register fresh
        // instances.
        MiSoundManager.getInstance().removeMuteListener(systemVolumeListener);
        systemVolumeListener = null;

        MiSoundManager.getInstance().removeVolumeListener(volumeListener);
        volumeListener = null;
    }

    @Override
    public void onVisibilityChanged(boolean state) {
        // Refreshes only when the state is false; a true state does nothing here.
        if (!state) {
            refreshState();
        }
    }

    @Override
    public void onHide() {
        // Stops the countdown; message 4 also stops rescheduling once isShown is false.
        handler.removeMessages(4);
    }

    /**
     * Nothing is refreshed on resume.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
        // A full refresh of device and config values runs on every pause.
        refreshState();
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Only the back key is consumed (returns true); any other key returns false so it can be
        // handled elsewhere.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            MainAppPage.initViews().switchChildAnimated("1", true,
                    R.anim.push_left_in, R.anim.push_right_out);

            SoundContext ctx = ((MiSoundActivity) context).getSoundContext();
            if (ctx != null && ctx.soundDevice != null) {
                SettingLayer.getInstance().showDevice(ctx.soundDevice.name);
            }
            return true;
        }
        return false;
    }

    /**
     * Re-reads every value shown on the page. Device rows are read through asynchronous fetches,
     * and the switches stored by this page are read from DatabaseManager synchronously.
     */
    private void refreshState() {
        SoundContext ctx = ((MiSoundActivity) context).getSoundContext();

        // The sound effect, bluetooth, system voice and voice assistant containers are shown only
        // for a non-virtual device whose deviceType is "sound"; otherwise all four are hidden and
        // their fetches skipped.
        if (ctx != null && ctx.soundDevice != null
                && "sound".equals(ctx.soundDevice.deviceType)
                && !ctx.soundDevice.virtualDevice) {
            ViewWrapper.findById(rootView, R.id.sound_effect_container).show();
            // Clears the effect label; hide() fills it once fetchSoundEffect returns.
            ViewWrapper.findById(rootView, R.id.sound_effect).setText2("");
            hide();

            ViewWrapper.findById(rootView, R.id.bluetooth_container).show();
            // The dependent rows are disabled until the LED result arrives, so they cannot be used
            // against a stale state.
            ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable_container).setEnabled(false);
            ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable).setEnabled(false);
            ViewWrapper.findById(rootView, R.id.btn_bluetooth_rc_pair).setEnabled(false);
            MiSoundManager.getInstance().fetchIsLedOn(new MiSoundManager.OnResultListener() {
                @Override
                public void onResult(final AidlPayload result) {
                    SoundSettingPage.initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            BooleanPayload ret = (BooleanPayload) result;

                            // A null payload counts as false; the same rule is used in every
                            // BooleanPayload callback in this class.
                            boolean enabled = (ret != null) ? ret.enabled : false;
                            if (rootView != null) {
                                ViewWrapper.findById(rootView, R.id.btn_bluetooth_switch).setSelected(enabled);

                                ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable_container).setEnabled(enabled);
                                ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable).setEnabled(enabled);
                                ViewWrapper.findById(rootView, R.id.btn_bluetooth_rc_pair).setEnabled(enabled);
                            }
                        }
                    });
                }
            });
            MiSoundManager.getInstance().fetchIsKeyToneOn(new MiSoundManager.OnResultListener() {
                @Override
                public void onResult(final AidlPayload result) {
                    SoundSettingPage.initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            BooleanPayload ret = (BooleanPayload) result;

                            boolean enabled = (ret != null) ? ret.enabled : false;
                            if (rootView != null) {
                                ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable).setSelected(enabled);
                                Log.i(TAG, "btn_bluetooth_discoverable==========" + enabled);
                            }
                        }
                    });
                }
            });

            ViewWrapper.findById(rootView, R.id.system_voice_container).show();
            ViewWrapper.findById(rootView, R.id.voice_assistant_container).show();

            DatabaseManager dbm = new DatabaseManager(context);
            String showFloatOnScreen = dbm.getConfig("show_float_microphone");
            // A missing or empty value counts as on; only a stored value other than "true" turns
            // the row off.
            boolean checked = (showFloatOnScreen == null || showFloatOnScreen.isEmpty() || "true".equals(showFloatOnScreen));
            ViewWrapper.findById(rootView, R.id.btn_show_float_microphone).setSelected(checked);
            dbm.close();
            MiSoundManager.getInstance().fetchIsMiotBound(new MiSoundManager.OnResultListener() {
                @Override
                public void onResult(final AidlPayload result) {
                    SoundSettingPage.initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            BooleanPayload ret = (BooleanPayload) result;

                            // Any result other than a non-null payload with enabled true leaves
                            // the row unselected.
                            if (ret != null && ret.enabled) {
                                ViewWrapper.findById(rootView, R.id.btn_voice_search_report_music_name).setSelected(true);
                            } else {
                                ViewWrapper.findById(rootView, R.id.btn_voice_search_report_music_name).setSelected(false);
                            }
                        }
                    });
                }
            });
            MiSoundManager.getInstance().fetchDeviceInfo(new MiSoundManager.OnResultListener() {
                @Override
                public void onResult(final AidlPayload result) {
                    SoundSettingPage.initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            BooleanPayload ret = (BooleanPayload) result;

                            // The fetchDeviceInfo result is read as a BooleanPayload and drives
                            // the mute row; its inverse enables the volume controls.
                            boolean enabled = (ret != null) ? ret.enabled : false;
                            if (rootView != null) {
                                ViewWrapper.findById(rootView, R.id.btn_by_system_volume).setSelected(enabled);
                                dispatchVisibility(!enabled);
                            }
                        }
                    });
                }
            });
            MiSoundManager.getInstance().fetchVolume(new MiSoundManager.OnLongResultListener() {
                @Override
                public void onLongResult(final long result) {
                    SoundSettingPage.initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            if (rootView != null) {
                                MyVolumeSeekBar volumeSeekBar = (MyVolumeSeekBar) ViewWrapper.findById(rootView, R.id.volume_seek_bar).getView();
                                if (volumeSeekBar != null) {
                                    ViewWrapper.findById(rootView, R.id.volume_value).setText2(String.valueOf(result));
                                    // The long result is cast to int for the seek bar, while the
                                    // label shows the long value.
                                    volumeSeekBar.setProgress((int) result);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // Hides the four device-specific containers; the rows below are still refreshed
            // whatever the device type.
            ViewWrapper.findById(rootView, R.id.sound_effect_container).gone();
            ViewWrapper.findById(rootView, R.id.bluetooth_container).gone();
            ViewWrapper.findById(rootView, R.id.system_voice_container).gone();
            ViewWrapper.findById(rootView, R.id.voice_assistant_container).gone();
        }

        // Bass boost, equalizer and virtualizer are fetched for any device, including the case
        // where the containers above were hidden.
        MiSoundManager.getInstance().fetchIsBassBoost(new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(final AidlPayload result) {
                SoundSettingPage.initViews().post(new Runnable() {
                    @Override
                    public void run() {
                        BooleanPayload ret = (BooleanPayload) result;
                        boolean enabled = (ret != null) ? ret.enabled : false;
                        if (rootView != null) {
                            ViewWrapper.findById(rootView, R.id.btn_volume_fade).setSelected(enabled);
                        }
                    }
                });
            }
        });
        MiSoundManager.getInstance().fetchIsEqualizerOn(new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(final AidlPayload result) {
                SoundSettingPage.initViews().post(new Runnable() {
                    @Override
                    public void run() {
                        BooleanPayload ret = (BooleanPayload) result;
                        boolean enabled = (ret != null) ? ret.enabled : false;
                        if (rootView != null) {
                            ViewWrapper.findById(rootView, R.id.btn_ch_key_report_channel_name).setSelected(enabled);
                        }
                    }
                });
            }
        });
        MiSoundManager.getInstance().fetchIsVirtualizer(new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(final AidlPayload result) {
                SoundSettingPage.initViews().post(new Runnable() {
                    @Override
                    public void run() {
                        BooleanPayload ret = (BooleanPayload) result;
                        boolean enabled = (ret != null) ? ret.enabled : false;
                        if (rootView != null) {
                            ViewWrapper.findById(rootView, R.id.btn_record_channel_play_position).setSelected(enabled);
                        }
                    }
                });
            }
        });
        // release() refreshes the alarm countdown and refreshTrackNumber refreshes the track-count
        // label; both answer asynchronously.
        release();
        refreshTrackNumber();

        MiSoundManager.getInstance().fetchAudioOutput(new MiSoundManager.OnStringResultListener() {
            @Override
            public void onResult(final String result) {
                if (result != null) {
                    SoundSettingPage.initViews().post(new Runnable() {
                        @Override
                        public void run() {
                            // The tag index set for each id must match the position of that id in
                            // buildVoiceActorList, since the menu opens at this tag. An unmatched
                            // result leaves both the label and the tag unchanged.
                            if ("syn_chnsnt_zhilingf".equals(result)) {
                                ViewWrapper.findById(rootView, R.id.voice_actor).setText2(context.getString(R.string.syn_chnsnt_zhilingf));
                                ViewWrapper.findById(rootView, R.id.btn_voice_actor).setTag(0);
                            } else if ("syn_chnsnt_gdgm".equals(result)) {
                                ViewWrapper.findById(rootView, R.id.voice_actor).setText2(context.getString(R.string.syn_chnsnt_gdgm));
                                ViewWrapper.findById(rootView, R.id.btn_voice_actor).setTag(1);
                            } else if ("syn_chnsnt_geyou".equals(result)) {
                                ViewWrapper.findById(rootView, R.id.voice_actor).setText2(context.getString(R.string.syn_chnsnt_geyou));
                                ViewWrapper.findById(rootView, R.id.btn_voice_actor).setTag(2);
                            }else if("syn_chnsnt_anonyf".equals(result)) {
                                ViewWrapper.findById(rootView, R.id.voice_actor).setText2(context.getString(R.string.syn_chnsnt_anonyf));
                                ViewWrapper.findById(rootView, R.id.btn_voice_actor).setTag(3);
                            }else if("syn_chnsnt_gqlanf".equals(result)) {
                                ViewWrapper.findById(rootView, R.id.voice_actor).setText2(context.getString(R.string.syn_chnsnt_gqlanf));
                                ViewWrapper.findById(rootView, R.id.btn_voice_actor).setTag(4);
                            }
                        }
                    });
                }
            }
        });

        // A single DatabaseManager serves all of the config reads below and is closed at the end.
        DatabaseManager dbm = new DatabaseManager(context);
        if (DensityUtils.isPadDevice(context)) {
            Log.i(TAG, "isPadDevice==============Disable LockScreen");
        } else {
            String lockScreen = dbm.getConfig("lock_screen_switch");
            boolean checked = (lockScreen == null || lockScreen.isEmpty() || "true".equals(lockScreen));
            ViewWrapper.findById(rootView, R.id.btn_lock_screen_switch).setSelected(checked);
        }

        String tryListen = dbm.getConfig("SongTryListenHistory");
        // Unlike the lock screen and float microphone rows, these default to off: only a stored
        // "true" selects them.
        boolean Checked = (tryListen != null && "true".equals(tryListen));
        ViewWrapper.findById(rootView, R.id.btn_song_listen_history_switch).setSelected(Checked);

        String tryListen1 = dbm.getConfig("RadioTryListenHistory");
        boolean Checked1 = (tryListen1 != null && "true".equals(tryListen1));
        ViewWrapper.findById(rootView, R.id.btn_radio_listen_history_switch).setSelected(Checked1);
        dbm.close();
    }

    /**
     * Held so onRelease can remove the same instance it registered.
     */
    private MiSoundManager.OnMuteListener systemVolumeListener = null;

    /**
     * Held for the same removal in onRelease.
     */
    private MiSoundManager.OnVolumeListener volumeListener = null;

    /**
     * Enables or disables the +/- buttons and the seek bar together, and switches the label and
     * value colors between the first and second font colors.
     */
    private void dispatchVisibility(boolean enabled) {
        ViewWrapper.findById(rootView, R.id.btn_increase).setEnabled(enabled);
        ViewWrapper.findById(rootView, R.id.btn_decrease).setEnabled(enabled);
        ViewWrapper.findById(rootView, R.id.volume_seek_bar).setEnabled(enabled);

        if (enabled) {
            ViewWrapper.findById(rootView, R.id.voice_volume_adjust).setTextColor2(context.getResources().getColor(R.color.first_font_black_color));
            ViewWrapper.findById(rootView, R.id.volume_value).setTextColor2(context.getResources().getColor(R.color.first_highlight_color));
        } else {
            ViewWrapper.findById(rootView, R.id.voice_volume_adjust).setTextColor2(context.getResources().getColor(R.color.second_font_black_color));
            ViewWrapper.findById(rootView, R.id.volume_value).setTextColor2(context.getResources().getColor(R.color.second_font_black_color));
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the page. Codes: 1 rechecks the LED, 2 rechecks the key tone, 3 applies a device
     * volume, 4 ticks the countdown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    // Drops any duplicate 1 still queued before hiding the loading indicator and
                    // reading the LED state back.
                    handler.removeMessages(1);
                    MainPage.initViews().hideLoading();

                    MiSoundManager.getInstance().fetchIsLedOn(new MiSoundManager.OnResultListener() {
                        @Override
                        public void onResult(final AidlPayload result) {
                            SoundSettingPage.initViews().post(new Runnable() {
                                @Override
                                public void run() {
                                    BooleanPayload ret = (BooleanPayload) result;

                                    boolean enabled = (ret != null) ? ret.enabled : false;
                                    if (rootView != null) {
                                        ViewWrapper.findById(rootView, R.id.btn_bluetooth_switch).setSelected(enabled);

                                        ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable_container).setEnabled(enabled);
                                        ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable).setEnabled(enabled);
                                        ViewWrapper.findById(rootView, R.id.btn_bluetooth_rc_pair).setEnabled(enabled);
                                    }
                                }
                            });
                        }
                    });
                }
                break;

                case 2: {
                    // Same as code 1, but reads back the key tone for the discoverable row.
                    handler.removeMessages(2);
                    MainPage.initViews().hideLoading();

                    MiSoundManager.getInstance().fetchIsKeyToneOn(new MiSoundManager.OnResultListener() {
                        @Override
                        public void onResult(final AidlPayload result) {
                            SoundSettingPage.initViews().post(new Runnable() {
                                @Override
                                public void run() {
                                    BooleanPayload ret = (BooleanPayload) result;

                                    boolean enabled = (ret != null) ? ret.enabled : false;
                                    if (rootView != null) {
                                        Log.i(TAG, "btn_bluetooth_discoverable==========" + enabled);
                                        ViewWrapper.findById(rootView, R.id.btn_bluetooth_discoverable).setSelected(enabled);
                                    }
                                }
                            });
                        }
                    });
                }
                break;

                case 3: {
                    // arg1 carries the volume packed by the volume listener; the label and the
                    // seek bar both take it.
                    if (rootView != null) {
                        MyVolumeSeekBar volumeSeekBar = (MyVolumeSeekBar) ViewWrapper.findById(rootView, R.id.volume_seek_bar).getView();
                        if (volumeSeekBar != null) {
                            ViewWrapper.findById(rootView, R.id.volume_value).setText2(String.valueOf(msg.arg1));
                            volumeSeekBar.setProgress(msg.arg1);
                        }
                    }
                }
                break;

                case 4: {
                    handler.removeMessages(4);
                    // arg1 holds the remaining seconds; each tick reschedules itself with one
                    // second less.
                    int seconds = msg.arg1;

                    if (SoundSettingPage.initViews().isShown()) {
                        if (seconds >= 0) {
                            // Splits seconds into hours, minutes and seconds. Example: 3725 gives
                            // hh 1, mm (3725 % 3600) / 60 = 2 and ss 5, each passed through
                            // formatTwoDigits.
                            int hh = seconds / 3600;
                            int mm = (seconds % 3600) / 60;
                            int ss = (seconds % 60);

                            String remainTimeStr = DensityUtils.formatTwoDigits(hh) + ":"
                                    + DensityUtils.formatTwoDigits(mm) + ":"
                                    + DensityUtils.formatTwoDigits(ss);

                            ViewWrapper.findById(rootView, R.id.remains_time).setText2(remainTimeStr);
                        } else {
                            // A negative count shows not_delay_to_close and notifies list_view's
                            // data.
                            ViewWrapper.findById(rootView, R.id.remains_time).setText2(context.getString(R.string.not_delay_to_close));
                            ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
                        }

                        // Rescheduling happens only while the page is shown; onHide and release
                        // also remove pending ticks.
                        handler.sendMessageDelayed(handler.obtainMessage(4, msg.arg1 - 1, 0), 1 * 1000);
                    }
                }
                break;
            }
        }
    };

    /**
     * Cancels any running countdown, then reads the alarm state and restarts or clears the
     * countdown from it.
     */
    public void release() {
        handler.removeMessages(4);

        MiSoundManager.getInstance().fetchAlarmState(new MiSoundManager.OnStringResultListener() {
            @Override
            public void onResult(final String result) {
                SoundSettingPage.initViews().post(new Runnable() {
                    @Override
                    public void run() {
                        if (rootView != null) {
                            if (result != null) {
                                // The result must split on a comma into exactly two parts with a
                                // non-empty first part. Example: "1800,742" gives state 1800 and
                                // 742 remaining seconds.
                                String[] resArr = result.split(",");
                                if (resArr != null && resArr.length == 2 && resArr[0] != null && !resArr[0].equals("")) {
                                    // A non-numeric first part makes Integer.parseInt throw inside
                                    // the posted runnable.
                                    int alarmState = Integer.parseInt(resArr[0]);
                                    switch (alarmState) {
                                        // Any state not listed below stops the countdown and shows
                                        // not_delay_to_close.
                                        default: {
                                            handler.removeMessages(4);
                                            ViewWrapper.findById(rootView, R.id.remains_time).setText2(context.getString(R.string.not_delay_to_close));
                                        }
                                        break;

                                        case 1: {
                                            // State 1 shows turn_off_now and leaves any pending
                                            // tick untouched.
                                            ViewWrapper.findById(rootView, R.id.remains_time).setText2(context.getString(R.string.turn_off_now));
                                        }
                                        break;

                                        // For these listed states the second part seeds the
                                        // countdown. Example: 742 sends code 4 with arg1 742,
                                        // which shows hours 0, minutes 12, seconds 22.
                                        case 300:
                                        case 600:
                                        case 1200:
                                        case 1800:
                                        case 3600:
                                        case 5400: {
                                            if (resArr[1] != null && !resArr[1].equals("")) {
                                                int remainSeconds = Integer.parseInt(resArr[1]);
                                                handler.removeMessages(4);

                                                // The countdown starts only when the page is
                                                // currently shown.
                                                if (SoundSettingPage.initViews().isShown()) {
                                                    handler.sendMessage(handler.obtainMessage(4, remainSeconds, 0));
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills the sound effect label: it finds the index of the device's effect type in
     * SoundEffect.presetNames and shows the entry at that index in sound_effect_list_2.
     */
    public void hide() {
        MiSoundManager.getInstance().fetchSoundEffect(new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(final AidlPayload result) {
                // The loading indicator is hidden directly in the result callback, before the view
                // work is posted.
                MainPage.initViews().hideLoading();

                SoundSettingPage.initViews().post(new Runnable() {
                    @Override
                    public void run() {
                        String[] effectList = context.getResources().getStringArray(R.array.sound_effect_list_2);
                        if (result != null) {
                            SoundEffect ret = (SoundEffect) result;
                            // Gives up, leaving the label as it was, when the array is empty or
                            // shorter than presetNames.
                            if (ret == null || effectList == null
                                    || effectList.length <= 0
                                    || !(SoundEffect.presetNames.length <= effectList.length)) {
                                return;
                            }

                            int idx = 0;
                            // Linear search; with no match idx ends at presetNames.length.
                            // Example: 5 preset names and no match leave idx 5.
                            for (; idx < SoundEffect.presetNames.length; idx++) {
                                if (SoundEffect.presetNames[idx].equals(ret.type)) {
                                    break;
                                }
                            }

                            // An unmatched idx still shows effectList[idx] when the array has more
                            // entries than presetNames, and falls back to entry 0 when both
                            // lengths are equal.
                            if (idx >= 0 && idx < effectList.length) {
                                ViewWrapper.findById(rootView, R.id.sound_effect).setText2(effectList[idx]);
                            } else {
                                ViewWrapper.findById(rootView, R.id.sound_effect).setText2(effectList[0]);
                            }
                        } else {
                            // A null result shows the first entry.
                            ViewWrapper.findById(rootView, R.id.sound_effect).setText2(effectList[0]);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the count from fetchAlarmVolume and writes both the label and the tag that the
     * track-number menu opens with.
     */
    private void refreshTrackNumber() {
        MiSoundManager.getInstance().fetchAlarmVolume(new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(final AidlPayload result) {
                SoundSettingPage.initViews().post(new Runnable() {
                    @Override
                    public void run() {
                        IntegerValue ret = (IntegerValue) result;
                        // A null payload counts as 0, which shows not_delay_to_close.
                        int number = (ret != null) ? ret.number : 0;
                        if (number <= 0) {
                            ViewWrapper.findById(rootView, R.id.track_number).setText2(context.getString(R.string.not_delay_to_close));
                        } else {
                            ViewWrapper.findById(rootView, R.id.track_number).setText2(
                                    context.getResources().getQuantityString(
                                            R.plurals.after_song_number, number, Integer.valueOf(number)));
                        }

                        // Stores the same number as the tag, so a later menu open starts from the
                        // device value.
                        ViewWrapper.findById(rootView, R.id.track_number).setTag(number);
                    }
                });
            }
        });
    }

    /**
     * Builds the voice actor menu items, each with a "title" and an "id" that are sent to
     * onWarning. The order here fixes the indexes that fetchAudioOutput writes into the tag, so
     * reordering requires matching changes there.
     */
    private ArrayList<HashMap<String, Object>> buildVoiceActorList() {
        ArrayList<HashMap<String, Object>> itemList = new ArrayList<>();

        HashMap<String, Object> item = new HashMap<>();
        item.put("title", context.getString(R.string.syn_chnsnt_zhilingf));
        item.put("id", "syn_chnsnt_zhilingf");
        itemList.add(item);

        item = new HashMap<>();
        item.put("title", context.getString(R.string.syn_chnsnt_gdgm));
        item.put("id", "syn_chnsnt_gdgm");
        itemList.add(item);

        item = new HashMap<>();
        item.put("title", context.getString(R.string.syn_chnsnt_geyou));
        item.put("id", "syn_chnsnt_geyou");
        itemList.add(item);

        item = new HashMap<>();
        item.put("title", context.getString(R.string.syn_chnsnt_anonyf));
        item.put("id", "syn_chnsnt_anonyf");
        itemList.add(item);

        item = new HashMap<>();
        item.put("title", context.getString(R.string.syn_chnsnt_gqlanf));
        item.put("id", "syn_chnsnt_gqlanf");
        itemList.add(item);

        return itemList;
    }

}
