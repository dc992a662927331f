/*
 * Runs the screen where the user gathers songs from several source pages and then either adds them
 * to an existing playlist or creates a new one from them. Other pages call
 * addAudio/addAudios/removeAudio/removeAudios and isSelected, and each call rebuilds the
 * selected-count badge, the add button's enabled state and the search bar's right margin from the
 * shared selectedAudios map. The add button empties that map, sends the songs to MiSoundManager,
 * and handles the result in a Runnable posted through MainPage. The back key, the back listener
 * and the exit dialog all return to MainAppPage's child "1", asking for confirmation first while
 * songs are still selected. The class is a singleton: initInstance17 must run before any call to
 * initViews.
 */
package com.mi.umi.controlpoint.addmusic;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.cache.OffsetListener;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.IntegerValue;
import com.mi.umi.controlpoint.data.aidl.NewPlaylist;
import com.mi.umi.controlpoint.data.ui.ListItem;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.artistmusic.AlbumDetail4Music;
import com.mi.umi.controlpoint.artistmusic.ArtistMusicPage;
import com.mi.umi.controlpoint.artistmusic.AudioListPage;
import com.mi.umi.controlpoint.artistmusic.MediaStoragePage;
import com.mi.umi.controlpoint.artistmusic.MusicListPage;
import com.mi.umi.controlpoint.artistmusic.MusicSearchPage;
import com.mi.umi.controlpoint.artistmusic.PhoneStorageTab;
import com.mi.umi.controlpoint.artistmusic.SearchMusicPage;
import com.mi.umi.controlpoint.artistmusic.TryListenHistoryPage;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Because of the singleton, the selection, the page states and the search bar animation state all
 * live in one shared object until onRelease clears them.
 */
public class AddMusicPage extends ViewStackUi {
    private static final String TAG = AddMusicPage.class.getSimpleName();

    /**
     * Set only by initInstance17; initViews throws while this is still null.
     */
    protected static AddMusicPage instance = null;
    protected AddMusicPage(Context context, boolean isPage) {
        super(context, isPage);
    }
    /**
     * Replaces any earlier instance, so callers that hold the old object keep their own separate
     * state.
     */
    public static void initInstance17(Context context, boolean isPage) {
        instance = new AddMusicPage(context, isPage);
    }
    /**
     * Despite its name, only returns the shared instance and creates no views; it throws a
     * RuntimeException if initInstance17 has not run.
     */
    public static AddMusicPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    /**
     * Target playlist from setPlaylist: a null id means a new playlist is created on add, and a
     * null playlist makes the add button send nothing.
     */
    private Playlist playlist = null;
    /**
     * Outer key is a source group (an audio's sortOrder or the sourceType passed to addAudios);
     * inner key comes from getAudioKey. Both maps keep insertion order, which becomes the order of
     * songs sent on add, and empty groups are removed so the group count matches what is stored.
     */
    private LinkedHashMap<Integer, LinkedHashMap<String, Audio>> selectedAudios = new LinkedHashMap<Integer, LinkedHashMap<String, Audio>>();
    private AlphaAnimation alphaAnimation = null;
    private ScaleAnimation scaleAnimation = null;
    private AnimationSet animationSet = null;
    /**
     * Header state per child tag, written by setPageState and read back by restoreState.
     */
    private HashMap<String, ListItem> pageStates = new HashMap<String, ListItem>();
    private View.OnClickListener backClickListener = null;

    private View searchBarContainer = null;
    /**
     * These three fields drive showSearchBar/hideSearchBar; -1 marks originalY and barHeight as
     * not yet measured, and onVisibilityChanged resets all three when the page is hidden.
     */
    private boolean barHidden = false;
    private float originalY = -1;
    private int barHeight = -1;

    @Override
    public ViewGroup createRootView() {
        // The inflated layout has no parent; createContainerView then looks its child container up
        // inside rootView.
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_add_music, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return (ViewGroup)ViewWrapper.findById(rootView, R.id.child_ui_container).getView();
    }

    @Override
    public void onCreate() {
        final ViewWrapper rootViewWrapper = ViewWrapper.of(rootView);
        // Top padding equal to the status bar height keeps the header below the status bar.
        rootViewWrapper.setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        ViewWrapper.findById(rootView, R.id.btn_search_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏搜索输入框的键盘
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the input method manager exists and reports
                // active, so a missing service does not cause a crash.
                if (manager != null && manager.isActive()) {
                    manager.hideSoftInputFromWindow(((EditText) ViewWrapper.findById(rootView, R.id.search_key).getView()).getApplicationWindowToken(), 0);
                }

                // 跳转到上一层界面
                initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
            }
        });

        // Kept as a field so the search bar methods can animate the view without looking it up
        // each time.
        searchBarContainer = ViewWrapper.findById(rootView, R.id.search_bar_container).getView();

        // Starts each creation with an empty selection, even if an earlier session left entries
        // behind.
        selectedAudios.clear();

        alphaAnimation = new AlphaAnimation(0f, 1f);
        // The badge pops in: it scales from 2x to 1x around its own centre while fading from 0 to
        // 1 alpha, over 500 ms with deceleration; the set shares its interpolator with both
        // children.
        scaleAnimation = new ScaleAnimation(
                2f, 1f, 2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animationSet = new AnimationSet(true);
        animationSet.setDuration(500);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        animationSet.setInterpolator(decelerateInterpolator);

        // Exposed through getBackClickListener so child pages can reuse the same back behaviour:
        // with songs selected it asks first, otherwise it returns straight away.
        backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = getSelectedCount();
                if (count > 0) {
                    showExitDialog(count);
                } else {
                    MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true,
                            R.anim.push_static, R.anim.push_bottom_out, true);
                }
            }
        };

        ViewWrapper.findById(rootView, R.id.btn_add).setOnClick(new View.OnClickListener() {
            // Belongs to this one listener instance, so the debounce holds only for the add
            // button.
            private long lastClickTime = 0L;
            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                long prevTime = lastClickTime;
                // The time is stored on every tap, even ignored ones, so a burst only passes once
                // there is a 500 ms gap: taps at 0 (the first tap always passes because the start
                // value is 0), 300 and 700 ms give gaps of 300 and 400 and only the first is
                // handled.
                lastClickTime = curTime;
                if ((curTime - prevTime) >= 500) {
                    final int count = getSelectedCount();
                    if (count > 0) {
                        if (playlist != null) {
                            final AudioList audioList = new AudioList();
                            if (audioList.audios == null) {
                                audioList.audios = new ArrayList<Audio>();
                            }

                            // Flattens the groups in insertion order into one AudioList: groups in
                            // the order they were first added, then songs in the order each group
                            // received them.
                            Collection<LinkedHashMap<String, Audio>> collection = selectedAudios.values();
                            if (collection != null && collection.size() > 0) {
                                for (HashMap<String, Audio> map : collection) {
                                    Collection<Audio> list = map.values();
                                    if (list != null && list.size() > 0) {
                                        for (Audio audio : list) {
                                            audioList.audios.add(audio);
                                        }
                                    }
                                }
                            }

                            // The selection is emptied before the request is sent, so it is gone
                            // whether the server call later succeeds or fails.
                            selectedAudios.clear();

                            // A playlist with an id already exists on the other side, so songs are
                            // appended; the else branch creates a new playlist.
                            if (playlist.id != null) {
                                MiSoundManager.getInstance().refreshAudioCache();
                                // The field is copied into a final local because the callback
                                // fires later, after setPlaylist or onRelease may have replaced or
                                // nulled the field.
                                final Playlist currentPlaylist = playlist;
                                MiSoundManager.getInstance().addAudiosToPlaylist(playlist.id, audioList, new MiSoundManager.OnResultListener() {
                                    @Override
                                    public void onResult(final AidlPayload payload) {
                                        MainPage.initViews().post(new Runnable() {
                                            @Override
                                            public void run() {
                                            IntegerValue result = (IntegerValue)payload;
                                            // Success here means an IntegerValue whose number is
                                            // positive; a null payload or a number of 0 or less
                                            // takes the failure branch.
                                            if (result != null && result.number > 0) {
                                                boolean needUpdatePlaylistCover = false;
                                                // The creator is only filled in for a playlist whose
                                                // type is 0 or below, or that has no creator yet.
                                                if (currentPlaylist.type <= 0 || currentPlaylist.creator == null) {
                                                    needUpdatePlaylistCover = true;
                                                }
                                                if (needUpdatePlaylistCover) {
                                                    for (Audio audio : audioList.audios) {
                                                        if (audio != null && audio.getFirstArtist() != null) {
                                                            // 用第一首歌曲的封面作为频道的封面
                                                            currentPlaylist.creator = audio.getFirstArtist();
                                                            break;
                                                        }
                                                    }
                                                }

                                                // The toast uses count, captured before the
                                                // selection was cleared, to pick the plural form and
                                                // fill in the number.
                                                MainPage.initViews().showToast(context.getResources().getQuantityString(
                                                        R.plurals.added_music_success, count, count), false);
                                                MiSoundManager.getInstance().flushAudioCache();

                                                // 2秒后重新更新下数据
                                                MainPage.initViews().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // This reload runs 2 seconds after success; its
                                                        // offset callback is empty, so only the cache update
                                                        // itself matters here.
                                                        MiSoundManager.getInstance().cachePlaylistSongs(currentPlaylist.id, currentPlaylist.title, currentPlaylist.description, currentPlaylist,
                                                            new OffsetListener() {
                                                                @Override
                                                                public void onOffset(int offset) {

                                                                }
                                                            });
                                                    }
                                                }, 2 * 1000);
                                            } else {
                                                // The audio cache is flushed on failure too, pairing
                                                // with the refreshAudioCache call made before the
                                                // request.
                                                MiSoundManager.getInstance().flushAudioCache();

                                                MainPage.initViews().showToastRes(R.string.add_music_failed, true);
                                            }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // The new playlist takes a title from the songs' format only when
                                // all of them share a single one; otherwise it keeps the title it
                                // already had.
                                final Playlist currentPlaylist = playlist;
                                HashMap<String, String> categoryMap = new HashMap<String, String>();
                                for (Audio audio : audioList.audios) {
                                    if (audio != null) {
                                           // A missing or empty format is replaced on the Audio
                                           // object itself with the localized my_channel string
                                           // plus a fixed suffix, so the change outlives this
                                           // call.
                                           if (audio.format == null || audio.format.equals("")) {
                                            audio.format = context.getString(R.string.my_channel) + "XXXXX";
                                       }
                                       // Used as a set: key and value are the same, so duplicate
                                       // formats collapse; for example formats "A","A" leave one
                                       // entry and the title becomes "A", while "A","B" leave two
                                       // and the title stays as it was.
                                       categoryMap.put(audio.format, audio.format);
                                   }
                                }
                                if (categoryMap.size() == 1) {
                                    Set<String> categorySet = categoryMap.keySet();
                                    if (categorySet != null && categorySet.size() == 1) {
                                        for (String category : categorySet) {
                                            if (category != null && !category.equals("")) {
                                                currentPlaylist.title = category;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Like the add branch, refresh is called before the request and
                                // flush after the result, on success and on failure alike.
                                MiSoundManager.getInstance().refreshPlaylistCache();
                                MiSoundManager.getInstance().createPlaylistWithAudios(currentPlaylist.title, audioList, new MiSoundManager.OnResultListener() {
                                    @Override
                                    public void onResult(final AidlPayload payload) {
                                        MainPage.initViews().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                NewPlaylist result = (NewPlaylist)payload;
                                                if (result != null) {
                                                    // The id and update value returned by the server are
                                                    // written into the captured Playlist, so any later
                                                    // add through this same object takes the
                                                    // existing-playlist branch.
                                                    currentPlaylist.id = result.assignedObjectId;
                                                    currentPlaylist.dateAdded = result.newUpdateId;

                                                    MainPage.initViews().showToast(context.getString(R.string.create_channel_success), false);
                                                    MiSoundManager.getInstance().flushPlaylistCache();

                                                    // 2秒后重新更新下数据
                                                    MainPage.initViews().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Two seconds after creation, the channel list is
                                                            // loaded from the end with an argument of 1; the
                                                            // offset callback does nothing.
                                                            MiSoundManager.getInstance().loadChannelListFromEnd(1, new OffsetListener() {
                                                                @Override
                                                                public void onOffset(int offset) {
                                                                }
                                                            });
                                                        }
                                                    }, 2 * 1000);
                                                } else {
                                                    MiSoundManager.getInstance().flushPlaylistCache();

                                                    MainPage.initViews().showToastRes(R.string.create_channel_failed, true);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }

                    // Reached on every tap that passes the debounce, even with nothing selected or
                    // a null playlist, so the button always leaves the page.
                    MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true,
                            R.anim.push_static, R.anim.push_bottom_out, true);
                }
            }
        });
        // The button starts disabled and the badge gone; addAudio/addAudios turn them on and the
        // remove methods turn them off again when the count reaches 0.
        ViewWrapper.findById(rootView, R.id.btn_add).setEnabled(false);
        ViewWrapper.findById(rootView, R.id.add_count).gone();

        // Records a fixed statistics event each time the page is created.
        StatisticsManager.getInstance().trackEvent("\u521b\u5efa\u9891\u9053");
    }

    @Override
    public void onRelease() {
    	// Drops everything onCreate built, so a new onCreate is needed before the add button, the
    	// badge animation or the back listener can work again.
    	pageStates.clear();
    	selectedAudios.clear();
        backClickListener = null;
        animationSet = null;
        alphaAnimation = null;
        scaleAnimation = null;
        playlist = null;

    	// Destroys the shared singleton's views through initViews.
    	initViews().destroy();
        StatisticsManager.getInstance().flush();

        // 恢复状态栏的黑夜模式浅色显示
        MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, false, MiuiStatusBarUtil.isMiuiSystem());

        // With this null, showSearchBar and hideSearchBar do nothing until onCreate runs again.
        searchBarContainer = null;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // 重置搜索区域是否隐藏的状态
        if (!isVisible) {
            // Clearing the measurements makes the next showSearchBar measure the bar again, in
            // case its layout changed while hidden.
            barHidden = false;
            originalY = -1;
            barHeight = -1;

            // The dark status bar mode is switched on when the page goes out of view; onRelease
            // switches it off again.
            MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, true, MiuiStatusBarUtil.isMiuiSystem());
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Back is always consumed (it returns true) and behaves like backClickListener; every
        // other key returns false so it can be handled elsewhere.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            int count = getSelectedCount();
            if (count > 0) {
                showExitDialog(count);
            } else {
                MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true,
                        R.anim.push_static, R.anim.push_bottom_out, true);
            }
            return true;
        }
        return false;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Applies a header saved by setPageState; an unknown tag or a null entry leaves the header
     * unchanged. The stored selected flag plays the role of isCancel and subtitle that of
     * prevName.
     */
    public void restoreState(String tag) {
        if (pageStates.containsKey(tag)) {
            ListItem listItem = pageStates.get(tag);
            if (listItem != null) {
                if (listItem.selected) {
                    ViewWrapper.findById(rootView, R.id.text_cancel).show();
                    ViewWrapper.findById(rootView, R.id.back_prev_container).gone();
                } else {
                    ViewWrapper.findById(rootView, R.id.text_cancel).gone();
                    ViewWrapper.findById(rootView, R.id.back_prev_container).show();
                    ViewWrapper.findById(rootView, R.id.prev_name).setText2(listItem.subtitle);
                }

                ViewWrapper.findById(rootView, R.id.title).setText2(listItem.title);
                ViewWrapper.findById(rootView, R.id.title).setSelected(true);
                ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(listItem.clickListener);
            }
        }
    }

    /**
     * Shows either the cancel text or the back-to-previous container with prevName, sets the
     * marquee title and the back handler, then records all four values under tag so restoreState
     * can apply them again.
     */
    public void setPageState(String tag, boolean isCancel, String prevName, String title, View.OnClickListener clickListener) {
        if (isCancel) {
            ViewWrapper.findById(rootView, R.id.text_cancel).show();
            ViewWrapper.findById(rootView, R.id.back_prev_container).gone();
        } else {
            ViewWrapper.findById(rootView, R.id.text_cancel).gone();
            ViewWrapper.findById(rootView, R.id.back_prev_container).show();
            ViewWrapper.findById(rootView, R.id.prev_name).setText2(prevName);
        }

        ViewWrapper.findById(rootView, R.id.title).setText2(title);
        ViewWrapper.findById(rootView, R.id.title).setSelected(true);
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(clickListener);

        ListItem listItem = null;
        // An existing tag is overwritten in place, so each tag keeps only its latest state.
        if (pageStates.containsKey(tag)) {
            listItem = pageStates.get(tag);
        } else {
            listItem = new ListItem();
            pageStates.put(tag, listItem);
        }

        if (listItem != null) {
            listItem.selected = isCancel;
            listItem.subtitle = prevName;
            listItem.title = title;
            listItem.clickListener = clickListener;
        }
    }

    /**
     * Null before onCreate and after onRelease.
     */
    public View.OnClickListener getBackClickListener() {
        return backClickListener;
    }

    public void release() {
    }

    /**
     * Adds one song to the group given by its own sortOrder and returns true if the page was
     * updated. A duplicate or a song with no key does not change the stored set but still returns
     * true and replays the badge animation; a null audio returns false.
     */
    public boolean addAudio(Audio audio) {
        boolean result = false;
        // Rejects the song once the count has reached the limit: with a limit of L, a count of L-1
        // still accepts one more and a count of L shows the limit toast.
        if (getSelectedCount() >= AppConfig.mediumDelayMs) {
            MainPage.initViews().showToast(context.getResources().getQuantityString(
                    R.plurals.exceeds_the_upper_limit_of_songs, AppConfig.mediumDelayMs, AppConfig.mediumDelayMs), true);
        } else {
            // The badge is hidden first; when the audio is null it is left hidden and the method
            // returns false.
            ViewWrapper.findById(rootView, R.id.add_count).hide();
            if (audio != null) {
                LinkedHashMap<String, Audio> map = selectedAudios.get(audio.sortOrder);
                if (map == null) {
                    map = new LinkedHashMap<String, Audio>();
                    selectedAudios.put(audio.sortOrder, map);
                }
                if (map != null) {
                    String audioKey = getAudioKey(audio);
                    if (audioKey != null && !map.containsKey(audioKey)) {
                        map.put(audioKey, audio);
                    }
                }


                int count = getSelectedCount();
                ViewWrapper.findById(rootView, R.id.btn_add).setEnabled(true);
                ViewWrapper.findById(rootView, R.id.add_count).show();
                ViewWrapper.findById(rootView, R.id.add_count).setText2(String.valueOf(count));
                if (animationSet != null) {
                    ViewWrapper.findById(rootView, R.id.add_count).startAnimation(animationSet);
                }

                // The search bar's right margin leaves room for the badge: 70 dp plus 16 px per
                // digit of the count, so a count of 12 gives the pixel value of 70 dp plus 32.
                FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams)ViewWrapper.findById(
                        rootView, R.id.search_bar_container).getLayoutParams();
                if (lps != null) {
                    int distance = DensityUtils.dip2px(context, 70) +
                            (String.valueOf(count)).length() * 16;  // 每个字符预留16px
                    lps.rightMargin = distance;
                    ViewWrapper.findById(rootView, R.id.search_bar_container).setLayoutParams(lps);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds a batch under sourceType rather than under each song's sortOrder, and returns false for
     * a null list, a full selection, sourceType -1 or an empty list.
     */
    public boolean addAudios(int sourceType, ArrayList<Audio> audios) {
        boolean result = false;
        if (audios != null) {
            int currentSelectedCount = getSelectedCount();

            int needAddCount = 0;
            // Only songs not yet marked checked count toward the limit; for example, 3 selected
            // plus 2 unchecked against a limit of 5 is allowed, since 5 is not greater than 5.
            for (Audio audio : audios) {
                if (audio != null && !audio.checked) {
                    needAddCount++;
                }
            }
            if ((currentSelectedCount + needAddCount) > AppConfig.mediumDelayMs) {
                MainPage.initViews().showToast(context.getResources().getQuantityString(
                        R.plurals.exceeds_the_upper_limit_of_songs, AppConfig.mediumDelayMs, AppConfig.mediumDelayMs), true);
            } else {
                ViewWrapper.findById(rootView, R.id.add_count).hide();
                if (sourceType != -1 && audios != null && audios.size() > 0) {
                    LinkedHashMap<String, Audio> map = selectedAudios.get(sourceType);
                    if (map == null) {
                        map = new LinkedHashMap<String, Audio>();
                        selectedAudios.put(sourceType, map);
                    }
                    if (map != null) {
                        // Songs with no key or a key already in the group are skipped, so adding
                        // the same batch twice leaves the count unchanged.
                        for (Audio audio : audios) {
                            String audioKey = getAudioKey(audio);
                            if (audioKey != null && !map.containsKey(audioKey)) {
                                map.put(audioKey, audio);
                            }
                        }
                    }

                    int count = getSelectedCount();
                    ViewWrapper.findById(rootView, R.id.btn_add).setEnabled(true);
                    ViewWrapper.findById(rootView, R.id.add_count).show();
                    ViewWrapper.findById(rootView, R.id.add_count).setText2(String.valueOf(count));
                    if (animationSet != null) {
                        ViewWrapper.findById(rootView, R.id.add_count).startAnimation(animationSet);
                    }

                    FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) ViewWrapper.findById(
                            rootView, R.id.search_bar_container).getLayoutParams();
                    if (lps != null) {
                        int distance = DensityUtils.dip2px(context, 70) +
                                (String.valueOf(count)).length() * 16;  // 每个字符预留16px
                        lps.rightMargin = distance;
                        ViewWrapper.findById(rootView, R.id.search_bar_container).setLayoutParams(lps);
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Takes the song out of the group given by its sortOrder and removes the group once it is
     * empty. The badge, the button and the margin are refreshed even if nothing was found.
     */
    public void removeAudio(Audio audio) {
        ViewWrapper.findById(rootView, R.id.add_count).hide();
        if (audio != null) {
            HashMap<String, Audio> map = selectedAudios.get(audio.sortOrder);
            if (map != null) {
                String audioKey = getAudioKey(audio);
                if (audioKey != null && map.containsKey(audioKey)) {
                    map.remove(audioKey);
                    if (map.size() == 0) {
                        selectedAudios.remove(audio.sortOrder);
                    }
                }
            }
        }

        int count = getSelectedCount();
        // At a count of 0 the button is disabled and the badge gone; the margin below still uses
        // the one-digit width of "0", giving 70 dp plus 16 px.
        if (count <= 0) {
            ViewWrapper.findById(rootView, R.id.btn_add).setEnabled(false);
            ViewWrapper.findById(rootView, R.id.add_count).gone();
        } else {
            ViewWrapper.findById(rootView, R.id.add_count).show();
            ViewWrapper.findById(rootView, R.id.add_count).setText2(String.valueOf(count));
            if (animationSet != null) {
                ViewWrapper.findById(rootView, R.id.add_count).startAnimation(animationSet);
            }
        }

        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams)ViewWrapper.findById(
                rootView, R.id.search_bar_container).getLayoutParams();
        if (lps != null) {
            int distance = DensityUtils.dip2px(context, 70) +
                    (String.valueOf(count)).length() * 16;  // 每个字符预留16px
            lps.rightMargin = distance;
            ViewWrapper.findById(rootView, R.id.search_bar_container).setLayoutParams(lps);
        }
    }

    /**
     * Removes a batch from the sourceType group, with each song's key built from its own
     * sortOrder, and drops the group once it is empty; sourceType -1 or an empty list only
     * refreshes the badge and the margin.
     */
    public void removeAudios(int sourceType, ArrayList<Audio> audios) {
        ViewWrapper.findById(rootView, R.id.add_count).hide();
        if (sourceType != -1 && audios != null && audios.size() > 0) {
            HashMap<String, Audio> map = selectedAudios.get(sourceType);
            if (map != null) {
                for (Audio audio : audios) {
                    String audioKey = getAudioKey(audio);
                    if (audioKey != null && map.containsKey(audioKey)) {
                        map.remove(audioKey);
                    }
                }

                // The emptiness check runs once after the loop, so a batch that empties the group
                // removes it in one step.
                if (map.size() == 0) {
                    selectedAudios.remove(sourceType);
                }
            }
        }

        int count = getSelectedCount();
        if (count <= 0) {
            ViewWrapper.findById(rootView, R.id.btn_add).setEnabled(false);
            ViewWrapper.findById(rootView, R.id.add_count).gone();
        } else {
            ViewWrapper.findById(rootView, R.id.add_count).show();
            ViewWrapper.findById(rootView, R.id.add_count).setText2(String.valueOf(count));
            if (animationSet != null) {
                ViewWrapper.findById(rootView, R.id.add_count).startAnimation(animationSet);
            }
        }

        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams)ViewWrapper.findById(
                rootView, R.id.search_bar_container).getLayoutParams();
        if (lps != null) {
            int distance = DensityUtils.dip2px(context, 70) +
                    (String.valueOf(count)).length() * 16;  // 每个字符预留16px
            lps.rightMargin = distance;
            ViewWrapper.findById(rootView, R.id.search_bar_container).setLayoutParams(lps);
        }
    }

    /**
     * Sums the sizes of all groups; with groups of 2 and 3 songs the result is 5. This count
     * drives the limit checks, the badge, the exit dialog and the toast text.
     */
    private int getSelectedCount() {
        int result = 0;
        Collection<LinkedHashMap<String, Audio>> collection = selectedAudios.values();
        if (collection != null && collection.size() > 0) {
            for (HashMap<String, Audio> map : collection) {
                result += map.size();
            }
        }
        return result;
    }

    /**
     * Builds the key that detects duplicates, always prefixed with the sortOrder. sortOrder 1000
     * uses dbId when it is 0 or more; 1001 and 1002 use the id from its last '/' onward; 1003 and
     * 1004 use the whole id; anything else uses the path.
     */
    private String getAudioKey(Audio audio) {
        String key = null;
        if (audio != null) {
            // A sortOrder of 1000 with a negative dbId, or 1001 to 1004 with a null id, falls
            // through to the path-based key instead of giving null.
            if (audio.sortOrder == 1000 && audio.dbId >= 0) {
                key = audio.sortOrder + "_" + audio.dbId;
            } else if ((audio.sortOrder == 1001 || audio.sortOrder == 1002)
                    && audio.id != null) {
                // 只取路径中最后一个'/'及其后的部分
                int index = audio.id.lastIndexOf('/');
                // The '/' must appear after the first character: for id "x/y" with sortOrder 1001
                // the key is "1001_/y", while "abc" or "/abc" give a null key and such songs are
                // ignored by add, remove and isSelected.
                if (index > 0) {
                    key = audio.sortOrder + "_" + audio.id.substring(index);
                }
            } else if ((audio.sortOrder == 1003 || audio.sortOrder == 1004)
                    && audio.id != null) {
                key = audio.sortOrder + "_" + audio.id;
            } else {
                key = audio.sortOrder + "_" + audio.path;
            }
        }
        return key;
    }

    /**
     * Looks only in the group for the song's own sortOrder, so a song stored by addAudios under a
     * different sourceType is reported as not selected. The audio must be non-null.
     */
    public boolean isSelected(Audio audio) {
        HashMap<String, Audio> map = selectedAudios.get(audio.sortOrder);
        if (map != null) {
            String audioKey = getAudioKey(audio);
            if (audioKey != null && map.containsKey(audioKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the confirmation through ControlPage child "9". The dismiss button leaves for
     * MainAppPage child "1" without clearing the selection here, and the cancel button only hides
     * the overlay so the user stays on the page.
     */
    private void showExitDialog(int count) {
        ControlPage.initViews().showPage();
        ControlPage.initViews().switchChild("9", true);
        CommonDialogMenu.initViews().configure(context.getString(R.string.prompt), R.drawable.setting_about,
                context.getResources().getQuantityString(R.plurals.you_have_selected_music_untreated_and_dismiss, count,
                        count),
                context.getString(R.string.dismiss),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ControlPage.initViews().hidePage();
                        MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true,
                                R.anim.push_static, R.anim.push_bottom_out, true);
                    }
                },
                context.getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ControlPage.initViews().hidePage();
                    }
                });
    }

    /**
     * Releases or hides each source page singleton and refreshes the artist list, so each of those
     * classes must already have its instance set up.
     */
    public void hide() {
        AlbumDetail4Music.initViews().release();
        PhoneStorageTab.initViews().release();
        AudioListPage.initViews().release();
        MediaStoragePage.initViews().release();
        MusicListPage.initViews().release();
        SearchMusicPage.initViews().hide();
        MusicSearchPage.initViews().release();
        ArtistMusicPage.initViews().refreshList();
        TryListenHistoryPage.initViews().hide();
    }

    /**
     * On first use it measures the bar and sets originalY to one bar height below its current top,
     * then slides it down by its own height over 300 ms and marks barHidden; for example, Y=200
     * and height 120 give originalY 320 and an animation from 200 to 320.
     */
    public void showSearchBar() {
        if (searchBarContainer != null && !barHidden) {
            // Measuring only once keeps the positions tied to the bar's resting place instead of
            // wherever an earlier animation left it.
            if (originalY == -1 || barHeight == -1) {
                barHeight = searchBarContainer.getHeight();
                originalY = searchBarContainer.getY() + barHeight;
            }
            barHidden = true;
            ObjectAnimator moveOut = ObjectAnimator.ofFloat(searchBarContainer, "Y",
                    originalY - barHeight, originalY);
            moveOut.setDuration(300);
            moveOut.start();
        }
    }

    /**
     * Reverses showSearchBar, animating Y from originalY back up by barHeight (320 to 200 in the
     * example above); the barHidden check stops repeated calls from stacking animations.
     */
    public void hideSearchBar() {
        if (searchBarContainer != null && barHidden) {
            barHidden = false;
            ObjectAnimator moveOut = ObjectAnimator.ofFloat(searchBarContainer, "Y",
                    originalY, originalY - barHeight);
            moveOut.setDuration(300);
            moveOut.start();
        }
    }

    /**
     * Returns the container cached in onCreate; null before onCreate and after onRelease.
     */
    public View getSearchBar() {
        return searchBarContainer;
    }
}
