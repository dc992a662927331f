/*
 * Holds the search screen's two selection baskets: songs picked to add to a channel, and albums,
 * radios or playlists picked to subscribe to. Each basket is an insertion-ordered map from
 * sortOrder to a keyed group, so duplicate items are dropped. Add and remove calls change the maps
 * first, then recount and refresh the buttons and badges that show the totals. Songs are sent from
 * the add-to-channel click handler, while the subscribe basket is submitted only when onRelease
 * runs subscribeAll, which joins its two asynchronous halves through two completion flags.
 * initInstance must run before initViews, which only returns the shared instance.
 */
package com.mi.umi.controlpoint.addmusic;

import android.animation.ObjectAnimator;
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

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.cache.OffsetListener;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.Audio;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.data.aidl.NewPlaylist;
import com.mi.umi.controlpoint.data.ui.ActionItem;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.PopupLayer;
import com.mi.umi.controlpoint.channel.AddToChannelPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One shared instance is built by initInstance and returned by initViews. The two baskets live as
 * long as that instance and are emptied by onCreate and onRelease.
 */
public class SearchPage extends ViewStackUi {
    private static final String TAG = SearchPage.class.getSimpleName();

    /**
     * Stays null until initInstance runs; initViews throws while it is null.
     */
    protected static SearchPage instance = null;

    /**
     * Completion flags for the two halves of subscribeAll. Each half sets its own flag and checks
     * the other, so whichever finishes last flushes the playlist cache and reloads the channel
     * list.
     */
    private boolean radioSubscribeDone = false;
    private boolean playlistSubscribeDone = false;

    private EditText searchInput = null;
    private View searchBar = null;

    private AlphaAnimation fadeInAnimation = null;
    private ScaleAnimation scaleAnimation = null;
    private AnimationSet animationSet = null;

    /**
     * The outer key is the item's sortOrder and the inner key is the string from audioKey or
     * radioKey. Both levels keep insertion order, so a flattened list follows the first-add order
     * of each group and then of each item within it. The remove methods drop a group once its last
     * item is removed.
     */
    private LinkedHashMap<Integer, LinkedHashMap<String, Audio>> audioMap = new LinkedHashMap<>();
    private LinkedHashMap<Integer, LinkedHashMap<String, AlbumOrRadio>> radioMap = new LinkedHashMap<>();

    /**
     * Per-page title state written by setTitle and read by restoreTitle. In each ActionItem,
     * checked means the title is hidden, label is its text and clickListener is the back button
     * action.
     */
    private HashMap<String, ActionItem> titleStates = new HashMap<>();

    /**
     * searchBarShown records which way the bar last slid. searchBarY and searchBarHeight use -1 to
     * mean not measured yet, and the first hideSearchBar call fills them so later slides reuse the
     * same resting position.
     */
    private boolean searchBarShown = true;
    private float searchBarY = -1;
    private int searchBarHeight = -1;

    protected SearchPage(Context context, boolean notAttach) {
        super(context, notAttach);
    }

    public static void initInstance(Context context, boolean notAttach) {
        instance = new SearchPage(context, notAttach);
    }

    /**
     * Creates nothing despite its name. It returns the instance set by initInstance and throws a
     * RuntimeException if that has not happened.
     */
    public static SearchPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the " +
                    "initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_search, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return (ViewGroup) ViewWrapper.findById(rootView, R.id.child_ui_container).getView();
    }

    @Override
    public void onCreate() {
        // Pads the root by the status bar height so content starts below it.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
        searchInput = (EditText) ViewWrapper.findById(rootView, R.id.search_key).getView();
        searchBar = ViewWrapper.findById(rootView, R.id.search_bar).getView();

        // Starting with empty baskets keeps counts from an earlier session from carrying over.
        audioMap.clear();
        radioMap.clear();

        // Badge pop animation: the counter shrinks from twice its size to normal around its own
        // center while fading in, over 500 ms with a decelerating curve. The add and remove
        // methods replay it on each change.
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        scaleAnimation = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animationSet = new AnimationSet(true);
        animationSet.setDuration(500);// 设置动画持续时间
        animationSet.addAnimation(fadeInAnimation);
        animationSet.addAnimation(scaleAnimation);
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        animationSet.setInterpolator(interpolator);


        ViewWrapper.findById(rootView, R.id.btn_add_to_channel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the soft keyboard, if one is active, before the popup opens.
                InputMethodManager inputMethodManager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null && inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), 0);
                }
                // Songs are sent only when at least one is selected; with a zero count the click
                // does nothing beyond hiding the keyboard.
                final int count = getAudioCount();
                if (count > 0) {
                    // Flattens audioMap group by group, in insertion order, into one list. For
                    // example, groups 1000 {a, b} then 1003 {c} give [a, b, c].
                    ArrayList<Audio> audios = new ArrayList<Audio>();
                    Collection<LinkedHashMap<String, Audio>> groups = audioMap.values();
                    if (groups != null && groups.size() > 0) {
                        for (HashMap<String, Audio> map : groups) {
                            Collection<Audio> group = map.values();
                            if (group != null && group.size() > 0) {
                                for (Audio audio : group) {
                                    audios.add(audio);
                                }
                            }
                        }
                    }
                    if (audios.size() > 0) {
                        // A new Playlist whose id is the fixed string below is passed along with
                        // the songs.
                        Playlist playlist = new Playlist();
                        playlist.id = "Not Playlist";
                        // Go to add to channel page to select playlist.
                        PopupLayer.initViews().show();
                        // The popup layer is shown and switched to its child "4" before
                        // AddToChannelPage is asked to show, with BACK_TO_SEARCH as its back
                        // target.
                        PopupLayer.initViews().switchChild("4", true);

                        AddToChannelPage.initViews().showWithCallback(playlist, audios, AddToChannelPage.BackTarget.BACK_TO_SEARCH, new AddToChannelPage.ChannelCallback() {
                            @Override
                            public void onAdded() {
                                // On success a toast is shown, and the MainAppPage switch to child
                                // "1" is posted so that it runs after this callback returns.
                                MainPage.initViews().showToastRes(R.string.added_to_channel_success, false);
                                MainPage.initViews().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true, R.anim.push_static, R.anim.push_bottom_out, true);
                                    }
                                });
                            }

                            @Override
                            public void onAddFailed() {
                                // On failure only a toast appears. audioMap is not touched here,
                                // just as it is not touched on success.
                                MainPage.initViews().showToastRes(R.string.added_to_channel_failed, false);
                            }
                        });
                    }
                }
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_subscribe_channel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the keyboard using a freshly looked-up search field rather than the
                // cached one, and skips the call if that view is missing.
                InputMethodManager inputMethodManager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null && inputMethodManager.isActive()) {
                    EditText searchInput = (EditText) ViewWrapper.findById(rootView, R.id.search_key).getView();
                    if (searchInput != null) {
                        inputMethodManager.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), 0);
                    }
                }
                // Only switches screens: SearchPage moves to child "1" and MainAppPage to child
                // "1". The picked radios are not submitted here; subscribeAll submits them when
                // onRelease runs.
                SearchPage.initViews().switchChildAnimated("1",
                        true, R.anim.push_left_in, R.anim.push_right_out);
                MainAppPage.initViews().switchChildAnimatedInsertFirst("1",
                        true, R.anim.push_static, R.anim.push_bottom_out, true);
            }
        });

        // Both buttons start disabled and both badges start hidden showing "0". The add and remove
        // methods enable and show them once a count is above zero.
        ViewWrapper.findById(rootView, R.id.btn_add_to_channel).setEnabled(false);
        ViewWrapper.findById(rootView, R.id.add_count).gone();
        ViewWrapper.findById(rootView, R.id.add_count).setText2("0");

        ViewWrapper.findById(rootView, R.id.btn_subscribe_channel).setEnabled(false);
        ViewWrapper.findById(rootView, R.id.subscribe_count).gone();
        ViewWrapper.findById(rootView, R.id.subscribe_count).setText2("0");
    }

    @Override
    public void onRelease() {
        // subscribeAll must run before the maps are cleared, because it reads radioMap to build
        // its requests. Songs still in audioMap are dropped without being sent.
        subscribeAll();

        audioMap.clear();
        radioMap.clear();
        // The animation fields are dropped here. addAudio and removeAudio check animationSet for
        // null before starting it.
        animationSet = null;
        fadeInAnimation = null;
        scaleAnimation = null;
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

    /**
     * Reapplies the title state that setTitle saved for this page. The title is hidden when
     * checked is true, otherwise shown with its label and selected, and the back button gets the
     * saved listener. A page never passed to setTitle leaves the bar unchanged.
     */
    public void restoreTitle(String page) {
        if (titleStates.containsKey(page)) {
            ActionItem state = titleStates.get(page);
            if (state != null) {
                if (state.checked) {
                    // Not title, so hide it
                    ViewWrapper.findById(rootView, R.id.title).gone();
                } else {
                    ViewWrapper.findById(rootView, R.id.title).show();
                    ViewWrapper.findById(rootView, R.id.title).setText2(state.label);
                    ViewWrapper.findById(rootView, R.id.title).setSelected(true);
                }
                ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(state.clickListener);
            }
        }
    }

    /**
     * Applies the title and back action at once, then records them under the page key. An existing
     * ActionItem is reused, so a later restoreTitle brings back the latest values. When closePage
     * is true, the title view is hidden instead of given text.
     */
    public void setTitle(String page, String title, boolean closePage, View.OnClickListener listener) {
        if (closePage) {
            // Not title, so hide it
            ViewWrapper.findById(rootView, R.id.title).gone();
        } else {
            ViewWrapper.findById(rootView, R.id.title).show();
            ViewWrapper.findById(rootView, R.id.title).setText2(title);
            ViewWrapper.findById(rootView, R.id.title).setSelected(true);
        }
        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(listener);

        ActionItem actionItem = null;
        if (titleStates.containsKey(page)) {
            actionItem = titleStates.get(page);
        } else {
            actionItem = new ActionItem();
            titleStates.put(page, actionItem);
        }
        if (actionItem != null) {
            actionItem.checked = closePage;
            actionItem.label = title;
            actionItem.clickListener = listener;
        }
    }

    /**
     * Returns the search bar container view itself; nothing is released or detached.
     */
    public View release() {
        return ViewWrapper.findById(rootView, R.id.search_bar_container).getView();
    }

    /**
     * Slides the search bar back down to its saved position over 300 ms. It acts only while the
     * bar is hidden, so a repeated call does nothing. It relies on the position and height
     * measured by hideSearchBar.
     */
    public void hide() {
        if (searchBar != null && !searchBarShown) {
            searchBarShown = true;

            ObjectAnimator animator = ObjectAnimator.ofFloat(searchBar, "Y",
                    searchBarY - searchBarHeight, searchBarY);
            animator.setDuration(300);
            animator.start();
        }
    }

    /**
     * Slides the bar up by the container's height over 300 ms. The resting Y and the height are
     * measured only on the first call, while the bar is still in place. For example, Y 120 and
     * height 80 animate Y from 120 to 40. A call while the bar is already hidden does nothing.
     */
    public void hideSearchBar() {
        if (searchBar != null && searchBarShown) {
            if (searchBarY == -1 || searchBarHeight == -1) {
                searchBarHeight = ViewWrapper.findById(rootView, R.id.search_bar_container).getHeight();
                searchBarY = searchBar.getY();
            }
            searchBarShown = false;

            ObjectAnimator animator = ObjectAnimator.ofFloat(searchBar, "Y",
                    searchBarY, searchBarY - searchBarHeight);
            animator.setDuration(300);
            animator.start();
        }
    }

    /**
     * Adds one song unless the total has already reached AppConfig.mediumDelayMs; in that case a
     * toast is shown and false is returned. With a cap of 5, the sixth add is refused while five
     * are selected. A song whose key already exists is not stored again, but the badge is still
     * refreshed and true is returned. A null song returns false.
     */
    public boolean addAudio(Audio audio) {
        boolean added = false;

        if (getAudioCount() >= AppConfig.mediumDelayMs) {
            MainPage.initViews().showToast(context
                    .getResources()
                    .getQuantityString(R.plurals.exceeds_the_upper_limit_of_songs,
                            AppConfig.mediumDelayMs,
                            AppConfig.mediumDelayMs), true);
        }
        else {
            // Clearing any running animation lets startAnimation below replay from the start.
            ViewWrapper.findById(rootView, R.id.add_count).clearAnimation();

            if (audio != null) {
                // Prepare data.
                LinkedHashMap<String, Audio> group = audioMap.get(audio.sortOrder);
                if (group == null) {
                    group = new LinkedHashMap<String, Audio>();
                    audioMap.put(audio.sortOrder, group);
                }
                if (group != null) {
                    String audioKey = audioKey(audio);
                    if (audioKey != null && !group.containsKey(audioKey)) {
                        group.put(audioKey, audio);
                    }
                }

                // The count is recomputed from the maps after the insert, so a duplicate leaves
                // the number unchanged while still replaying the pop animation.
                final int audioCount = getAudioCount();
                ViewWrapper.findById(rootView, R.id.btn_add_to_channel).setEnabled(true);
                ViewWrapper.findById(rootView, R.id.add_count).show();
                ViewWrapper.findById(rootView, R.id.add_count).setText2(String.valueOf(audioCount));
                if (animationSet != null) {
                    ViewWrapper.findById(rootView, R.id.add_count).startAnimation(animationSet);
                }
                added = true;
            }
        }

        return added;
    }

    /**
     * Removes a song by its key and drops its sortOrder group once it becomes empty, so emptied
     * groups do not linger. At zero the button is disabled and the badge hidden; the badge text
     * keeps its last number until the next add sets it. A null or unknown song only triggers the
     * recount.
     */
    public void removeAudio(Audio audio) {
        ViewWrapper.findById(rootView, R.id.add_count).clearAnimation();

        if (audio != null) {
            // Prepare data.
            HashMap<String, Audio> group = audioMap.get(audio.sortOrder);
            if (group != null) {
                String audioKey = audioKey(audio);
                if (audioKey != null && group.containsKey(audioKey)) {
                    group.remove(audioKey);
                    if (group.size() == 0) {
                        audioMap.remove(audio.sortOrder);
                    }
                }
            }
        }

        final int audioCount = getAudioCount();
        if (audioCount <= 0) {
            ViewWrapper.findById(rootView, R.id.btn_add_to_channel).setEnabled(false);
            ViewWrapper.findById(rootView, R.id.add_count).gone();
        }
        else {
            ViewWrapper.findById(rootView, R.id.add_count).setText2(String.valueOf(audioCount));
            if (animationSet != null) {
                ViewWrapper.findById(rootView, R.id.add_count).startAnimation(animationSet);
            }
        }
    }

    /**
     * Sums the sizes of all groups; the add-to-channel handler and addAudio use it as the
     * selection total.
     */
    public int getAudioCount() {
        int count = 0;
        Collection<LinkedHashMap<String, Audio>> groups = audioMap.values();
        if (groups != null && groups.size() > 0) {
            for (HashMap<String, Audio> map : groups) {
                count += map.size();
            }
        }
        return count;
    }

    /**
     * Builds the dedupe key from sortOrder plus an identifier chosen by sortOrder. That identifier
     * is dbId for 1000 when dbId is non-negative, the id from its last '/' for 1001 and 1002, the
     * whole id for 1003 and 1004, and the path otherwise. A 1000 song with a negative dbId, or a
     * 1001 to 1004 song with a null id, falls through to the path key.
     */
    private String audioKey(Audio audio) {
        String key = null;
        if (audio != null) {
            if (audio.sortOrder == 1000 && audio.dbId >= 0) {
                key = audio.sortOrder + "_" + audio.dbId;
            }
            else if ((audio.sortOrder == 1001 || audio.sortOrder == 1002)
                    && audio.id != null) {
                // For example, sortOrder 1001 with id "x/y/z" finds index 3 and gives "1001_/z",
                // keeping the slash. If the id has no '/', or only one at index 0, the key stays
                // null, so addAudio stores nothing and containsAudio returns false.
                int index = audio.id.lastIndexOf('/');
                if (index > 0) {
                    key = audio.sortOrder + "_" + audio.id.substring(index);
                }
            }
            else if ((audio.sortOrder == 1003 || audio.sortOrder == 1004)
                    && audio.id != null) {
                key = audio.sortOrder + "_" + audio.id;
            }
            else {
                // String concatenation turns a null path into the text "null", so songs with null
                // paths in the same group share one key.
                key = audio.sortOrder + "_" + audio.path;
            }
        }
        return key;
    }

    /**
     * Looks the song up with the same group and key as addAudio, without changing anything. It
     * reads audio.sortOrder directly, so callers must pass a non-null song.
     */
    public boolean containsAudio(Audio audio) {
        // Prepare data.
        HashMap<String, Audio> group = audioMap.get(audio.sortOrder);
        if (group != null) {
            String audioKey = audioKey(audio);
            if (audioKey != null && group.containsKey(audioKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the same flow as addAudio for the subscribe basket, with the cap read from
     * AppConfig.longDelayMs and the key from radioKey. It also rewrites the count_subscribed text
     * with the plural count. It starts animationSet directly, so it must run after onCreate and
     * before onRelease.
     */
    public boolean addRadio(AlbumOrRadio album) {
        boolean added = false;

        if (getRadioCount() >= AppConfig.longDelayMs) {
            MainPage.initViews().showToast(context
                    .getResources()
                    .getQuantityString(R.plurals.exceeds_the_upper_limit_of_radios,
                            AppConfig.longDelayMs,
                            AppConfig.longDelayMs), true);
        }
        else {
            ViewWrapper.findById(rootView, R.id.subscribe_count).clearAnimation();

            if (album != null) {
                // Prepare data.
                LinkedHashMap<String, AlbumOrRadio> group = radioMap.get(album.sortOrder);
                if (group == null) {
                    group = new LinkedHashMap<String, AlbumOrRadio>();
                    radioMap.put(album.sortOrder, group);
                }
                if (group != null) {
                    String radioKey = radioKey(album);
                    if (radioKey != null && !group.containsKey(radioKey)) {
                        group.put(radioKey, album);
                    }
                }

                // The total is recounted after the insert and shown twice: as plural text in
                // count_subscribed and as the number on the badge.
                final int radioCount = getRadioCount();
                ViewWrapper.findById(rootView, R.id.count_subscribed).setText2(context.getResources()
                        .getQuantityString(R.plurals.subscribed_radio_count,
                                radioCount, radioCount));

                ViewWrapper.findById(rootView, R.id.btn_subscribe_channel).setEnabled(true);
                ViewWrapper.findById(rootView, R.id.subscribe_count).show();
                ViewWrapper.findById(rootView, R.id.subscribe_count).setText2(String.valueOf(radioCount));

                ViewWrapper.findById(rootView, R.id.subscribe_count).startAnimation(animationSet);
                added = true;
            }
        }

        return added;
    }

    /**
     * Mirrors removeAudio for radios. The count_subscribed text is refreshed in every case,
     * including when the count drops to zero.
     */
    public void removeRadio(AlbumOrRadio album) {
        ViewWrapper.findById(rootView, R.id.subscribe_count).clearAnimation();

        if (album != null) {
            // Prepare data.
            HashMap<String, AlbumOrRadio> group = radioMap.get(album.sortOrder);
            if (group != null) {
                String radioKey = radioKey(album);
                if (radioKey != null && group.containsKey(radioKey)) {
                    group.remove(radioKey);
                    if (group.size() == 0) {
                        radioMap.remove(album.sortOrder);
                    }
                }
            }
        }

        final int radioCount = getRadioCount();
        ViewWrapper.findById(rootView, R.id.count_subscribed).setText2(context.getResources()
                .getQuantityString(R.plurals.subscribed_radio_count,
                        radioCount, radioCount));

        if (radioCount <= 0) {
            ViewWrapper.findById(rootView, R.id.btn_subscribe_channel).setEnabled(false);
            ViewWrapper.findById(rootView, R.id.subscribe_count).gone();
        }
        else {
            ViewWrapper.findById(rootView, R.id.subscribe_count).setText2(String.valueOf(radioCount));
            ViewWrapper.findById(rootView, R.id.subscribe_count).startAnimation(animationSet);
        }
    }

    /**
     * Sums group sizes; subscribeAll checks it against zero and reuses it in the success toast.
     */
    private int getRadioCount() {
        int count = 0;
        Collection<LinkedHashMap<String, AlbumOrRadio>> groups = radioMap.values();
        if (groups != null && groups.size() > 0) {
            for (LinkedHashMap<String, AlbumOrRadio> map : groups) {
                count += map.size();
            }
        }
        return count;
    }

    /**
     * Items with sortOrder 1005 are keyed by title and all others by path. For example, sortOrder
     * 1005 titled "Jazz" gives "1005_Jazz", so two such items with the same title count as one.
     */
    private String radioKey(AlbumOrRadio album) {
        String key = null;
        if (album != null) {
            if (album.sortOrder == 1005) {
                key = album.sortOrder + "_" + album.title;
            }
            else {
                key = album.sortOrder + "_" + album.path;
            }
        }
        return key;
    }

    /**
     * Read-only lookup using the same group and key rules as addRadio; album must be non-null.
     */
    public boolean containsRadio(AlbumOrRadio album) {
        // Prepare data.
        HashMap<String, AlbumOrRadio> group = radioMap.get(album.sortOrder);
        if (group != null) {
            String radioKey = radioKey(album);
            if (radioKey != null && group.containsKey(radioKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Submits the subscribe basket and empties it. Items with sortOrder 1005 and kind2 "playlist"
     * are created as playlists on a background thread, and the rest go in one addAlbums request.
     * Each half clears its done flag before it starts and sets it on the main thread when it
     * finishes. A half with no items sets its flag at once, so the other half alone decides when
     * to flush. An empty basket does nothing.
     */
    private void subscribeAll() {
        final int count = getRadioCount();
        if (count > 0) {

            final AlbumOrRadioList albumOrRadioList = new AlbumOrRadioList();
            final AlbumOrRadioList playlistList = new AlbumOrRadioList();
            Collection<LinkedHashMap<String, AlbumOrRadio>> groups = radioMap.values();
            if (groups != null && groups.size() > 0) {
                for (HashMap<String, AlbumOrRadio> map : groups) {
                    Collection<AlbumOrRadio> group = map.values();
                    if (group != null && group.size() > 0) {
                        for (AlbumOrRadio radio : group) {
                            // equals is called on the literal, so an item with a null kind2 goes
                            // to the album list.
                            if (radio.sortOrder == 1005
                                    && "playlist".equals(radio.kind2)) {
                                playlistList.albumsOrRadios.add(radio);
                            }
                            else {
                                albumOrRadioList.albumsOrRadios.add(radio);
                            }
                        }
                    }
                }
            }
            // The basket is cleared right after copying, before any request completes, so a failed
            // request does not leave its items behind for another attempt.
            radioMap.clear();

            if (albumOrRadioList.albumsOrRadios.size()
                    + playlistList.albumsOrRadios.size() > 0) {
                // Runs before either request starts. The matching flushPlaylistCache call comes
                // once both halves report done.
                MiSoundManager.getInstance().refreshPlaylistCache();
            }

            if (albumOrRadioList.albumsOrRadios.size() > 0) {
                radioSubscribeDone = false;
                MiSoundManager.getInstance().addAlbums(albumOrRadioList,
                        new MiSoundManager.OnResultListener() {
                            @Override
                            public void onResult(final AidlPayload payload) {
                                // The result is handled on the main thread through MainPage.post.
                                // count is the whole basket size, playlists included, so the
                                // success toast reports that total.
                                MainPage.initViews().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        BooleanPayload result = (BooleanPayload)payload;
                                        if (result != null && result.enabled) {
                                            MainPage.initViews().showToast(context
                                                    .getResources()
                                                    .getQuantityString(R.plurals.subscribed_radio_success,
                                                            count,
                                                            count),
                                                    false);
                                        } else {
                                            MainPage.initViews().showToastRes(R.string.subscribe_channel_failed, true);
                                        }

                                        // If the playlist half is already done, this is the last
                                        // half. On success it flushes the cache and, 2000 ms
                                        // later, loads count channels from the end; on failure it
                                        // only flushes. If the playlist half is still running, its
                                        // own completion does this work instead.
                                        radioSubscribeDone = true;
                                        if (playlistSubscribeDone) {
                                            if (result != null && result.enabled) {
                                                MiSoundManager.getInstance().flushPlaylistCache();
                                                MainPage.initViews().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MiSoundManager.getInstance().loadChannelListFromEnd(count, new OffsetListener() {
                                                            @Override
                                                            public void onOffset(int index) {
                                                            }
                                                        });
                                                    }
                                                }, 1000 * 2);
                                            } else {
                                                MiSoundManager.getInstance().flushPlaylistCache();
                                            }
                                        }
                                    }
                                });
                            }
                        });
            }
            else {
                // With no albums or radios to send, this half counts as finished, so the playlist
                // half's completion can flush.
                radioSubscribeDone = true;
            }

            if (playlistList.albumsOrRadios.size() > 0) {
                playlistSubscribeDone = false;

                // The playlist creations run off the main thread because each one is followed by a
                // 500 ms sleep. Three playlists take about 1.5 s before completion is posted.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // size is captured for the later channel reload, which loads that many
                        // entries from the end.
                        final int size = playlistList.albumsOrRadios.size();
                        Collection<AlbumOrRadio> playlistsWrap = playlistList.albumsOrRadios;
                        for (AlbumOrRadio playlist : playlistsWrap) {
                            AudioList audioList = new AudioList();
                            audioList.audios = playlist.audios;
                            // Each call passes the item's title, the item itself, and its songs
                            // wrapped in an AudioList.
                            MiSoundManager.getInstance().createPlaylistWithAlbum(playlist.title, playlist, audioList,
                                    new MiSoundManager.OnResultListener() {
                                        @Override
                                        public void onResult(final AidlPayload payload) {
                                            final NewPlaylist newPlaylist = (NewPlaylist) payload;
                                            if (newPlaylist != null) {
                                            }
                                        }
                                    });
                            // An interrupt only prints the stack trace, and the loop goes on with
                            // the next playlist.
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Completion is posted to the main thread, so this flag write and the
                        // check of radioSubscribeDone run on the same thread as the album
                        // callback.
                        MainPage.initViews().post(new Runnable() {
                            @Override
                            public void run() {
                                playlistSubscribeDone = true;
                                // If the album half has already finished, this half flushes the
                                // cache and reloads size channels after 2000 ms. Otherwise the
                                // album callback does that work when it arrives.
                                if (radioSubscribeDone) {
                                    MiSoundManager.getInstance().flushPlaylistCache();
                                    MainPage.initViews().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MiSoundManager.getInstance().loadChannelListFromEnd(size, new OffsetListener() {
                                                @Override
                                                public void onOffset(int index) {
                                                }
                                            });
                                        }
                                    }, 1000 * 2);
                                }
                            }
                        });
                    }
                }).start();
            }
            else {
                playlistSubscribeDone = true;
            }

            if (radioSubscribeDone && playlistSubscribeDone) {
                MiSoundManager.getInstance().flushPlaylistCache();
            }
        }
    }
}
