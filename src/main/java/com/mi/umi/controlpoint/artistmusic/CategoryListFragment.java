/*
 * Shows a paged list of the entries inside one selected category, as a child of the add-music
 * page. showCategoryList records the category, sets the header and, after a short delay, clears
 * the list and asks the provider for page 1; pulling up at the end asks for the next page.
 * requestTime stamps each request, and callbacks are posted back and applied only while their id
 * still matches it. Rows go into the categories list the adapter reads, and dispatchVisibility
 * switches between that list and a retry panel. A tapped row opens either AlbumListFragment or the
 * album detail layer, chosen by the row's expanded flag.
 */
package com.mi.umi.controlpoint.artistmusic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AlbumOrRadio;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.AddMusicPage;
import com.mi.umi.controlpoint.source.cp.MusicProvider;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class CategoryListFragment extends UiLayer {

    private static final String TAG = CategoryListFragment.class.getSimpleName();
    /**
     * Shared instance; initInstance replaces it on each call and initViews returns it.
     */
    protected static CategoryListFragment instance = null;

    /**
     * The category whose entries are listed; set by showCategoryList and required by loadPage and
     * by row clicks.
     */
    private AudioCategory category = null;
    /**
     * Backing list handed to the adapter in onCreate; it is only cleared and appended to, so the
     * adapter always reads this same list.
     */
    private ArrayList<AudioCategory> categories = new ArrayList<AudioCategory>();
    private PullToRefreshListView listView = null;
    /**
     * Id of the latest request; callbacks whose id differs are ignored.
     */
    private long requestTime = 0l;

    protected CategoryListFragment(Context context, boolean visibility) {

        super(context, visibility);
    }
    
    public static void initInstance(Context context, boolean visibility) {

        instance = new CategoryListFragment(context, visibility);
    }
    
    /**
     * Returns the shared instance, throwing a RuntimeException when initInstance was never called.
     */
    public static CategoryListFragment initViews() {

        if (instance == null) {

            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {

        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_add_music_album_list_4_music, null);
    }

    @Override
    public ViewGroup createContainerView() {

        return null;
    }

    @Override
    public void onCreate() {

        listView = (PullToRefreshListView) ViewWrapper.findById(rootView, R.id.album_list_view).getView();
        // Pull-down is enabled nowhere, so the empty onPullDownToRefresh never runs a load.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // A partial last page means there is nothing more to fetch. With a pageSize of 20,
                // 60 rows request page 60 / 20 + 1 = 4, while 57 rows only end the refresh; with
                // no rows the request is for page 1. A pageSize of zero would make the modulo
                // throw.
                int size = categories.size();
                if (size % AppConfig.pageSize > 0) {

                    post(new Runnable() {

                        @Override
                        public void run() {

                            if (listView != null) {

                                listView.onRefreshComplete();
                            }
                        }
                    });
                    return;
                }

                int pageIndex = size / AppConfig.pageSize + 1;
                // Restamping here turns any reply still pending for an earlier page into a stale
                // one.
                requestTime = System.currentTimeMillis();
                loadPage(pageIndex);
            }
        });

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, categories,
            R.layout.list_view_item_4_category_or_album, new SingleChoiceAdapter.ItemBinder() {

                @Override
                public void bindView(int position, int itemViewType, View view, Object item) {

                    // Rows are AudioCategory items; a null item leaves the view untouched.
                    AudioCategory category = (AudioCategory) item;
                    if (category != null) {

                        ViewWrapper.findById(view, R.id.title).setText2(category.title);
                        ImageView imageView = (ImageView) ViewWrapper.findById((ViewGroup) view, R.id.image).getView();
                        // The placeholder depends on the row's kind, defaulting to list_category
                        // for kinds not listed.
                        final int defaultResId = category.kind == 1200 ? R.drawable.list_cover_xiaomi
                            : category.kind == 1203 ? R.drawable.list_cover_xiami
                                : category.kind == 1205 ? R.drawable.list_cover_kuke
                                    : category.kind == 1207 ? R.drawable.list_cover_beiwa
                                        : category.kind == 1210 ? R.drawable.list_cover_kuwo
                                            : R.drawable.list_category;
                        ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, defaultResId);
                        // A cover URL takes precedence over the placeholder; without one, a count
                        // other than -1 is passed as the drawable resource id to load instead.
                        if (category.coverUrl != null
                            && ((MiSoundActivity) context).imageCache != null) {

                            ((MiSoundActivity) context).imageCache.loadImage(imageView, category.coverUrl, false);
                        } else {

                            if (category.count != -1) {

                                ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, category.count);
                            }
                        }
                    }
                }
            });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row is read through the view's own adapter, and nothing happens for a
                // position without an item or before a category was set.
                AudioCategory category = (AudioCategory) parent.getAdapter().getItem(position);
                if (category != null && CategoryListFragment.this.category != null) {

                    // Expanded rows lead to a further list: child "4" shows AlbumListFragment with
                    // the row as its album and this category as parent, titled with this
                    // category's title.
                    if (category.expanded) {

                        AddMusicPage.initViews().switchChild("4", false);
                        AlbumListFragment.initViews().showAlbumList(CategoryListFragment.this.category.title, category,
                            CategoryListFragment.this.category);
                    } else {

                        AddMusicPage.initViews().switchChild("5", false);
                        // A row that is not expanded is copied into an AlbumOrRadio, taking only
                        // title, path, kind and sortOrder, which is the form loadAlbum accepts.
                        AlbumOrRadio album = new AlbumOrRadio();
                        album.title = category.title;
                        album.path = category.path;
                        album.kind = category.kind;
                        album.sortOrder = category.sortOrder;
                        // BACK_TARGET_CATEGORY_LIST makes the detail's back action return to this
                        // list.
                        AlbumDetail4Music.initViews().loadAlbum(CategoryListFragment.this.category.title,
                            album,
                            CategoryListFragment.this.category,
                            AlbumDetail4Music.BackTarget.BACK_TARGET_CATEGORY_LIST);
                    }
                }
            }
        });
    }

    @Override
    public void onRelease() {

        // Detaches the adapter and forgets the list view, rows and category; onCreate must run
        // again before the list is used.
        if (listView != null) {

            listView.setAdapter(null);
        }

        listView = null;
        categories.clear();
        category = null;
    }

    @Override
    public void onVisibilityChanged(boolean shown) {

        // Restores the header stored under this class's simple name, the key showCategoryList uses
        // with setPageState.
        if (shown) {

            AddMusicPage.initViews().restoreState(CategoryListFragment.class.getSimpleName());
        }
    }

    @Override
    public void onHide() {

        // The shared loading indicator is hidden so it does not stay up once this layer is gone.
        MainPage.initViews().hideLoading();
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {

        // Back returns to child "2" with the push animations and is consumed; other keys are
        // passed on.
        boolean consumed = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            AddMusicPage.initViews().switchChildAnimated("2", true,
                R.anim.push_left_in, R.anim.push_right_out);
        } else {

            consumed = false;
        }
        return consumed;
    }

    public void showCategoryList(String categoryTitle, AudioCategory category) {

        this.category = category;
        // A null category is stored but sets up no header, button or load.
        if (this.category != null) {

            // Tapping the header's back action returns to child "2", as the back key does.
            AddMusicPage.initViews()
                .setPageState(CategoryListFragment.class.getSimpleName(), false,
                    categoryTitle, this.category.title, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            AddMusicPage.initViews().switchChildAnimated("2", true,
                                R.anim.push_left_in,
                                R.anim.push_right_out);
                        }
                    });
            
            // The link button is shown for kind 1203 only and hidden otherwise, so a category of
            // another kind does not inherit it.
            if (this.category.kind == 1203) {
                
                ViewWrapper.findById(rootView, R.id.btn_xiami).show();
                ViewWrapper.findById(rootView, R.id.btn_xiami).setImageResource2(R.drawable.icon_app_xiami_selector);
                ViewWrapper.findById(rootView, R.id.btn_xiami).setOnClick(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        try {
                            
                            String url = "http://m.xiami.com/dl?ref=index";
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            CategoryListFragment.this.context.startActivity(intent);
                        } catch (Exception e) {
                            
                            // Nothing can open the link; ignore the click.
                        }
                    }
                });
            } else {
                
                ViewWrapper.findById(rootView, R.id.btn_xiami).gone();
            }

            // After AppConfig.shortDelayMs the list is emptied and shown empty, then page 1 is
            // requested under a new stamp.
            postDelayed(new Runnable() {

                @Override
                public void run() {

                    MainPage.initViews().showLoading();
                    requestTime = System.currentTimeMillis();
                    categories.clear();
                    // The pull-to-refresh list wraps the adapter in a HeaderViewListAdapter, so
                    // the real adapter is unwrapped before it is notified.
                    if (listView != null) {

                        ((SingleChoiceAdapter) ((HeaderViewListAdapter) ((ListView) listView.getRefreshableView())
                            .getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    }
                    loadPage(1);
                }
            }, AppConfig.shortDelayMs);
        }
    }

    /**
     * Fetches one page for the current category. Each path completes the pull-to-refresh state; if
     * no fetch is possible it also hides the loading indicator and shows the retry panel.
     */
    private void loadPage(int pageIndex) {

        if (category == null) {

            MainPage.initViews().hideLoading();
            post(new Runnable() {

                @Override
                public void run() {

                    if (listView != null) {

                        listView.onRefreshComplete();
                    }
                    dispatchVisibility(false);
                }
            });
            return;
        }
        
        // The provider is chosen by the category's kind; without one the final branch shows the
        // retry panel.
        MusicProvider provider = ProviderRegistry.getMusicProvider(context, category.kind);
        if (provider != null) {
            
            // requestTime goes out as the request id and category.path selects the data, in pages
            // of AppConfig.pageSize.
            provider.fetchSongs(requestTime, category.path,
                pageIndex, AppConfig.pageSize, new ProviderBase.ResultCallback() {
    
                    @Override
                    public void onSuccess(final long requestId, BaseItem sender,
                            final ArrayList<? extends BaseItem> results, long totalCount) {
    
                        // The result is posted before any view is touched and applied only while
                        // requestId still equals requestTime; replies to superseded requests
                        // change nothing.
                        post(new Runnable() {
    
                            @Override
                            public void run() {
    
                                if (requestTime == requestId) {
    
                                    if (listView != null) {
    
                                        listView.onRefreshComplete();
                                    }
                                    MainPage.initViews().hideLoading();
                                    // Results are taken as AudioCategory, the type bindView and
                                    // the click handler cast rows to.
                                    @SuppressWarnings("unchecked")
                                    ArrayList<AudioCategory> categoryItems = (ArrayList<AudioCategory>) results;
                                    appendCategories(categoryItems);
                                }
                            }
                        });
                    }
    
                    @Override
                    public void onFailure(final long requestId, int errorCode, String errorMsg) {
    
                        post(new Runnable() {
    
                            @Override
                            public void run() {
    
                                if (requestTime == requestId) {
                                    
                                    MainPage.initViews().hideLoading();
                                    if (listView != null) {
    
                                        listView.onRefreshComplete();
                                    }
    
                                    // Any failed page replaces the list with the retry panel, even
                                    // when earlier pages had loaded.
                                    dispatchVisibility(false);
                                }
                            }
                        });
                    }
                });
        } else {

            MainPage.initViews().hideLoading();
            post(new Runnable() {

                @Override
                public void run() {

                    if (listView != null) {

                        listView.onRefreshComplete();
                    }
                    dispatchVisibility(false);
                }
            });
        }
    }

    /**
     * Adds one page and notifies the adapter. A null or empty page adds no rows, but the list
     * stays visible while earlier pages left any.
     */
    @SuppressWarnings("unchecked")
    private void appendCategories(ArrayList<AudioCategory> categories) {

        if (categories != null && !categories.isEmpty()) {

            this.categories.addAll(categories);
        }
        dispatchVisibility(this.categories.size() > 0);

        if (listView != null) {

            ListAdapter adapter = ((HeaderViewListAdapter) ((ListView) listView.getRefreshableView()).getAdapter())
                .getWrappedAdapter();
            SingleChoiceAdapter cateAdapter = adapter != null ? (SingleChoiceAdapter) adapter
                : null;
            if (cateAdapter != null) {

                cateAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * With hasData false the list is hidden and the failure panel gets its image, prompt and retry
     * label; with true the list is shown and the panel hidden. Does nothing before rootView is
     * created.
     */
    private void dispatchVisibility(boolean hasData) {

        if (rootView != null) {

            if (!hasData) {

                ViewWrapper.findById(rootView, R.id.album_list_view)
                    .gone();
                ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();
                View contaner = ViewWrapper.findById(rootView,
                    R.id.load_failed_report_container).getView();
                ViewWrapper.findById(contaner, R.id.image).setImageResource2(R.drawable.setting_about);
                ViewWrapper.findById(contaner, R.id.prompt).setText2(context.getString(R.string.not_found_music_category));
                ViewWrapper.findById(contaner, R.id.button).setText2(
                    context.getString(R.string.click_to_retry));
                ViewWrapper.findById(contaner, R.id.button).setOnClick(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // Retry shows the list area again, then empties the rows and reloads
                            // page 1 under a fresh stamp.
                            dispatchVisibility(true);
                            MainPage.initViews().showLoading();
                            requestTime = System.currentTimeMillis();
                            categories.clear();
                            loadPage(1);
                        }
                    });
            } else {

                ViewWrapper.findById(rootView, R.id.album_list_view).show();
                ViewWrapper.findById(rootView, 
                    R.id.load_failed_report_container).gone();
            }
        }
    }
}
