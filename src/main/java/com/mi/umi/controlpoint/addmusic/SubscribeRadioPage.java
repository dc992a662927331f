/*
 * Runs a channel-subscription screen where picked albums, radios and playlists are held in memory,
 * grouped by sort order, until the page is left. Leaving through the subscribe button, the back
 * listener or the back key calls submitSubscriptions, which sends the selection to MiSoundManager.
 * subscribe and unsubscribe keep the count label, the badge, the subscribe button and the search
 * bar's right margin in step with the held selection. showNavigation and updateNavigation drive
 * the shared header for child pages and remember each child's header by id. initInstance must run
 * before initViews, which otherwise throws.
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
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.AlbumOrRadioList;
import com.mi.umi.controlpoint.data.aidl.AudioList;
import com.mi.umi.controlpoint.data.aidl.BooleanPayload;
import com.mi.umi.controlpoint.data.aidl.NewPlaylist;
import com.mi.umi.controlpoint.data.ui.ListItem;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.listenhistory.ListenHistoryPage;
import com.mi.umi.controlpoint.listenhistory.RadioDetailFragment;
import com.mi.umi.controlpoint.listenhistory.RadioListPage;
import com.mi.umi.controlpoint.listenhistory.RadioSearchPage;
import com.mi.umi.controlpoint.listenhistory.RadioSearchPage2;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 订阅频道
 */
public class SubscribeRadioPage extends ViewStackUi {
    private static final String TAG = SubscribeRadioPage.class.getSimpleName();

    /**
     * Single shared page object: set by initInstance and returned by initViews, which throws while
     * it is still null.
     */
    protected static SubscribeRadioPage instance = null;

    /**
     * Completion flags for the two asynchronous halves of submitSubscriptions. Each half sets its
     * own flag when done and reads the other, so whichever finishes last flushes the playlist
     * cache and reloads the channel list.
     */
    private boolean allSubscribed = false;
    private boolean playlistsSubscribed = false;

    /**
     * Selection keyed first by sortOrder, then by buildKey. Both levels are LinkedHashMaps, so
     * submission keeps the order in which groups and items were first picked. unsubscribe removes
     * a group when it becomes empty.
     */
    private LinkedHashMap<Integer, LinkedHashMap<String, AlbumOrRadio>> subscribedRadios = new LinkedHashMap<>();

    /**
     * Header state per child-page id, written by showNavigation so that updateNavigation can
     * restore the same header later.
     */
    private HashMap<String, ListItem> navStates = new HashMap<>();

    private View.OnClickListener backListener = null;

    /**
     * Search bar animation state. -1 marks searchBarBottom and searchBarHeight as not yet
     * measured; they are measured once, on the first showSearchBar.
     */
    private View searchBarContainer = null;
    private boolean searchBarVisible = false;
    private float searchBarBottom = -1;
    private int searchBarHeight = -1;

    protected SubscribeRadioPage(Context context, boolean isFirst) {
        super(context, isFirst);
    }

    public static void initInstance(Context context, boolean isFirst) {
        instance = new SubscribeRadioPage(context, isFirst);
    }

    public static SubscribeRadioPage initViews() {
        if(instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_subscribe_radio, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return ((ViewGroup)(ViewWrapper.findById(rootView, R.id.child_ui_container).getView()));
    }

    @Override
    public void onCreate() {

        // Pads the root by the status bar height so content starts below the status bar.
        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);


        ViewWrapper.findById(rootView, R.id.btn_search_back).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard, if it is showing, before switching back to child "1",
                // so the keyboard does not stay over the next view.
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null && imm.isActive())
                {
                    EditText searchText = (EditText)ViewWrapper.findById(rootView, R.id.search_key).getView();
                    imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), 0);
                }
                initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
            }
        });

        searchBarContainer = ViewWrapper.findById(rootView, R.id.search_bar_container).getView();

        subscribedRadios.clear();

        // Badge animation: over 500 ms it fades from 0 to 1 alpha and scales from 2x to 1x around
        // its centre, with a decelerating curve. The same set is restarted on every subscribe and
        // unsubscribe.
        fadeIn = new AlphaAnimation(0f, 1f);
        scaleIn = new ScaleAnimation(2f, 1f, 2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animationSet = new AnimationSet(true);
        animationSet.setDuration(500);
        animationSet.addAnimation(fadeIn);
        animationSet.addAnimation(scaleIn);
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        animationSet.setInterpolator(interpolator);

        // Click handler handed out through getBackListener. A click within 500 ms of the previous
        // one is ignored, and the timestamp is still refreshed, so steady rapid tapping keeps
        // being ignored. Otherwise it submits the selection and brings MainAppPage child "1" back.
        backListener = new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 500) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;

                submitSubscriptions();
                MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true, R.anim.push_static, R.anim.push_bottom_out, true);
            }
        };

        // Same debounce-then-submit behaviour as backListener, attached to the subscribe button.
        ViewWrapper.findById(rootView, R.id.btn_subscribe).setOnClick(new View.OnClickListener() {
            private long lastClickTime = 0;
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 500) {
                    lastClickTime = currentTime;
                    return;
                }
                lastClickTime = currentTime;

                submitSubscriptions();
                MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true, R.anim.push_static, R.anim.push_bottom_out, true);
            }
        });
        // The page starts with nothing picked, so the button is disabled and the count badge
        // hidden until subscribe adds something.
        ViewWrapper.findById(rootView, R.id.btn_subscribe).setEnabled(false);
        ViewWrapper.findById(rootView, R.id.subscribe_count).gone();

        StatisticsManager.getInstance().trackEvent("订阅频道");
    }

    @Override
    public void onRelease() {
        // Drops header states, the selection and the animations, then destroys the page. Anything
        // still selected here is discarded, not submitted.
        navStates.clear();

        backListener = null;

        subscribedRadios.clear();

        initViews().destroy();

        fadeIn = null;
        scaleIn = null;
        animationSet = null;

        StatisticsManager.getInstance().flush();
        // Turns status-bar dark mode off on release; onVisibilityChanged turns it on when the page
        // is hidden.
        MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, false, MiuiStatusBarUtil.isMiuiSystem());
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {

        // Only the back key is consumed: it submits the selection and returns to MainAppPage. Any
        // other key returns false so it passes on to other handlers.
        boolean ret = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:{
                submitSubscriptions();
                MainAppPage.initViews().switchChildAnimatedInsertFirst("1", true, R.anim.push_static, R.anim.push_bottom_out, true);
                break;
            }
            default:{
                ret = false;
                break;
            }
        }
        return ret;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // When hidden, the count label is reset to the zero-count string; the held selection
        // itself is not touched here.
        if(!visible) {
            MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, true, MiuiStatusBarUtil.isMiuiSystem());

            ViewWrapper.findById(rootView, R.id.count_subscribed).setText2(context.getString(R.string.subscribed_radio_count_0));
        }
    }

    @Override
    public void onHide() {
    }

    /**
     * Replays a header saved by showNavigation. An unknown id or a null entry leaves the header as
     * it is.
     */
    public void updateNavigation(String id) {
        if(navStates.containsKey(id)) {
            ListItem item = navStates.get(id);
            if(item != null) {
                // A selected entry shows the "complete" text instead of the back-to-previous area;
                // otherwise the previous page's name is shown next to the back button.
                if(item.selected) {
                    ViewWrapper.findById(rootView, R.id.text_complete).show();
                    ViewWrapper.findById(rootView, R.id.back_prev_container).gone();
                }
                else {
                    ViewWrapper.findById(rootView, R.id.text_complete).gone();
                    ViewWrapper.findById(rootView, R.id.back_prev_container).show();

                    ViewWrapper.findById(rootView, R.id.prev_name).setText2(item.title);
                }

                ViewWrapper.findById(rootView, R.id.title).setText2(item.subtitle);

                // Title is set selected after its text is set, as the header does in
                // showNavigation as well.
                ViewWrapper.findById(rootView, R.id.title).setSelected(true);

                ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(item.clickListener);
            }
        }
    }

    /**
     * Applies the header at once and records the same values under id. A later
     * updateNavigation(id) reproduces this exact header. Calling it again with the same id
     * overwrites the stored entry.
     */
    public void showNavigation(String id, boolean selected, String leftTitle, String subtile, View.OnClickListener clkLsn) {
        if(selected) {
            ViewWrapper.findById(rootView, R.id.text_complete).show();
            ViewWrapper.findById(rootView, R.id.back_prev_container).gone();
        }
        else {
            ViewWrapper.findById(rootView, R.id.text_complete).gone();
            ViewWrapper.findById(rootView, R.id.back_prev_container).show();

            ViewWrapper.findById(rootView, R.id.prev_name).setText2(leftTitle);
        }

        ViewWrapper.findById(rootView, R.id.title).setText2(subtile);

        ViewWrapper.findById(rootView, R.id.title).setSelected(true);

        ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(clkLsn);

        // Reuses the ListItem already stored for id, or creates and stores a new one, then
        // overwrites all four fields.
        ListItem item = null;
        if(navStates.containsKey(id)) {
            item = navStates.get(id);
        }
        else {
            item = new ListItem();
            navStates.put(id, item);
        }
        if(item != null) {
            item.selected = selected;
            item.title = leftTitle;
            item.subtitle = subtile;
            item.clickListener = clkLsn;
        }
    }

    public View.OnClickListener getBackListener() {
        return backListener;
    }

    private ScaleAnimation scaleIn = null;

    private AlphaAnimation fadeIn = null;
    private AnimationSet animationSet = null;

    /**
     * Limit check comes first, so at the limit even a null argument shows the toast and returns
     * false. AppConfig.longDelayMs is both the maximum count and the plural quantity of the
     * message.
     */
    public boolean subscribe(AlbumOrRadio albumOrRadio) {
        if(getSubscribedCount() >= AppConfig.longDelayMs) {
            MainPage.initViews().showToast(context.getResources().getQuantityString(R.plurals.exceeds_the_upper_limit_of_radios, AppConfig.longDelayMs, AppConfig.longDelayMs), true);
            return false;
        }

        // Stops any running badge animation so the restart below plays from its start.
        ViewWrapper.findById(rootView, R.id.subscribe_count).clearAnimation();
        if(albumOrRadio != null) {
            // Creates the sortOrder group on first use. A key already present is not replaced, so
            // subscribing the same item twice keeps the count unchanged, though the UI still
            // refreshes and true is returned.
            LinkedHashMap<String, AlbumOrRadio> map = subscribedRadios.get(albumOrRadio.sortOrder);
            if(map == null) {
                map = new LinkedHashMap<>();
                subscribedRadios.put(albumOrRadio.sortOrder, map);
            }
            if(map != null) {
                String key = buildKey(albumOrRadio);
                if(key != null && !map.containsKey(key)) {
                    map.put(key, albumOrRadio);
                }
            }
            // Recounts across all groups. With 3 items held the label shows the plural for 3, the
            // badge reads "3" and the search bar margin grows by one digit.
            int count = getSubscribedCount();
            ViewWrapper.findById(rootView, R.id.count_subscribed).setText2(context.getResources().getQuantityString(R.plurals.subscribed_radio_count, count, count));
            ViewWrapper.findById(rootView, R.id.btn_subscribe).setEnabled(true);
            ViewWrapper.findById(rootView, R.id.subscribe_count).show();
            ViewWrapper.findById(rootView, R.id.subscribe_count).setText2(String.valueOf(count));
            ViewWrapper.findById(rootView, R.id.subscribe_count).startAnimation(animationSet);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)ViewWrapper.findById(rootView, R.id.search_bar_container).getLayoutParams();
            if(layoutParams != null) {
                updateSearchBarMargin(count);
            }

            return true;
        }

        return false;
    }

    /**
     * Removes an item if present and always refreshes the UI, even for null or unknown items. A
     * group left empty is dropped so subscribedRadios holds only non-empty groups.
     */
    public void unsubscribe(AlbumOrRadio albumOrRadio) {
        ViewWrapper.findById(rootView, R.id.subscribe_count).clearAnimation();
        if(albumOrRadio != null) {
            HashMap<String, AlbumOrRadio> map = subscribedRadios.get(albumOrRadio.sortOrder);
            if(map != null) {
                String key = buildKey(albumOrRadio);
                if(key != null && map.containsKey(key)) {
                    map.remove(key);

                    if(map.size() == 0) {
                        subscribedRadios.remove(albumOrRadio.sortOrder);
                    }
                }
            }
        }
        int count = getSubscribedCount();
        ViewWrapper.findById(rootView, R.id.count_subscribed).setText2(context.getResources().getQuantityString(R.plurals.subscribed_radio_count, count, count));
        // At zero the subscribe button is disabled and the badge hidden again, matching the
        // initial state set in onCreate.
        if(count <= 0){
            ViewWrapper.findById(rootView, R.id.btn_subscribe).setEnabled(false);
            ViewWrapper.findById(rootView, R.id.subscribe_count).gone();
        }
        else {
            ViewWrapper.findById(rootView, R.id.subscribe_count).setText2(String.valueOf(count));
            ViewWrapper.findById(rootView, R.id.subscribe_count).startAnimation(animationSet);
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)ViewWrapper.findById(rootView, R.id.search_bar_container).getLayoutParams();
        if(layoutParams != null) {
            updateSearchBarMargin(count);
        }
    }

    /**
     * Sums the sizes of all groups. An empty map gives 0.
     */
    private int getSubscribedCount() {
        int count = 0;
        Collection<LinkedHashMap<String, AlbumOrRadio>> mapList = subscribedRadios.values();
        if(mapList != null) {
            if(mapList.size() > 0) {
                Iterator<LinkedHashMap<String, AlbumOrRadio>> iterator = mapList.iterator();
                while(iterator.hasNext()) {
                    LinkedHashMap<String, AlbumOrRadio> map = iterator.next();
                    count += map.size();
                }
            }
        }

        return count;
    }

    // Playlists (sort order 1005) are keyed by title, everything else by path
    private String buildKey(AlbumOrRadio albumOrRadio) {
        // For example, sortOrder 7 with path "/a" gives "7_/a"; the sortOrder prefix keeps keys
        // from different groups apart.
        String key = null;
        if(albumOrRadio != null) {
            if(albumOrRadio.sortOrder == 1005) {
                key = albumOrRadio.sortOrder + "_" + albumOrRadio.title;
            }
            else {
                key = albumOrRadio.sortOrder + "_" + albumOrRadio.path;
            }
        }

        return  key;
    }

    /**
     * Looks up the item's sortOrder group and checks for its buildKey key. An item in a group
     * never created reads as not subscribed.
     */
    public boolean isSubscribed(AlbumOrRadio albumOrRadio) {
        boolean exists = false;
        HashMap<String, AlbumOrRadio> map = subscribedRadios.get(albumOrRadio.sortOrder);
        if(map != null) {
            String key = buildKey(albumOrRadio);
            if(key != null) {
                if(map.containsKey(key)) {
                    exists = true;
                }
            }
        }

        return exists;
    }

    /**
     * Releases or hides the radio detail, list, search and history pages and refreshes
     * RadioSearchPage2's list; this page's own selection is left as it is.
     */
    public void hide() {
        RadioDetailFragment.initViews().release();
        RadioListPage.initViews().release();
        RadioSearchPage.initViews().hide();
        RadioSearchPage2.initViews().refreshList();

        ListenHistoryPage.initViews().hide();
    }

    public void showSearchBar() {
        // Right margin is recomputed first, so the bar makes room for the current badge width
        // before it slides in.
        if(searchBarContainer != null && !searchBarVisible) {

            updateSearchBarMargin(getSubscribedCount());

            // Measured only once, from the bar's position at its first show; later shows and hides
            // reuse these values.
            if(searchBarBottom == -1 || searchBarHeight == -1) {
                searchBarHeight = searchBarContainer.getHeight();
                searchBarBottom = searchBarContainer.getY() + searchBarHeight;
            }

            searchBarVisible = true;

            // Slides the bar down by its own height, from bottom minus height to bottom.
            // hideSearchBar runs the same 300 ms move in reverse.
            ObjectAnimator animator = ObjectAnimator.ofFloat(searchBarContainer, "Y",
                    searchBarBottom - searchBarHeight,
                    searchBarBottom);

            animator.setDuration(300);
            animator.start();
        }
    }

    public void hideSearchBar() {
        // Does nothing unless the bar is currently shown, so repeated hides do not move it further
        // up.
        if(searchBarContainer != null && searchBarVisible) {
            searchBarVisible = false;
            ObjectAnimator animator = ObjectAnimator.ofFloat(searchBarContainer, "Y",
                    searchBarBottom,
                    searchBarBottom - searchBarHeight);

            animator.setDuration(300);
            animator.start();
        }
    }

    public View getSearchBarContainer() {
        return searchBarContainer;
    }

    /**
     * Widens the bar's right margin by 16 px per digit of count so it clears the badge. For count
     * 12 that is 2 * 16 = 32 px plus the base margin.
     */
    private void updateSearchBarMargin(int count) {
        if(searchBarContainer != null) {
            ViewGroup.LayoutParams layoutParams = searchBarContainer.getLayoutParams();
            if (layoutParams != null && layoutParams instanceof FrameLayout.LayoutParams) {
                String countStr = String.valueOf(count);
                int digitCount = 0;
                if (countStr != null) {
                    digitCount = countStr.length();
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
                String lang = context.getResources().getConfiguration().locale.getLanguage();
                // Languages ending in "zh" take the base margin from a dimension resource; any
                // other language uses 110 dp converted to pixels.
                if (lang != null && lang.endsWith("zh")) {
                    params.rightMargin = digitCount * 16 + (int)context.getResources().getDimension(R.dimen.default_right_margin_of_the_search_bar_in_subscribe_radio);
                    searchBarContainer.setLayoutParams(params);
                } else {
                    params.rightMargin = digitCount * 16 + DensityUtils.dip2px(context, 110);
                    searchBarContainer.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Does nothing when nothing is selected. Otherwise it splits the selection in two: items with
     * sortOrder 1005 and kind2 "playlist" become new playlists, and everything else is sent with
     * addAlbums.
     */
    private void submitSubscriptions() {
        final int count = getSubscribedCount();
        if(count > 0) {
            final AlbumOrRadioList albums = new AlbumOrRadioList();
            final AlbumOrRadioList playlists = new AlbumOrRadioList();

            Collection<LinkedHashMap<String, AlbumOrRadio>> groups = subscribedRadios.values();
            if(groups != null) {
                if(groups.size() > 0) {
                    Iterator<LinkedHashMap<String, AlbumOrRadio>> iterator = groups.iterator();
                    while(iterator.hasNext()) {
                        HashMap<String, AlbumOrRadio> map = iterator.next();

                        Collection<AlbumOrRadio> items = map.values();
                        if(items != null) {
                            if(items.size() > 0) {
                                Iterator<AlbumOrRadio> it = items.iterator();
                                while(it.hasNext()) {
                                    AlbumOrRadio albumOrRadio = it.next();
                                    // A sortOrder 1005 item whose kind2 is not "playlist" goes to
                                    // the album list.
                                    if(albumOrRadio.sortOrder == 1005 && "playlist".equals(albumOrRadio.kind2)) {
                                        playlists.albumsOrRadios.add(albumOrRadio);
                                    }
                                    else {
                                        albums.albumsOrRadios.add(albumOrRadio);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The selection is cleared before the remote calls run, so a failed submission is not
            // retried from this page.
            subscribedRadios.clear();

            // The playlist cache is refreshed once before either branch starts, as long as at
            // least one item is being sent.
            if(albums.albumsOrRadios.size() + playlists.albumsOrRadios.size() > 0) {
                MiSoundManager.getInstance().refreshPlaylistCache();
            }

            if(albums.albumsOrRadios.size() > 0) {
                // The flag is cleared before addAlbums is called and set again in its result
                // callback. The result toast uses count, the total of both lists.
                allSubscribed = false;
                MiSoundManager.getInstance().addAlbums(albums, new MiSoundManager.OnResultListener() {
                    @Override
                    public void onResult(final AidlPayload response) {
                        // Result handling is posted through MainPage rather than run in the
                        // listener. A BooleanPayload with enabled set counts as success; null or
                        // false shows the failure toast.
                        MainPage.initViews().post(new Runnable() {
                            @Override
                            public void run() {
                                BooleanPayload ret = (BooleanPayload)response;
                                if(ret != null && ret.enabled) {
                                    MainPage.initViews().showToast(context.getResources().getQuantityString(R.plurals.subscribed_radio_success, count, count), false);
                                }
                                else {
                                    MainPage.initViews().showToastRes(R.string.subscribe_channel_failed, true);
                                }

                                allSubscribed = true;
                                // If playlists finished first, this callback is the last to
                                // complete. On success it flushes the cache and reloads count
                                // channels from the end after 2000 ms; on failure it only flushes.
                                if(playlistsSubscribed) {
                                    if(ret != null && ret.enabled) {
                                        MiSoundManager.getInstance().flushPlaylistCache();
                                        MainPage.initViews().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                MiSoundManager.getInstance().loadChannelListFromEnd(count, new OffsetListener() {
                                                    @Override
                                                    public void onOffset(int offset) {
                                                    }
                                                });
                                            }
                                        }, 2000);
                                    }
                                    else {
                                        MiSoundManager.getInstance().flushPlaylistCache();
                                    }
                                }
                            }
                        });
                    }
                });
            }
            else {
                // No albums to send, so this half counts as done at once and the playlist branch
                // alone decides the final flush.
                allSubscribed = true;
            }

            if(playlists.albumsOrRadios.size() > 0) {
                playlistsSubscribed = false;
                // Playlists are created one by one on a worker thread, with a 500 ms sleep after
                // each, so the loop never runs on the caller's thread. Per-playlist results are
                // not checked.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // size is captured here so the final reload asks for exactly as many
                        // channels as playlists were created.
                        final int size = playlists.albumsOrRadios.size();
                        Iterator<AlbumOrRadio> iterator = playlists.albumsOrRadios.iterator();
                        while(iterator.hasNext()) {
                            AlbumOrRadio albumOrRadio = iterator.next();

                            final AudioList audioList = new AudioList();
                            audioList.audios = albumOrRadio.audios;

                            MiSoundManager.getInstance().createPlaylistWithAlbum(albumOrRadio.title, albumOrRadio, audioList, new MiSoundManager.OnResultListener() {
                                @Override
                                public void onResult(AidlPayload response) {
                                    NewPlaylist ret = (NewPlaylist)response;
                                    if(ret != null) {
                                    }
                                }
                            });

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        MainPage.initViews().post(new Runnable() {
                            @Override
                            public void run() {
                                // Marks the playlist half done. If albums are already done, it
                                // flushes the cache and after 2000 ms loads size channels from the
                                // end of the list.
                                playlistsSubscribed = true;

                                if(allSubscribed) {
                                    MiSoundManager.getInstance().flushPlaylistCache();
                                    MainPage.initViews().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MiSoundManager.getInstance().loadChannelListFromEnd(size, new OffsetListener() {
                                                @Override
                                                public void onOffset(int offset) {
                                                }
                                            });
                                        }
                                    }, 2000);
                                }
                            }
                        });
                    }
                }).start();
            }
            else {
                // No playlists to create, so this half counts as done at once.
                playlistsSubscribed = true;
            }

            // Flushes right away only when neither branch is left waiting at this point; otherwise
            // the branch that finishes last does the flush.
            if(allSubscribed && playlistsSubscribed) {
                MiSoundManager.getInstance().flushPlaylistCache();
            }
        }
    }
}
