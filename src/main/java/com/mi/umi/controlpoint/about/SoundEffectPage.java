/*
 * Lets the user pick one of the preset sound effects from a single-choice list, or open the custom
 * effect editor. load fills effectItems from SoundEffect.presets, presetNames and a string array
 * of titles. It then asks MiSoundManager for the device's current effect and marks it through
 * applySelection. A listener registered in onCreate does the same whenever the manager reports a
 * change. The last row is treated as the custom entry: it is drawn with an arrow and its
 * SoundEffect object is updated in place. applySelection and selectEffect do nothing while
 * listView is null, that is before onCreate or after onRelease.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.SoundEffect;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class SoundEffectPage extends ViewStackUi {

    private static final String TAG = SoundEffectPage.class.getSimpleName();
    protected static SoundEffectPage instance = null;

    /**
     * Each row holds a "title" string and an "effect" SoundEffect. The adapter built in onCreate
     * is given this list, and the last row stands for the custom effect.
     */
    private ArrayList<HashMap<String, Object>> effectItems = new ArrayList<HashMap<String, Object>>();
    private ListView listView = null;
    private MiSoundManager.OnSoundEffectListener effectListener = null;
    /**
     * Set by each load call and read by both back handlers. With BACK_TO_UNKNOWN, back does
     * nothing beyond consuming the key.
     */
    private BackTarget backTarget = BackTarget.BACK_TO_UNKNOWN;

    public enum BackTarget {
        BACK_TO_UNKNOWN,
        BACK_TO_SETTING_OPTION,
        BACK_TO_PLAYER,
    };

    protected SoundEffectPage(Context context, boolean isShown) {
        super(context, isShown);
    }

    public static void initInstance(Context context, boolean isShown) {
        instance = new SoundEffectPage(context, isShown);
    }

    public static SoundEffectPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_option_select_sound_effect, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // title bar
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
        ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.device_sound_effect));
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With BACK_TO_UNKNOWN neither branch runs, so the button has no effect.
                if (BackTarget.BACK_TO_SETTING_OPTION == backTarget) {
                    MainAppPage.initViews().switchChildAnimated("18", true, R.anim.push_left_in, R.anim.push_right_out);
                    // Going back to child "18" also hides the SoundSettingPage singleton.
                    SoundSettingPage.initViews().hide();
                } else if (BackTarget.BACK_TO_PLAYER == backTarget) {
                    MainAppPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
                }
            }
        });

        // list view
        listView = (ListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, effectItems, R.layout.list_view_item_4_week, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int position, int selectedPosition, View itemView, Object data) {
                HashMap map = (HashMap) data;
                if (map != null) {
                    ViewWrapper.findById(itemView, R.id.title).setText2((String) map.get("title"));

                    // The last row always gets the arrow icon and every other row gets the check
                    // icon, so the custom row reads as a link to another page.
                    if (position == effectItems.size() - 1) {
                        ViewWrapper.findById(itemView, R.id.select_icon).setImageResource2(R.drawable.list_item_arrow_right_selector);
                    } else {
                        ViewWrapper.findById(itemView, R.id.select_icon).setImageResource2(R.drawable.select_selector);
                    }

                    if (position == selectedPosition) {
                        ViewWrapper.findById(itemView, R.id.title).setSelected(true);
                        ViewWrapper.findById(itemView, R.id.select_icon).show();
                        ViewWrapper.findById(itemView, R.id.select_icon).setSelected(true);
                    } else {
                        ViewWrapper.findById(itemView, R.id.title).setSelected(false);
                        ViewWrapper.findById(itemView, R.id.select_icon).setSelected(false);

                        // An unselected row hides its icon, except the last row, whose arrow stays
                        // visible so the custom entry can always be reached.
                        if (position == effectItems.size() - 1) {
                            ViewWrapper.findById(itemView, R.id.select_icon).show();
                        } else {
                            ViewWrapper.findById(itemView, R.id.select_icon).gone();
                        }
                    }
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                HashMap map = (HashMap) adapterView.getAdapter().getItem(position);
                if (map != null && listView != null) {
                    SoundEffect effect = (SoundEffect) map.get("effect");
                    if (effect != null) {
                        // Tapping the custom row sends nothing to the device and does not change
                        // the selection. It only opens child "20" and hands the custom editor an
                        // effect.
                        if ("Custom".equals(effect.type) == true) {
                            MainAppPage.initViews().switchChild("20", false);

                            // The editor gets the stored custom values only when the custom row is
                            // already the selected one. For example, with row 0 selected, a tap on
                            // the custom row passes null.
                            if (((SingleChoiceAdapter) listView.getAdapter()).getSelectedPosition() == position) {
                                CustomSoundEffectPage.initViews().applyEffect(effect);
                            } else {
                                CustomSoundEffectPage.initViews().applyEffect((SoundEffect) null);
                            }
                        } else {
                            // A preset is sent to the device and marked at once, without waiting
                            // for the change notification. When the listener later reports the
                            // effect, applySelection marks it again.
                            MiSoundManager.getInstance().setSoundEffect(effect);
                            ((SingleChoiceAdapter) listView.getAdapter()).setSelectedPosition(position);
                        }
                    }
                }
            }
        });

        // listen for the effect changes
        effectListener = new MiSoundManager.OnSoundEffectListener() {
            @Override
            public void onSoundEffectChanged(SoundEffect effect) {
                if (effect != null) {
                    // Notifications move the selection without scrolling and set isFromNotify, so
                    // a custom effect that arrives while the editor is shown is ignored.
                    applySelection(effect, false, true);
                }
            }
        };
        // Registered once per onCreate. onRelease removes this same object, so the field must not
        // be replaced between the two calls.
        MiSoundManager.getInstance().addSoundEffectListener(effectListener);
    }

    @Override
    public void onRelease() {
        // stop listen for the effect changes
        if (effectListener != null) {
            // Without this removal the manager would keep calling a page whose listView has been
            // released.
            MiSoundManager.getInstance().removeSoundEffectListener(effectListener);
        }
        effectListener = null;

        // list view
        if (listView != null) {
            listView.setAdapter(null);
        }
        listView = null;
        effectItems.clear();
    }

    @Override
    public void onVisibilityChanged(boolean isShown) {
    }

    @Override
    public void onHide() {
        // load shows the loading indicator until its fetch returns. Hiding it here clears the
        // indicator if the page is hidden before the result arrives.
        MainPage.initViews().hideLoading();
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (BackTarget.BACK_TO_SETTING_OPTION == backTarget) {
                MainAppPage.initViews().switchChildAnimated("18", true, R.anim.push_left_in, R.anim.push_right_out);
                SoundSettingPage.initViews().hide();
            } else if (BackTarget.BACK_TO_PLAYER == backTarget) {
                MainAppPage.initViews().switchChildAnimated("3", true, R.anim.push_left_in, R.anim.push_right_out);
            }
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the rows, then fetches the current effect from the device. The loading indicator
     * stays up until the result callback runs.
     */
    public void load(BackTarget backTarget) {
        this.backTarget = backTarget;

        // update the view
        effectItems.clear();
        String[] soundMode = context.getResources().getStringArray(R.array.sound_effect_list_2);
        // Rows are built only when the title array has at least as many entries as there are
        // presets; otherwise the list stays empty. Each row gets a new SoundEffect whose type and
        // values come from the preset at the same index.
        if (soundMode != null && soundMode.length > 0 && SoundEffect.presets.length <= soundMode.length) {
            for (int mode = 0; mode < SoundEffect.presets.length; mode++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("title", soundMode[mode]);
                SoundEffect effect = new SoundEffect();
                effect.type = SoundEffect.presetNames[mode];
                effect.values = SoundEffect.presets[mode];
                map.put("effect", effect);
                effectItems.add(map);
            }
        }
        ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();

        // fetch effect
        MainPage.initViews().showLoading();
        MiSoundManager.getInstance().fetchSoundEffect(new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(AidlPayload payload) {
                // A null payload still goes through applySelection, which then selects row 0 and
                // scrolls to it.
                MainPage.initViews().hideLoading();
                if (payload != null) {
                    SoundEffect effect = (SoundEffect) payload;
                    applySelection(effect, true, false);
                } else {
                    applySelection(null, true, false);
                }
            }
        });
    }

    /**
     * Maps an effect to a row and selects it on the UI thread. A preset is found by comparing its
     * type with presetNames, skipping the last name, and a null or unmatched effect falls back to
     * row 0. For example, with five presets, a type equal to presetNames[2] selects row 2, and a
     * type matching none of the first four selects row 0.
     */
    private void applySelection(final SoundEffect originEffect, final boolean autoScrollToTop, final boolean isFromNotify) {
        initViews().post(new Runnable() {
            @Override
            public void run() {
                final SoundEffect effect = originEffect;

                int currentSel = 0;

                if (effect != null) {
                    if ("Custom".equals(effect.type) == false) {
                        for (int i = 0; i < SoundEffect.presetNames.length - 1; i++) {
                            if (SoundEffect.presetNames[i].equals(effect.type)) {
                                currentSel = i;
                                break;
                            }
                        }
                    } else {
                        // Only notifications are dropped while the custom editor is shown, so
                        // edits made there do not move this list underneath it. A result coming
                        // from load is still applied.
                        if (isFromNotify) {
                            if (CustomSoundEffectPage.initViews().isShown() == true) {
                                return;
                            }
                        }

                        // the custom effect is the last item
                        currentSel = effectItems.size() - 1;
                        // With no rows, for example when the title array was too short, size minus
                        // one is -1 and nothing is selected.
                        if (currentSel < 0) {
                            return;
                        }

                        HashMap map = effectItems.get(effectItems.size() - 1);
                        if (map != null) {
                            SoundEffect customEffect = (SoundEffect) map.get("effect");
                            if (customEffect != null && "Custom".equals(customEffect.type) == true) {
                                // The custom row's effect object is overwritten in place, so a
                                // later tap on that row passes these values to the editor.
                                customEffect.version = effect.version;
                                customEffect.type = effect.type;
                                customEffect.values = effect.values;
                            }
                        }
                    }
                }

                if (listView != null) {
                    ((SingleChoiceAdapter) listView.getAdapter()).setSelectedPosition(currentSel);
                    if (autoScrollToTop == true) {
                        // Scrolls so the selected row sits 200 pixels below the top of the list.
                        listView.setSelectionFromTop(currentSel, 200);
                    }
                }
            }
        });
    }

    /**
     * Given an edited custom effect, this stores its values in the last row, then selects that row
     * and scrolls to it. Given null, it sends the effect of the currently selected row to the
     * device again and keeps that row selected.
     */
    public void selectEffect(final SoundEffect originEffect) {
        initViews().post(new Runnable() {
            @Override
            public void run() {
                final SoundEffect effect = originEffect;

                if (listView != null) {
                    if (effect != null) {
                        int currentSel = effectItems.size() - 1;

                        HashMap map = effectItems.get(effectItems.size() - 1);
                        if (map != null) {
                            SoundEffect customEffect = (SoundEffect) map.get("effect");
                            if (customEffect != null && "Custom".equals(customEffect.type) == true) {
                                customEffect.version = effect.version;
                                customEffect.type = effect.type;
                                customEffect.values = effect.values;
                            }
                        }

                        ((SingleChoiceAdapter) listView.getAdapter()).setSelectedPosition(currentSel);
                        listView.setSelectionFromTop(currentSel, 200);
                    } else {
                        int currentSel = ((SingleChoiceAdapter) listView.getAdapter()).getSelectedPosition();
                        // A selected position outside 0 to size minus one leaves everything
                        // unchanged.
                        if (currentSel >= 0 && currentSel < effectItems.size()) {
                            HashMap map = (HashMap) ((SingleChoiceAdapter) listView.getAdapter()).getItem(currentSel);
                            if (map != null && listView != null) {
                                SoundEffect customEffect = (SoundEffect) map.get("effect");
                                if (customEffect != null) {
                                    MiSoundManager.getInstance().setSoundEffect(customEffect);
                                }
                                ((SingleChoiceAdapter) listView.getAdapter()).setSelectedPosition(currentSel);
                                listView.setSelectionFromTop(currentSel, 200);
                            }
                        }
                    }
                }
            }
        });
    }
}
