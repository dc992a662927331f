/*
 * Runs a five-band custom sound effect editor. A single page instance is created by initInstance32
 * and fetched everywhere through initViews. onCreate builds a default "Custom" effect and wires
 * five vertical seek bars; each bar move turns its position into a band value and at once sends
 * the whole effect to MiSoundManager. Confirm stores the effect as JSON under
 * "custom_sound_effect" and hands it to SoundEffectPage, while back, cancel and the back key hand
 * over null. applyEffect, run after a short delay, loads either a given effect or the saved one,
 * moves the bars to match and applies it.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.aidl.SoundEffect;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.VerticalSoundEffectSeekBar;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class CustomSoundEffectPage extends ViewStackUi {
    private static final String TAG = CustomSoundEffectPage.class.getSimpleName();

    // Singleton
    protected static CustomSoundEffectPage instance = null;

    /**
     * MUST call this function first
     */
    public static void initInstance32(Context context, boolean isNewVersion) {
        // Each call replaces the stored instance, so a caller still holding the earlier page keeps
        // that object and not the new one.
        instance = new CustomSoundEffectPage(context, isNewVersion);
    }

    /**
     * Returns the shared page and throws RuntimeException if initInstance32 has not run yet; every
     * callback and applyEffect in this class reaches the page through this method.
     */
    public static CustomSoundEffectPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }

        return instance;
    }

    protected CustomSoundEffectPage(Context context, boolean isNewVersion) {
        super(context, isNewVersion);
    }

    @Override
    public ViewGroup createRootView() {
        // The view is inflated with no parent, and the cast requires the layout's top view to be a
        // ViewGroup.
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_option_custom_sound_effect, null);
    }

    @Override
    public ViewGroup createContainerView() {
        // Returning null means this page supplies no separate container view.
        return null;
    }

    @Override
    public void onCreate() {
        // Construct default sound effect
        currentEffect = new SoundEffect();
        // The type must be "Custom", because applyEffect moves the bars and applies an effect only
        // when its type is "Custom".
        currentEffect.type = "Custom";
        currentEffect.version = 1;

        // Top padding equal to the status bar height keeps the title below the status bar.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.custom));

        // Back button
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button, cancel and the back key all switch MainAppPage to child "19"
                // and call selectEffect(null); only confirm passes an effect.
                MainAppPage.initViews().switchChildAnimated("19", true, R.anim.push_left_in,
                        R.anim.push_right_out);

                SoundEffectPage.initViews().selectEffect(null);
            }
        });

        // Create slide bars
        seekBar1 = (VerticalSoundEffectSeekBar) ViewWrapper.findById(rootView, R.id.seek_bar_1).getView();
        seekBar1.setTrackColor(0xffe5e5e5);
        seekBar1.setTrackWidthInDip(2);
        // Max 12 with a start of 6 puts the thumb in the middle, and setBandValue subtracts 6, so
        // each band runs from -6 to +6 and starts at 0; for example, progress 9 gives +3.
        seekBar1.setMax(12);
        seekBar1.setProgress(6);

        // The same decoded bitmap is passed for both bitmap arguments; a fresh one is decoded for
        // each bar.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.volume_btn);
        seekBar1.setBitmaps(bitmap, bitmap);

        seekBar1.setOnProgressChangedListener(new VerticalSoundEffectSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                // Bars 1 to 5 write band indices 0 to 4, matching values[0] to values[4] in
                // applyEffect.
                setBandValue(0, progress);
            }
        });

        seekBar2 = (VerticalSoundEffectSeekBar) ViewWrapper.findById(rootView, R.id.seek_bar_2).getView();
        seekBar2.setTrackColor(0xffe5e5e5);
        seekBar2.setTrackWidthInDip(2);
        seekBar2.setMax(12);
        seekBar2.setProgress(6);

        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.volume_btn);
        seekBar2.setBitmaps(bitmap, bitmap);

        seekBar2.setOnProgressChangedListener(new VerticalSoundEffectSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                setBandValue(1, progress);
            }
        });

        seekBar3 = (VerticalSoundEffectSeekBar) ViewWrapper.findById(rootView, R.id.seek_bar_3).getView();
        seekBar3.setTrackColor(0xffe5e5e5);
        seekBar3.setTrackWidthInDip(2);
        seekBar3.setMax(12);
        seekBar3.setProgress(6);

        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.volume_btn);
        seekBar3.setBitmaps(bitmap, bitmap);

        seekBar3.setOnProgressChangedListener(new VerticalSoundEffectSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                setBandValue(2, progress);
            }
        });

        seekBar4 = (VerticalSoundEffectSeekBar) ViewWrapper.findById(rootView, R.id.seek_bar_4).getView();
        seekBar4.setTrackColor(0xffe5e5e5);
        seekBar4.setTrackWidthInDip(2);
        seekBar4.setMax(12);
        seekBar4.setProgress(6);

        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.volume_btn);
        seekBar4.setBitmaps(bitmap, bitmap);

        seekBar4.setOnProgressChangedListener(new VerticalSoundEffectSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                setBandValue(3, progress);
            }
        });

        seekBar5 = (VerticalSoundEffectSeekBar) ViewWrapper.findById(rootView, R.id.seek_bar_5).getView();
        seekBar5.setTrackColor(0xffe5e5e5);
        seekBar5.setTrackWidthInDip(2);
        seekBar5.setMax(12);
        seekBar5.setProgress(6);

        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.volume_btn);
        seekBar5.setBitmaps(bitmap, bitmap);

        seekBar5.setOnProgressChangedListener(new VerticalSoundEffectSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                setBandValue(4, progress);
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_confirm).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save current sound effect
                if (currentEffect != null) {
                    // This is the same object as currentEffect, not a copy, so later bar moves
                    // also change the effect passed to selectEffect.
                    SoundEffect effect = currentEffect;

                    DatabaseManager db = new DatabaseManager(context);
                    String jsonString = SoundEffect.toJson(effect);

                    // If serialization returns null or an empty string, nothing is saved, but the
                    // page still navigates back and passes the effect on.
                    if (null != jsonString && !jsonString.isEmpty()) {
                        db.saveConfig("custom_sound_effect", jsonString);
                    }

                    // The database is closed whether or not anything was saved.
                    db.close();

                    MainAppPage.initViews().switchChildAnimated("19", true,
                            R.anim.push_left_in, R.anim.push_right_out);

                    SoundEffectPage.initViews().selectEffect(effect);

                } else {
                    MainAppPage.initViews().switchChildAnimated("19", true,
                            R.anim.push_left_in, R.anim.push_right_out);

                    SoundEffectPage.initViews().selectEffect(null);
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainAppPage.initViews().switchChildAnimated("19", true, R.anim.push_left_in,
                        R.anim.push_right_out);

                SoundEffectPage.initViews().selectEffect(null);
            }
        });
    }

    @Override
    public void onRelease() {
        // After release, setBandValue ignores bar moves because currentEffect is null, and
        // applyEffect rebuilds a default effect and skips the null bars.
        currentEffect = null;

        seekBar1 = null;
        seekBar2 = null;
        seekBar3 = null;
        seekBar4 = null;
        seekBar5 = null;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Only KEYCODE_BACK is consumed (true); any other key returns false so other handlers can
        // take it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            MainAppPage.initViews().switchChildAnimated("19", true, R.anim.push_left_in,
                    R.anim.push_right_out);

            SoundEffectPage.initViews().selectEffect(null);

            return true;
        }

        return false;
    }

    /**
     * Holds the five band offsets in values[0..4], each equal to the matching bar's progress minus
     * 6.
     */
    private SoundEffect currentEffect = null;

    private VerticalSoundEffectSeekBar seekBar1 = null;
    private VerticalSoundEffectSeekBar seekBar2 = null;
    private VerticalSoundEffectSeekBar seekBar3 = null;
    private VerticalSoundEffectSeekBar seekBar4 = null;
    private VerticalSoundEffectSeekBar seekBar5 = null;

    public void applyEffect(final SoundEffect effect) {
        // The work is deferred by AppConfig.shortDelayMs through the page's postDelayed, so the
        // bar fields are read when it runs, not when applyEffect is called.
        initViews().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the page was released, a default "Custom" effect is rebuilt first so the
                // copies below have a target.
                if (currentEffect == null) {
                    currentEffect = new SoundEffect();
                    currentEffect.type = "Custom";
                    currentEffect.version = 1;
                }

                // A non-null argument is copied field by field. With null, the saved JSON is read
                // instead; if nothing is saved or fromJson returns null, currentEffect keeps its
                // present values.
                if (effect != null) {
                    currentEffect.type = effect.type;
                    currentEffect.version = effect.version;
                    currentEffect.values[0] = effect.values[0];
                    currentEffect.values[1] = effect.values[1];
                    currentEffect.values[2] = effect.values[2];
                    currentEffect.values[3] = effect.values[3];
                    currentEffect.values[4] = effect.values[4];

                } else {
                    DatabaseManager db = new DatabaseManager(context);
                    String json = db.getConfig("custom_sound_effect");

                    if (null != json && !json.isEmpty()) {
                        SoundEffect effect2 = SoundEffect.fromJson(json);

                        if (effect2 != null) {
                            currentEffect.type = effect2.type;
                            currentEffect.version = effect2.version;
                            currentEffect.values[0] = effect2.values[0];
                            currentEffect.values[1] = effect2.values[1];
                            currentEffect.values[2] = effect2.values[2];
                            currentEffect.values[3] = effect2.values[3];
                            currentEffect.values[4] = effect2.values[4];
                        }
                    }

                    db.close();
                }

                // Only a "Custom" effect moves the bars and is applied; an effect of another type
                // still overwrites currentEffect's fields but is not sent. Example: values {-6, 0,
                // 3, 6, -2} set progress 0, 6, 9, 12 and 4.
                if (currentEffect != null && "Custom".equals(currentEffect.type)) {
                    // Set up band values
                    if (seekBar1 != null) {
                        seekBar1.setProgress(currentEffect.values[0] + 6);
                    }

                    if (seekBar2 != null) {
                        seekBar2.setProgress(currentEffect.values[1] + 6);
                    }

                    if (seekBar3 != null) {
                        seekBar3.setProgress(currentEffect.values[2] + 6);
                    }

                    if (seekBar4 != null) {
                        seekBar4.setProgress(currentEffect.values[3] + 6);
                    }

                    if (seekBar5 != null) {
                        seekBar5.setProgress(currentEffect.values[4] + 6);
                    }

                    // Apply it
                    MiSoundManager.getInstance().setSoundEffect(currentEffect);
                }
            }
        }, AppConfig.shortDelayMs);
    }

    /**
     * Ignored when there is no current effect or the index is outside values; otherwise every call
     * resends all five values, so dragging one bar resends the whole effect. Example: index 2 with
     * progress 2 stores -4 in values[2].
     */
    private void setBandValue(int index, int progress) {
        if (currentEffect != null) {
            if ((index >= 0) && (index < currentEffect.values.length)) {
                currentEffect.values[index] = progress - 6;
                MiSoundManager.getInstance().setSoundEffect(currentEffect);
            }
        }
    }
}
