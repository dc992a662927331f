/*
 * Shows a popup page that offers three actions: cancel, create a new channel, or subscribe to a
 * radio. Each button first releases the popup layer. The create button then starts the cache and
 * builds a new playlist whose default title comes from the cached playlist count, and it opens the
 * add-music flow with that playlist. The subscribe button opens the radio subscription flow
 * instead. initInstance must create the single shared instance before initViews can return it.
 */
package com.mi.umi.controlpoint.channel;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.artistmusic.MusicSourcePage;
import com.mi.umi.controlpoint.cache.list.PlaylistListResult;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.PopupLayer;
import com.mi.umi.controlpoint.listenhistory.RadioServicePage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class AddPlaylistPage extends ViewStackUi {
    private static final String TAG = AddPlaylistPage.class.getSimpleName();
    /**
     * Shared singleton. Each call to initInstance replaces it, so any reference obtained earlier
     * still points at the old page.
     */
    protected static AddPlaylistPage instance = null;

    protected AddPlaylistPage(Context context, boolean multiPage) {
        super(context, multiPage);
    }

    public static void initInstance(Context context, boolean multiPage) {
        instance = new AddPlaylistPage(context, multiPage);
    }

    /**
     * Returns the singleton, or throws a RuntimeException if initInstance has not run yet.
     */
    public static AddPlaylistPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.add_playlist_or_radio, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // 调整状态栏
        ViewWrapper bodyView = ViewWrapper.findById(rootView, R.id.content_container);
        // Top padding equals the status bar height, so the content starts below the status bar
        // instead of under it.
        bodyView.setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupLayer.initViews().release();
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_create_channel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before any navigation, so the new pages open without it
                // on top.
                PopupLayer.initViews().release();

                MiSoundManager.getInstance().startCache();
                PlaylistListResult cacheSettings = MiSoundManager.getInstance().getCacheSettings();
                // The count stays 0 when the cache result is missing or totalCount is negative, so
                // the first title ends in 1. With totalCount 3 the title is the my_channel string
                // followed by 4.
                int cachePlaylistCount = 0;
                if (cacheSettings != null && cacheSettings.totalCount >= 0) {
                    cachePlaylistCount = cacheSettings.totalCount;
                }
                String title = context.getString(R.string.my_channel) + (cachePlaylistCount + 1);
                Playlist playlist = new Playlist();
                playlist.title = title;
                playlist.type = 0;


                // Order matters: the main page switches to child "4", the add-music page receives
                // the playlist before it switches to its child "1", and the music source page
                // opens last with that same playlist.
                MainAppPage.initViews().switchChildAnimated("4", false, R.anim.push_bottom_in, R.anim.push_static);
                AddMusicPage.initViews().setPlaylist(playlist);
                AddMusicPage.initViews().switchChildAnimated("1", false, R.anim.push_static, R.anim.push_static);
                MusicSourcePage.initViews().openSource(playlist, context.getString(R.string.create_channel));
            }
        });

        ViewWrapper.findById(rootView, R.id.btn_subscribe_radio).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupLayer.initViews().release();

                // The same pattern is used for radio: the main page shows child "5", the subscribe
                // page shows child "1", and the radio service page opens with the subscribe title.
                MainAppPage.initViews().switchChildAnimated("5", false, R.anim.push_bottom_in, R.anim.push_static);
                SubscribeRadioPage.initViews().switchChildAnimated("1", false, R.anim.push_static, R.anim.push_static);
                RadioServicePage.initViews().openWithTitle(context.getString(R.string.subscribe_radio));
            }
        });
    }

    @Override
    public void onRelease() {
        // Restores the light status bar on release, undoing the dark mode set when visibility
        // changes.
        MiuiStatusBarUtil.setStatusBarDarkMode((Activity) context, false, MiuiStatusBarUtil.isMiuiSystem());
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Dark mode is applied on every visibility change, whether the page is being shown or
        // hidden.
        MiuiStatusBarUtil.setStatusBarDarkMode((Activity)context, true, MiuiStatusBarUtil.isMiuiSystem());
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }
}
