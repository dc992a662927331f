/*
 * Edits a single alarm on one screen and saves it through MiSoundManager. loadAlarm fills a
 * working Alarm, plus a separate snapshot when an existing alarm is edited, and then writes every
 * row of the form. Row taps open menus on the ControlPage overlay, or the ring page on
 * MainAppPage, and hand them the working alarm. The volume controls change alarm.volume and play
 * that level at once through setVolume. Complete either adds a new alarm (id2 -1), whose id
 * arrives asynchronously, or updates an existing one, and then updates AlarmSettingsPage. Back
 * compares the working alarm with the snapshot to decide whether to ask before leaving, and
 * initInstance must run before initViews hands out the single shared instance.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.Alarm;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.DidlXml;
import com.mi.umi.controlpoint.data.aidl.LongPayload;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.dialog.AlarmTypeMenu;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.layers.dialog.DurationMenu;
import com.mi.umi.controlpoint.dialog.RepeatMenu;
import com.mi.umi.controlpoint.layers.dialog.StartTimeMenu;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.MyVolumeSeekBar;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen for one alarm, reached through one shared instance. The working copy in alarm is what
 * every handler edits and what Complete saves; originalAlarm only serves as the comparison point
 * when the user backs out.
 */
public class AlarmEditor extends ViewStackUi {
    private static final String TAG = AlarmEditor.class.getSimpleName();
    // single instance
    protected static AlarmEditor instance = null;
    // alarm clock
    private Alarm alarm = null;
    /**
     * Field-by-field snapshot of the alarm as it was loaded for editing. It stays null for a new
     * alarm, so isModified then reports true and Back always asks before discarding.
     */
    private Alarm originalAlarm = null;
    // last click time
    private long lastClickTime = 0;
    // init instance
    protected AlarmEditor(Context context, boolean isAnimated) {
        super(context, isAnimated);
    }

    /**
     * Replaces any previous instance each time it runs, and must run before initViews, which
     * otherwise throws.
     */
    public static void initInstance(Context context, boolean isAnimated) {
        instance = new AlarmEditor(context, isAnimated);
    }

    /**
     * Returns the shared instance rather than building views; a RuntimeException here means
     * initInstance was never called.
     */
    public static AlarmEditor initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        } else {
            return instance;
        }
    }

    @Override
    public ViewGroup createRootView() {
        // The root is inflated with no parent, and the status bar padding is added to it in
        // onCreate.
        return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_setting_alarm_clock_editor, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // Starts the 1.5 s debounce window used by the Complete button, so a tap that arrives
        // while the page is still being built is ignored.
        lastClickTime = System.currentTimeMillis();
        // leave room for the status bar
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        // cancel
        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainAppPage.initViews().switchChildAnimated("7", true, R.anim.push_left_in, R.anim.push_right_out);
            }
        });
        // complete
        ViewWrapper.findById(rootView, R.id.btn_complete).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // anti click
                long interval = System.currentTimeMillis() - lastClickTime;
                // Taps less than 1500 ms after the page was created or last changed visibility are
                // dropped. For example, with lastClickTime 10000 and a tap at 11200, the interval
                // is 1200 and the handler returns without saving.
                if (interval < 1500) {
                    return;
                }
                if (alarm == null) {
                    return;
                }
                // Saving needs a program to play, except in shutdown mode, where the ring row is
                // hidden and the program may be empty. Otherwise the empty-ring dialog is shown
                // and nothing is sent.
                if ((alarm.programUri != null && !alarm.programUri.isEmpty()) || "shutdown".equals(alarm.playMode)) {
                    // Holds the alarm being saved in a local, so the asynchronous result below
                    // still refers to this object even if the field is later replaced by loadAlarm
                    // or cleared by onRelease.
                    final Alarm current = alarm;
                    // back page
                    MainAppPage.initViews().switchChildAnimated("7", true,
                            R.anim.push_left_in, R.anim.push_right_out);
                    // An id2 of -1 is the marker loadAlarm gives a new alarm; any other value
                    // names an existing alarm to update.
                    if (current.id2 == -1) {
                        MiSoundManager.getInstance().addAlarm(current.startTime,
                                current.duration, current.repeat,
                                current.enabled, current.programUri,
                                current.programMetaData, current.playMode, current.volume,
                                new MiSoundManager.OnResultListener() {
                                    @Override
                                    public void onResult(final AidlPayload payload) {
                                        // The result is handed to the main page's post, so the
                                        // list change runs through that view's queue rather than
                                        // directly inside the callback.
                                        MainPage.initViews().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The payload is treated as a LongPayload whose
                                                // index becomes the id of the new alarm. A null
                                                // payload leaves id2 at -1 and the alarm out of the
                                                // settings list.
                                                LongPayload longPayload = (LongPayload)payload;
                                                if (longPayload != null) {
                                                    current.id2 = longPayload.index;
                                                    AlarmSettingsPage.initViews().addAlarm(current);
                                                }
                                            }
                                        });
                                    }
                                });
                    } else {
                        // The update is sent without a result listener, and the settings list is
                        // changed at once, with current keeping its existing id2.
                        MiSoundManager.getInstance().updateAlarm(current.id2, current.startTime, current.duration, current.repeat,
                                current.enabled, current.programUri, current.programMetaData, current.playMode, current.volume);
                        AlarmSettingsPage.initViews().updateAlarm(current);
                    }
                } else {
                    // Nothing is sent and the editor stays open; only the prompt appears.
                    showEmptyRingDialog();
                }
            }
        });
        // alarm type
        ViewWrapper.findById(rootView, R.id.alarm_type_item).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarm == null) {
                    return;
                }
                // Each menu row follows the same order: show the control page, switch it to the
                // menu's child, then hand the menu the current value from the working alarm.
                ControlPage.initViews().showPage();
                ControlPage.initViews().switchChild("21", true);
                AlarmTypeMenu.initViews().setAlarmType(alarm.playMode);
            }
        });
        // start time
        ViewWrapper.findById(rootView, R.id.start_time_item).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarm == null) {
                    return;
                }
                ControlPage.initViews().showPage();
                ControlPage.initViews().switchChild("19", true);
                StartTimeMenu.initViews().show(alarm);
            }
        });
        // duration time
        ViewWrapper.findById(rootView, R.id.duration_time_item).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarm == null) {
                    return;
                }
                ControlPage.initViews().showPage();
                ControlPage.initViews().switchChild("20", true);
                DurationMenu.initViews().show(alarm);
            }
        });
        // repeat item
        ViewWrapper.findById(rootView, R.id.repeat_item).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarm == null) {
                    return;
                }
                ControlPage.initViews().showPage();
                ControlPage.initViews().switchChild("11", true);
                // RepeatMenu receives whether the alarm is in shutdown mode together with the
                // repeat bit mask, narrowed to int.
                RepeatMenu.initViews().setRepeat("shutdown".equals(alarm.playMode), (int)alarm.repeat);
            }
        });
        // system ring
        ViewWrapper.findById(rootView, R.id.ring_item).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alarm == null) {
                    return;
                }
                // Unlike the menus, the ring chooser is a child of the main app page. It is given
                // the working alarm object itself, so its changes land directly on alarm.
                MainAppPage.initViews().switchChild("14", false);
                AlarmRingPage.initViews().setAlarm(alarm);
            }
        });
        // The seek bar covers 0 to 100, the same range the two step buttons clamp to. Its starting
        // progress of 0 is replaced by loadAlarm with the alarm's volume.
        MyVolumeSeekBar volumeSeekBar = (MyVolumeSeekBar)ViewWrapper.findById(rootView, R.id.volume_seek_bar).getView();
        volumeSeekBar.setTrackColor(0xFFE5E5E5);
        volumeSeekBar.setTrackHeightInDip(2);
        volumeSeekBar.setMax(100);
        volumeSeekBar.setProgress(0);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.volume_btn);
        // One decoded bitmap serves both thumb states.
        volumeSeekBar.setThumbBitmaps(thumb, thumb);
        volumeSeekBar.setOnProgressChangedListener(new MyVolumeSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                // Each drag step stores the volume in the alarm and calls setVolume with it, so
                // the user hears the chosen level while editing. With no alarm loaded, the slider
                // moves but nothing is stored or played.
                if (alarm != null) {
                    alarm.volume = progress;
                    ViewWrapper.findById(rootView, R.id.volume_value).setText2(String.valueOf(alarm.volume));
                    MiSoundManager.getInstance().setVolume(alarm.volume, true);
                }
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_decrease).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyVolumeSeekBar volumeSeekBar = (MyVolumeSeekBar)ViewWrapper.findById(rootView, R.id.volume_seek_bar).getView();
                if (volumeSeekBar != null) {
                    int vol = volumeSeekBar.getProgress();
                    // Steps down by 2 and clamps at 0, so 1 becomes 0 and 40 becomes 38. The new
                    // value goes to the alarm and the device exactly as a drag would send it.
                    if (vol >= 2) {
                        vol -= 2;
                    } else {
                        vol = 0;
                    }
                    volumeSeekBar.setProgress(vol);
                    if (alarm != null) {
                        alarm.volume = vol;
                        ViewWrapper.findById(rootView, R.id.volume_value).setText2(String.valueOf(alarm.volume));
                        MiSoundManager.getInstance().setVolume(alarm.volume, true);
                    }
                }
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_increase).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyVolumeSeekBar volumeSeekBar = (MyVolumeSeekBar)ViewWrapper.findById(rootView, R.id.volume_seek_bar).getView();
                if (volumeSeekBar != null) {
                    int vol = volumeSeekBar.getProgress();
                    // Steps up by 2 and clamps at 100, so 99 becomes 100 rather than 101.
                    if (vol + 2 <= 100) {
                        vol += 2;
                    } else {
                        vol = 100;
                    }
                    volumeSeekBar.setProgress(vol);
                    if (alarm != null) {
                        alarm.volume = vol;
                        ViewWrapper.findById(rootView, R.id.volume_value).setText2(String.valueOf(alarm.volume));
                        MiSoundManager.getInstance().setVolume(alarm.volume, true);
                    }
                }
            }
        });
    }

    @Override
    public void onRelease() {
        // With both copies cleared, a later isModified call finds originalAlarm null and reports a
        // change until loadAlarm runs again.
        originalAlarm = null;
        alarm = null;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Restarts the Complete debounce window every time the page is shown or hidden.
        lastClickTime = System.currentTimeMillis();
    }

    @Override
    public void onHide() { }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Only the Back key is consumed; any other key returns false and is left to other
        // handlers.
        boolean grabUiEvent = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // Back with edits opens a confirmation instead of leaving, and without edits it
                // returns straight away. For a new alarm isModified is always true, so Back always
                // asks.
                if (isModified()) {
                    showUnsavedDialog();
                } else {
                    MainAppPage.initViews().switchChildAnimated("7", true, R.anim.push_left_in, R.anim.push_right_out);
                }
                break;
            default:
                grabUiEvent = false;
                break;
        }
        return grabUiEvent;
    }

    public void loadAlarm(final Alarm original) {
        // The setup runs later through post, so code that reads alarm right after loadAlarm
        // returns may still see the earlier alarm.
        initViews().post(new Runnable() {
            @Override
            public void run() {
                originalAlarm = null;
                if (original == null) {
                    // A null argument builds a new alarm with defaults. id2 is -1 to mark it
                    // unsaved, the start time is now, the duration is 20 minutes and the program
                    // is the default ring. The mode is alarm (empty playMode), the volume is 30
                    // and the alarm is enabled.
                    alarm = new Alarm();
                    alarm.id2 = -1;
                    alarm.startTime = DensityUtils.formatTime(System.currentTimeMillis());
                    alarm.repeat = 0;
                    alarm.duration = "00:20:00";
                    alarm.programUri = "x-mi://sys/alarm?id=1";
                    Playlist playlist = new Playlist();
                    playlist.id = "x-mi://sys/alarm?id=1";
                    playlist.title = context.getString(R.string.default_ring);
                    playlist.description = "alarm";
                    alarm.programMetaData = DidlXml.buildPlaylist(playlist);
                    alarm.soundUri = playlist.title;
                    alarm.playMode = "";
                    alarm.volume = 30;
                    alarm.enabled = true;
                    // title
                    ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.new_create_alarm));
                    // setAlarmType must come before setRepeat, because setRepeat reads playMode to
                    // choose the one-time wording for a repeat of 0.
                    setAlarmType(alarm.playMode);
                    // start time
                    release();
                    // duration time
                    hide();
                    // system ring
                    String ringDesc = buildRingDesc();
                    // Falls back to the stored sound title when buildRingDesc yields nothing, the
                    // same rule updateRingDesc applies.
                    if (ringDesc == null || ringDesc.equals("")) {
                        ViewWrapper.findById(rootView, R.id.ring_desc).setText2(alarm.soundUri);
                    } else {
                        ViewWrapper.findById(rootView, R.id.ring_desc).setText2(ringDesc);
                    }
                    ViewWrapper.findById(rootView, R.id.ring_desc).setSelected(true);
                    // repeat
                    setRepeat(0);
                    // volume
                    ViewWrapper.findById(rootView, R.id.volume_value).setText2(String.valueOf(alarm.volume));
                    MyVolumeSeekBar volumeSeekBar = (MyVolumeSeekBar)ViewWrapper.findById(rootView, R.id.volume_seek_bar).getView();
                    if (volumeSeekBar != null) {
                        volumeSeekBar.setProgress(alarm.volume);
                    }
                } else {
                    // Editing copies every field into two separate Alarm objects, so the menus
                    // change only alarm while originalAlarm keeps the loaded values for
                    // isModified. The passed object itself is not changed here.
                    alarm = new Alarm();
                    originalAlarm = new Alarm();
                    // update alarm
                    alarm.id2 = original.id2;
                    alarm.enabled = original.enabled;
                    alarm.startTime = original.startTime;
                    alarm.duration = original.duration;
                    alarm.repeat = original.repeat;
                    alarm.programUri = original.programUri;
                    alarm.programMetaData = original.programMetaData;
                    alarm.soundUri = original.soundUri;
                    alarm.playMode = original.playMode;
                    alarm.volume = original.volume;
                    // update originalAlarm
                    originalAlarm.id2 = original.id2;
                    originalAlarm.enabled = original.enabled;
                    originalAlarm.startTime = original.startTime;
                    originalAlarm.duration = original.duration;
                    originalAlarm.repeat = original.repeat;
                    originalAlarm.programUri = original.programUri;
                    originalAlarm.programMetaData = original.programMetaData;
                    originalAlarm.soundUri = original.soundUri;
                    originalAlarm.playMode = original.playMode;
                    originalAlarm.volume = original.volume;
                    // title
                    ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.edit_alarm));
                    setAlarmType(alarm.playMode);
                    // start time
                    release();
                    // duration time
                    hide();
                    // system ring
                    String ringDesc = buildRingDesc();
                    if (ringDesc == null || ringDesc.equals("")) {
                        ViewWrapper.findById(rootView, R.id.ring_desc).setText2(alarm.soundUri);
                    } else {
                        ViewWrapper.findById(rootView, R.id.ring_desc).setText2(ringDesc);
                    }
                    ViewWrapper.findById(rootView, R.id.ring_desc).setSelected(true);
                    // repeat
                    setRepeat((int) alarm.repeat);
                    // volume
                    ViewWrapper.findById(rootView, R.id.volume_value).setText2(String.valueOf(alarm.volume));
                    MyVolumeSeekBar volumeSeekBar = (MyVolumeSeekBar)ViewWrapper.findById(rootView, R.id.volume_seek_bar).getView();
                    if (volumeSeekBar != null) {
                        volumeSeekBar.setProgress(alarm.volume);
                        ViewWrapper.findById(rootView, R.id.volume_value).setText2(String.valueOf(alarm.volume));
                    }
                }
            }
        });
    }

    /**
     * Sets the play mode and reshapes the form to match it, and may also replace the program so
     * the save rule in Complete fits the new mode. It does nothing before the root view exists or
     * while no alarm is loaded.
     */
    public void setAlarmType(String alarmType) {
        if (rootView == null || alarm == null) {
            return;
        }
        // The mode is stored before any branch, so even an unknown value is kept in the alarm
        // while its description stays the default alarm text and all rows are shown.
        alarm.playMode = alarmType;
        String desc = context.getString(R.string.alarm_type_alarm);
        if ("".equals(alarmType)) {
            desc = context.getString(R.string.alarm_type_alarm);
            // Returning to alarm mode with no program restores the default ring, so the programUri
            // check on Complete passes again. A program the user already chose is kept.
            if (alarm.programUri.isEmpty()) {
                Playlist playlist = new Playlist();
                playlist.id = "x-mi://sys/alarm?id=1";
                playlist.title = context.getString(R.string.default_ring);
                playlist.description = "alarm";
                alarm.programUri = "x-mi://sys/alarm?id=1";
                alarm.programMetaData = DidlXml.buildPlaylist(playlist);
                alarm.soundUri = playlist.title;
                updateRingDesc();
            }
            // start time
            ViewWrapper.findById(rootView, R.id.start_time_label).setText2(context.getString(R.string.start_time));
            // duration time
            ViewWrapper.findById(rootView, R.id.duration_time_item).show();
            // ring
            ViewWrapper.findById(rootView, R.id.ring_item).show();
            // volume
            ViewWrapper.findById(rootView, R.id.volume_item).show();
        } else if ("playlist".equals(alarmType)) {
            desc = context.getString(R.string.alarm_type_delay_play);
            // Switching to playlist mode drops the default ring, or a null program, leaving
            // programUri empty and the ring shown as none. Complete then refuses to save until
            // something to play is picked, while any other chosen program is kept.
            if (alarm.programUri == null || "x-mi://sys/alarm?id=1".equals(alarm.programUri)) {
                alarm.programUri = "";
                alarm.programMetaData = "";
                alarm.soundUri = context.getString(R.string.none);
                updateRingDesc();
            }
            // start time
            ViewWrapper.findById(rootView, R.id.start_time_label).setText2(context.getString(R.string.start_time));
            // duration time
            ViewWrapper.findById(rootView, R.id.duration_time_item).gone();
            // ring
            ViewWrapper.findById(rootView, R.id.ring_item).show();
            // volume
            ViewWrapper.findById(rootView, R.id.volume_item).show();
        } else if ("shutdown".equals(alarmType)) {
            // Shutdown mode relabels the time row as a close time and hides the duration, ring and
            // volume rows. The program is left as it was, since Complete does not require one in
            // this mode.
            desc = context.getString(R.string.alarm_type_delay_close);
            // close time
            ViewWrapper.findById(rootView, R.id.start_time_label).setText2(context.getString(R.string.close_time));
            // duration time
            ViewWrapper.findById(rootView, R.id.duration_time_item).gone();
            // ring
            ViewWrapper.findById(rootView, R.id.ring_item).gone();
            // volume
            ViewWrapper.findById(rootView, R.id.volume_item).gone();
        } else {
            // start time
            ViewWrapper.findById(rootView, R.id.start_time_label).setText2(context.getString(R.string.start_time));
            // duration time
            ViewWrapper.findById(rootView, R.id.duration_time_item).show();
            // ring
            ViewWrapper.findById(rootView, R.id.ring_item).show();
            // volume
            ViewWrapper.findById(rootView, R.id.volume_item).show();
        }

        // mode
        ViewWrapper.findById(rootView, R.id.alarm_type_desc).setText2(desc);
    }

    /**
     * Shows the start time without seconds. An eight-character value such as "07:30:00" loses its
     * last three characters and becomes "07:30", while any other length, such as "7:30", is shown
     * unchanged. It reads alarm, so it expects one to be loaded.
     */
    public void release() {
        if (rootView == null) {
            return;
        }
        // start time, shown without seconds
        if (alarm.startTime != null && !alarm.startTime.isEmpty()) {
            String time = alarm.startTime;
            String finalTime;
            if (time.length() == "00:00:00".length()) {
                finalTime = time.substring(0, time.length() - (":00".length()));
            } else {
                finalTime = time;
            }
            ViewWrapper.findById(rootView, R.id.start_time_desc).setText2(finalTime);
        } else {
            ViewWrapper.findById(rootView, R.id.start_time_desc).setText2("");
        }
    }

    /**
     * Turns an "HH:MM:SS" duration into words, listing only the nonzero parts. "01:30:00" gives 1
     * and the hour string followed by 30 and the minute string, and "00:00:00" gives the
     * not-limited text. A value without exactly three parts is shown raw, and a non-numeric part
     * makes Integer.parseInt throw NumberFormatException.
     */
    public void hide() {
        if (rootView == null) {
            return;
        }
        // duration time
        if (alarm.duration != null && !alarm.duration.isEmpty()) {
            String[] secArray = alarm.duration.split(":");
            if (secArray != null && secArray.length == 3) {
                int hour = Integer.parseInt(secArray[0]);
                int minute = Integer.parseInt(secArray[1]);
                int second = Integer.parseInt(secArray[2]);
                int mSecond = hour * 3600 + minute * 60 + second;
                String durationTime = "";
                if (mSecond == 0) {
                    durationTime = context.getString(R.string.not_limited);
                } else {
                    if (hour > 0) {
                        durationTime += hour + context.getString(R.string.hour);
                    }
                    if (minute > 0) {
                        durationTime += minute + context.getString(R.string.minute);
                    }
                    if (second > 0) {
                        durationTime += second + context.getString(R.string.second);
                    }
                }
                ViewWrapper.findById(rootView, R.id.duration_time_desc).setText2(durationTime);
            } else {
                ViewWrapper.findById(rootView, R.id.duration_time_desc).setText2(alarm.duration);
            }
        } else {
            ViewWrapper.findById(rootView, R.id.duration_time_desc).setText2("");
        }
    }

    /**
     * Refreshes the ring row from buildRingDesc, falling back to the stored sound title when that
     * is empty, and clears the row when no alarm is loaded.
     */
    public void updateRingDesc() {
        if (alarm != null) {
            String desc = buildRingDesc();
            if (desc == null || desc.equals("")) {
                ViewWrapper.findById(rootView, R.id.ring_desc).setText2(alarm.soundUri);
            } else {
                ViewWrapper.findById(rootView, R.id.ring_desc).setText2(desc);
            }
        } else {
            ViewWrapper.findById(rootView, R.id.ring_desc).setText2("");
        }
        ViewWrapper.findById(rootView, R.id.ring_desc).setSelected(true);
    }

    /**
     * Builds the ring row text from programUri. The default ring and any other URI show soundUri,
     * while a program starting with the playlist prefix is also labelled by the type found in its
     * metadata. It returns an empty string when there is no alarm or no programUri.
     */
    private String buildRingDesc() {
        String desc = "";
        if (alarm != null && alarm.programUri != null) {
            if ("x-mi://sys/alarm?id=1".equals(alarm.programUri)) {
                desc = alarm.soundUri;
            } else if (alarm.programUri.startsWith("x-mi://sys/playlist?id=")) {
                desc = alarm.soundUri;
                if (alarm.programMetaData != null) {
                    try {
                        // The pattern needs a space after the tag name and matches within a single
                        // line. For "<umi:playlistType a=\"b\">radio</umi:playlistType>", the
                        // first '>' after the tag name ends the opening tag and the text up to the
                        // closing tag is "radio". The row then reads the aod_channel string, ": "
                        // and soundUri.
                        final Pattern pattern = Pattern.compile("<umi:playlistType .*>.*</umi:playlistType>");
                        final Matcher matcher = pattern.matcher(alarm.programMetaData);
                        if (matcher.find()) {
                            String result = matcher.group();
                            if (result != null) {
                                String startStr = "<umi:playlistType";
                                String endStr = "</umi:playlistType>";
                                int startIndex = result.indexOf('>', startStr.length());
                                String type = result.substring(startIndex + 1, result.length() - endStr.length());
                                if (type != null) {
                                    // Type values other than playlist, radio and stream keep the
                                    // plain soundUri set above.
                                    if ("playlist".equals(type)) {
                                        desc = context.getString(R.string.channel) + ": " + alarm.soundUri;
                                    } else if ("radio".equals(type)) {
                                        desc = context.getString(R.string.aod_channel) + ": " + alarm.soundUri;
                                    } else if ("stream".equals(type)) {
                                        desc = context.getString(R.string.live_channel) + ": " + alarm.soundUri;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // keep the plain ring title
                    }
                }
            } else {
                // ringtone
                desc = alarm.soundUri;
            }
        }
        return desc;
    }

    /**
     * Stores the repeat mask and writes its text, where bits 1, 2, 4, 8, 0x10, 0x20 and 0x40 stand
     * for week_1 to week_7. A mask of 0 is one time, with different wording in shutdown mode, and
     * 127 (all seven bits) is every day. 31 (the first five bits) is week one to five, and 96
     * (0x20 plus 0x40) is the last two days.
     */
    public void setRepeat(int time) {
        if (alarm != null) {
            alarm.repeat = time;
            if (alarm.repeat == 0) {
                if ("shutdown".equals(alarm.playMode)) {
                    ViewWrapper.findById(rootView, R.id.repeat_desc).setText2(context.getString(R.string.only_one_time_2));
                } else {
                    ViewWrapper.findById(rootView, R.id.repeat_desc).setText2(context.getString(R.string.only_one_time));
                }
            } else if (alarm.repeat == 127) {
                ViewWrapper.findById(rootView, R.id.repeat_desc).setText2(context.getString(R.string.every_day));
            } else if (alarm.repeat == 31) {
                ViewWrapper.findById(rootView, R.id.repeat_desc).setText2(context.getString(R.string.week_one_to_five));
            } else if (alarm.repeat == 96) {
                ViewWrapper.findById(rootView, R.id.repeat_desc).setText2(context.getString(R.string.week_six_and_seven));
            } else {
                String desc = "";
                // Any other mask lists its days in bit order, each followed by a space. For
                // example, 5 (1 plus 4) gives the week_1 and week_3 strings with a trailing space,
                // and bits above 0x40 add no text.
                if ((alarm.repeat & 1) > 0) {
                    desc += context.getString(R.string.week_1) + " ";
                }
                if ((alarm.repeat & 2) > 0) {
                    desc += context.getString(R.string.week_2) + " ";
                }
                if ((alarm.repeat & 4) > 0) {
                    desc += context.getString(R.string.week_3) + " ";
                }
                if ((alarm.repeat & 8) > 0) {
                    desc += context.getString(R.string.week_4) + " ";
                }
                if ((alarm.repeat & 0x10) > 0) {
                    desc += context.getString(R.string.week_5) + " ";
                }
                if ((alarm.repeat & 0x20) > 0) {
                    desc += context.getString(R.string.week_6) + " ";
                }
                if ((alarm.repeat & 0x40) > 0) {
                    desc += context.getString(R.string.week_7) + " ";
                }
                ViewWrapper.findById(rootView, R.id.repeat_desc).setText2(desc);
            }
            ViewWrapper.findById(rootView, R.id.repeat_desc).setSelected(true);
        }
    }

    /**
     * Reports a change when any compared field differs from the snapshot: start time, duration,
     * repeat, program URI, metadata, sound title, play mode or volume. id2 and enabled are not
     * compared, and a null field in alarm counts as unchanged. Having no snapshot at all counts as
     * modified.
     */
    private boolean isModified() {
        boolean result = false;
        if (originalAlarm == null) {
            result = true;
        } else if (originalAlarm != null && alarm != null) {
            if (alarm.startTime != null && !alarm.startTime.equals(originalAlarm.startTime)) {
                result = true;
            }
            if (alarm.duration != null && !alarm.duration.equals(originalAlarm.duration)) {
                result = true;
            }
            if (alarm.repeat != originalAlarm.repeat) {
                result = true;
            }
            if (alarm.programUri != null && !alarm.programUri.equals(originalAlarm.programUri)) {
                result = true;
            }
            if (alarm.programMetaData != null && !alarm.programMetaData.equals(originalAlarm.programMetaData)) {
                result = true;
            }
            if (alarm.soundUri != null && !alarm.soundUri.equals(originalAlarm.soundUri)) {
                result = true;
            }
            if (alarm.playMode != null && !alarm.playMode.equals(originalAlarm.playMode)) {
                result = true;
            }
            if (alarm.volume != originalAlarm.volume) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the discard prompt on the control page overlay. Confirm hides the overlay and leaves
     * the editor, dropping the edits, while cancel only hides the overlay so editing goes on.
     */
    private void showUnsavedDialog() {
        ControlPage.initViews().showPage();
        ControlPage.initViews().switchChild("9", true);
        final String title = context.getString(R.string.prompt);
        final int iconType = R.drawable.setting_about;
        final String detailContent = context.getResources().getString(R.string.alarm_was_modified_and_dismiss);
        final String confirm = context.getString(R.string.dismiss);
        final View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlPage.initViews().hidePage();
                MainAppPage.initViews().switchChildAnimated("7", true, R.anim.push_left_in, R.anim.push_right_out);
            }
        };
        final String cancel = context.getString(R.string.cancel);
        final View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlPage.initViews().hidePage();
            }
        };
        CommonDialogMenu.initViews().configure(title, iconType, detailContent, confirm, confirmListener, cancel, cancelListener);
    }

    /**
     * Single-button prompt, with null passed for the cancel text and listener. Confirm only closes
     * the overlay and keeps the editor open so the user can pick a ring.
     */
    private void showEmptyRingDialog() {
        ControlPage.initViews().showPage();
        ControlPage.initViews().switchChild("9", true);
        final String title = context.getString(R.string.prompt);
        final int iconType = R.drawable.setting_about;
        final String detailContent = context.getResources().getString(R.string.the_ringtone_could_not_empty);
        final String confirm = context.getString(R.string.confirm);
        final View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlPage.initViews().hidePage();
            }
        };
        final String cancel = null;
        final View.OnClickListener cancelListener = null;
        CommonDialogMenu.initViews().configure(title, iconType, detailContent, confirm, confirmListener, cancel, cancelListener);
    }
}
