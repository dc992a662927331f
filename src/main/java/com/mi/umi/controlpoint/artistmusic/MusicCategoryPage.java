/*
 * Lists the top categories of a music source inside AddMusicPage and routes a tap to the matching
 * detail page. setSource must run first: it stores the source, sets the page header, clears the
 * list and calls load. load asks the source's MusicProvider for its top list, tagging the request
 * with a fresh stamp. The provider callbacks post their work back to the view, and a reply is
 * applied only while its stamp still equals requestStamp. An empty or failed load swaps the list
 * for a prompt whose retry button calls load again. onRelease drops the adapter, the items and the
 * source.
 */
package com.mi.umi.controlpoint.artistmusic;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.source.cp.MusicProvider;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

/**
 * Top category list of an online music source (AddMusicPage child "2"), filled from the source's
 * top list. An expanded category opens its sub-categories (child "3"); any other opens its songs
 * (child "5"), whose back target returns here.
 */
public class MusicCategoryPage extends UiLayer {
    private static final String TAG = MusicCategoryPage.class.getSimpleName();
    /**
     * Singleton that initInstance replaces on each call and initViews returns.
     */
    protected static MusicCategoryPage instance = null;

    /**
     * Null until setSource runs. The click handler ignores taps while it is null, and load reads
     * source.sortOrder, so load may only run after setSource.
     */
    private TrackPosition source = null;
    private ListView listView = null;
    /**
     * onCreate hands this same list to the adapter. Every load clears and refills it in place and
     * then notifies the list view, so the adapter always sees the current categories.
     */
    private ArrayList<AudioCategory> items = new ArrayList<AudioCategory>();
    /** Stamp of the newest load; replies carrying another stamp are dropped. */
    private long requestStamp = 0;

    /**
     * Protected, so pages are created through initInstance.
     */
    protected MusicCategoryPage(Context context, boolean init) {
        super(context, init);
    }

    public static void initInstance(Context context, boolean init) {
        instance = new MusicCategoryPage(context, init);
    }

    /**
     * Throws a RuntimeException when initInstance has not been called yet, instead of returning
     * null.
     */
    public static MusicCategoryPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_add_music_top_category_4_music, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        listView = (ListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
        // Each row is bound from one AudioCategory: its title, plus a cover chosen by kind.
        listView.setAdapter(new SingleChoiceAdapter(context, items, R.layout.list_view_item_4_category_or_album,
                new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int position, int selectedPosition, View view, Object data) {
                AudioCategory item = (AudioCategory) data;
                ViewWrapper.findById(view, R.id.title).setText2(item.title);
                ImageView imageView = (ImageView) ViewWrapper.findById(view, R.id.image).getView();
                // Five specific kind values each get their own cover drawable; any other kind gets
                // the generic category drawable.
                imageView.setImageResource(item.kind == 1200 ? R.drawable.list_cover_xiaomi
                        : item.kind == 1203 ? R.drawable.list_cover_xiami
                        : item.kind == 1205 ? R.drawable.list_cover_kuke
                        : item.kind == 1207 ? R.drawable.list_cover_beiwa
                        : item.kind == 1210 ? R.drawable.list_cover_kuwo : R.drawable.list_category);
                // A cover URL, when present, is loaded over the drawable through the activity's
                // image cache. This needs context to be a MiSoundActivity, or the cast throws.
                if (item.coverUrl != null) {
                    ((MiSoundActivity) context).imageCache.loadImage(imageView, item.coverUrl, false);
                }
            }
        }));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item, or a tap before any source is set, does nothing.
                AudioCategory item = (AudioCategory) parent.getAdapter().getItem(position);
                if (item == null || source == null) {
                    return;
                }
                // An expanded category opens child "3", where CategoryListFragment lists its
                // sub-categories under the source title. Any other category is wrapped as an
                // AlbumOrRadio that copies its title, path, kind and sortOrder, then opened in
                // child "5". The back target given to AlbumDetail4Music returns the user here.
                if (item.expanded) {
                    AddMusicPage.initViews().switchChild("3", false);
                    CategoryListFragment.initViews().showCategoryList(source.title, item);
                } else {
                    AddMusicPage.initViews().switchChild("5", false);
                    AlbumOrRadio album = new AlbumOrRadio();
                    album.title = item.title;
                    album.path = item.path;
                    album.kind = item.kind;
                    album.sortOrder = item.sortOrder;
                    AlbumDetail4Music.initViews().loadAlbum(source.title, album, item,
                            AlbumDetail4Music.BackTarget.BACK_TARGET_TOP_CATEGORY_LIST);
                }
            }
        });
    }

    @Override
    public void onRelease() {
        // Hides the loading indicator in case a load is still pending, then detaches the adapter
        // and forgets the items and the source, so a new setSource starts empty.
        MainPage.initViews().hideLoading();
        if (listView != null) {
            listView.setAdapter(null);
        }
        listView = null;
        items.clear();
        source = null;
    }

    @Override
    public void onVisibilityChanged(boolean shown) {
        // Each time the page is shown, AddMusicPage restores the header state that setSource saved
        // under TAG.
        if (shown) {
            AddMusicPage.initViews().restoreState(TAG);
        }
    }

    @Override
    public void onHide() {
        // Leaving the page also hides any loading indicator started by load.
        MainPage.initViews().hideLoading();
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Back returns to the source list (child "1") with the same slide animation as the
        // header's back button, and consumes the event. Every other key returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            AddMusicPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
            return true;
        }
        return false;
    }

    /** Shows the top categories of the music source picked on the source page. */
    public void setSource(TrackPosition item) {
        // item must not be null: its title is read right away for the header.
        source = item;
        // The header shows the source title, and its back action matches the hardware back key.
        AddMusicPage.initViews().setPageState(TAG, false, "", source.title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddMusicPage.initViews().switchChildAnimated("1", true, R.anim.push_left_in, R.anim.push_right_out);
            }
        });
        // Clears the previous source's categories at once, so they are not shown while the new
        // list loads.
        items.clear();
        ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
        load();
    }

    private void load() {
        MainPage.initViews().showLoading();
        // Each load replaces the stamp, so older replies are discarded. Example: a load stamped
        // 1000 is followed by a retry stamped 2500. When the reply for 1000 arrives late, it fails
        // the stamp == requestStamp check and changes nothing.
        requestStamp = System.currentTimeMillis();
        MusicProvider provider = ProviderRegistry.getMusicProvider(context, source.sortOrder);
        // No provider is registered for this source's sortOrder. The loading indicator is dropped
        // and the retry prompt shown directly.
        if (provider == null) {
            MainPage.initViews().hideLoading();
            showList(false);
            return;
        }
        provider.fetchTopList(requestStamp, new ProviderBase.ResultCallback() {
            @Override
            public void onSuccess(final long stamp, BaseItem parent, final ArrayList<? extends BaseItem> results, long total) {
                // Results are applied inside post, so items and the views are changed from the
                // posted runnable, not from the provider's callback thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (stamp == requestStamp) {
                            MainPage.initViews().hideLoading();
                            items.clear();
                            if (results != null) {
                                for (BaseItem result : results) {
                                    // Every result is cast to AudioCategory. Any other BaseItem
                                    // type here throws a ClassCastException inside the posted
                                    // runnable.
                                    items.add((AudioCategory) result);
                                }
                            }
                            // A successful reply with no categories is shown the same way as a
                            // failure: the retry prompt.
                            showList(!items.isEmpty());
                            ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final long stamp, int code, String message) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The failure code and message are not used. A current failure shows only
                        // the retry prompt.
                        if (stamp == requestStamp) {
                            MainPage.initViews().hideLoading();
                            showList(false);
                        }
                    }
                });
            }
        });
    }

    /** Shows the list, or the prompt with a retry button when nothing was loaded. */
    private void showList(boolean hasData) {
        // Does nothing once onRelease has run or before the root view exists, so a late callback
        // cannot touch missing views.
        if (rootView == null) {
            return;
        }
        if (hasData) {
            ViewWrapper.findById(rootView, R.id.list_view).show();
            ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
            return;
        }
        ViewWrapper.findById(rootView, R.id.list_view).gone();
        ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
        View prompt = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
        // The prompt's image, text and button are set each time it is shown, so it needs no setup
        // in onCreate.
        ViewWrapper.findById(prompt, R.id.image).setImageResource2(R.drawable.setting_about);
        ViewWrapper.findById(prompt, R.id.prompt).setText2(context.getString(R.string.not_found_music_category));
        ViewWrapper.findById(prompt, R.id.button).setText2(context.getString(R.string.click_to_retry));
        ViewWrapper.findById(prompt, R.id.button).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry shows the list again and hides the prompt before reloading. load shows the
                // loading indicator, and the prompt comes back only if this load also finds
                // nothing.
                showList(true);
                load();
            }
        });
    }
}
