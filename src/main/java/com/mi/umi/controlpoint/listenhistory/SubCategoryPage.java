/*
 * Shows a radio category's sub-categories in a list that loads more when pulled up from the end,
 * paging through them with the channel's RadioProvider. openCategory stores the channel and parent
 * category and resets paging state. After a short delay it clears the list and requests page 0,
 * and each later pull requests the next page until totalCount entries are held. Every request is
 * tagged with requestStamp, and callbacks whose stamp no longer matches are dropped, so only the
 * latest request can change the list. Results are appended inside a posted Runnable, and
 * dispatchVisibility then chooses between the list and a retry prompt.
 */
package com.mi.umi.controlpoint.listenhistory;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.RadioProvider;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class SubCategoryPage extends UiLayer {
    private static final String TAG                 = SubCategoryPage.class.getSimpleName();
    /**
     * Single shared page built by initInstance; initViews hands it out.
     */
    protected static SubCategoryPage instance       = null;
    /**
     * Total entries reported by the first successful page since the last reset; 0 means unknown,
     * which keeps paging open.
     */
    private long                         totalCount = 0;
    /**
     * Next page to request; it advances only after a successful page, so a failed pull retries the
     * same page.
     */
    private int pageIndex;
    private TrackPosition                channel    = null;
    private AudioCategory                parentItem = null;

    private PullToRefreshListView        listView   = null;

    private ArrayList<AudioCategory>     items = new ArrayList<AudioCategory>();

    private Animation                    enterAnimation;
    private Animation                    exitAnimation;

    /**
     * Set to the opened category's count in openCategory and reset to -1 in onCreate.
     */
    private int                          selectedId = -1;

    /**
     * Time of the latest request. Provider callbacks carry it back as stamp and are ignored unless
     * it still equals this value, so a reopen, pull or retry discards responses to older requests.
     */
    private long requestStamp = 0;

    protected SubCategoryPage(Context context, boolean autoRelease) {
        super(context, autoRelease);

        pageIndex = 0;
        enterAnimation = AnimationUtils.loadAnimation(this.context, R.anim.push_left_in);
        exitAnimation = AnimationUtils.loadAnimation(this.context, R.anim.push_right_out);

    }

    public static void initInstance(Context context, boolean autoRelease) {
        instance = new SubCategoryPage(context, autoRelease);
    }

    /**
     * Returns the instance built by initInstance and throws RuntimeException if initInstance has
     * not been called yet.
     */
    public static SubCategoryPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }

        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        ViewGroup view = (ViewGroup) View.inflate(context,
                R.layout.mi_sound_main_app_subscribe_radio_subcategory_for_radio, null);

        return view;
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        selectedId = -1;

        listView = (PullToRefreshListView)(ViewWrapper.findById(rootView, R.id.list_view).getView());
        ListView actualListView = listView.getRefreshableView();

        // Only a pull from the list end starts loading, so onPullDownToRefresh has nothing to do.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                int count = items.size();
                // Paging stops only once a known total is reached, e.g. totalCount 45 with 45
                // items held. A totalCount of 0 (unknown or not yet loaded) always lets another
                // page be requested.
                if ((totalCount > 0) && (count >= totalCount)) {
                    // Completion is posted instead of being called inside the listener, so the
                    // refresh state is ended after this callback returns.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }
                        }
                    });

                } else {
                    // A new stamp makes any earlier page response that is still pending stale
                    // before the next page is requested.
                    requestStamp = System.currentTimeMillis();

                    // Passes the field, which already holds the next unloaded page.
                    loadPage(pageIndex);
                }
            }
        });

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, items,
                R.layout.list_view_item_4_radio_list_source,
                new SingleChoiceAdapter.ItemBinder() {

            @Override
            public void bindView(int position, int selectedId, View view, Object data) {
                AudioCategory item = (AudioCategory) data;
                if (item != null) {
                    ViewWrapper.findById(view, R.id.title).setText2(item.title);
                    ViewWrapper.findById(view, R.id.desc).setText2(item.parentId);

                    ViewWrapper imageViewWrapper = ViewWrapper.findById((ViewGroup)view, R.id.image);
                    ImageView imageView = (ImageView) imageViewWrapper.getView();
                    // Picks a source-specific cover by comparing item.kind with fixed codes and
                    // SourceUtils ids, falling back to the generic category drawable. It is loaded
                    // first as a placeholder.
                    int iconResId = (item.kind == 1201) ? R.drawable.list_cover_lizhi :
                            (item.kind == SourceUtils.himalayaId) ? R.drawable.list_cover_ximalaya :
                                    (item.kind == 1204) ? R.drawable.list_cover_qingting :
                                            (item.kind == 1206) ? R.drawable.list_cover_kaola :
                                                    (item.kind == SourceUtils.fenghuangId) ? R.drawable.list_cover_fenghuang :
                                                            R.drawable.list_category;
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, iconResId);

                    // A cover URL replaces the placeholder. Without one, a positive item.count is
                    // passed to the image cache as the drawable resource instead.
                    if ((item.coverUrl != null) && (((MiSoundActivity) context).imageCache != null)) {
                        ((MiSoundActivity) context).imageCache.loadImage(imageView, item.coverUrl, false);
                    } else if (item.count > 0) {
                        ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, item.count);
                    }

                    ViewWrapper arrowViewWrapper = ViewWrapper.findById((ViewGroup)view, R.id.arrow_right);
                    ImageView arrowImageView = (ImageView) arrowViewWrapper.getView();
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(arrowImageView, R.drawable.list_item_arrow_right);
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through the adapter that delivered the click, so position is
                // resolved by the same header-wrapped adapter.
                AudioCategory item = (AudioCategory)parent.getAdapter().getItem(position);
                if ((item != null) && (parentItem != null)) {
                    // Only entries without expanded set are opened. The parent page switches to
                    // child "5", and RadioListPage opens with BACK_TO_SUB_CATEGORY_LIST as its
                    // back target. Expanded entries do nothing here.
                    if (!item.expanded) {
                        SubscribeRadioPage.initViews().switchChild("5", false);

                        RadioListPage.initViews().open(parentItem.title, channel, item, RadioListPage.BackTarget.BACK_TO_SUB_CATEGORY_LIST);
                    }
                }
            }
        });
    }

    @Override
    public void onRelease() {
        // Drops the adapter, the list reference and the items. Posted Runnables check listView for
        // null, so results that arrive later skip the view work.
        MainPage.initViews().hideLoading();

        if (listView != null) {
            listView.setAdapter(null);
        }

        listView = null;
        items.clear();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            SubscribeRadioPage.initViews().updateNavigation(TAG);
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean handled = true;

        // Back returns to child "3" of the subscribe page with slide animations and consumes the
        // key. Every other key is reported as unhandled.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            SubscribeRadioPage.initViews().switchChildAnimated("3",
                    true, R.anim.push_left_in, R.anim.push_right_out);
            break;
        default:
            handled = false;
            break;
        }

        return handled;
    }

    /**
     * Resets paging state at once, so the delayed load below and any pull made before it both
     * start from page 0 with an unknown total.
     */
    public void openCategory(String parentTitle,String channelTitle ,TrackPosition channel, AudioCategory item) {
        this.channel = channel;

        parentItem = item;
        totalCount = 0;
        pageIndex = 0;
        requestStamp = 0;
        // A null item leaves the previous selectedId.
        if (item != null) {
            selectedId = item.count;
        }

        // Navigation is set only when both channel and item are present. Its back action goes to
        // child "3", the same target as onKeyEvent.
        if ((this.channel != null) && (item != null)) {
            SubscribeRadioPage.initViews().showNavigation(TAG, false, channelTitle, item.title,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SubscribeRadioPage.initViews().switchChildAnimated("3",
                                    true, R.anim.push_left_in, R.anim.push_right_out);
                        }
                    });
        }

		// The clear and reload run after AppConfig.shortDelayMs. The stamp is also set inside this
		// Runnable, so responses to requests started before it runs are discarded.
		postDelayed(new Runnable() {
            @Override
            public void run() {
                MainPage.initViews().showLoading();

                requestStamp = System.currentTimeMillis();

                items.clear();
                if (listView != null) {
                    ((SingleChoiceAdapter)((HeaderViewListAdapter)((ListView)listView.getRefreshableView()).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                }

                // For a category not marked loaded, the adapter is replaced by one using the
                // category-or-album row layout, which binds title, image and arrow but no desc.
                // parentItem must be non-null by this point.
                if (!parentItem.loaded
                        && (listView != null)) {
                    SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, items,
                            R.layout.list_view_item_4_category_or_album,
                            new SingleChoiceAdapter.ItemBinder() {
                        @Override
                        public void bindView(int position, int selectedId, View view, Object data) {
                            AudioCategory item = (AudioCategory) data;
                            if (item != null) {
                                ViewWrapper.findById(view, R.id.title).setText2(item.title);

                                ViewWrapper imageViewWrapper = ViewWrapper.findById((ViewGroup)view, R.id.image);
                                ImageView imageView = (ImageView) imageViewWrapper.getView();
                                int iconResId = (item.kind == 1201) ? R.drawable.list_cover_lizhi :
                                        (item.kind == SourceUtils.himalayaId) ? R.drawable.list_cover_ximalaya :
                                                (item.kind == 1204) ? R.drawable.list_cover_qingting :
                                                        (item.kind == 1206) ? R.drawable.list_cover_kaola :
                                                                (item.kind == SourceUtils.fenghuangId) ? R.drawable.list_cover_fenghuang :
                                                                    R.drawable.list_category;
                                ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, iconResId);

                                if ((item.coverUrl != null) && (((MiSoundActivity) context).imageCache != null)) {
                                    ((MiSoundActivity) context).imageCache.loadImage(imageView, item.coverUrl, false);
                                } else if (item.count > 0) {
                                    ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, item.count);
                                }

                                ViewWrapper arrowViewWrapper = ViewWrapper.findById((ViewGroup)view, R.id.arrow_right);
                                ImageView arrowImageView = (ImageView) arrowViewWrapper.getView();
                                ((MiSoundActivity) context).imageCache.loadDrawableResource(arrowImageView, R.drawable.list_item_arrow_right);
                            }
                        }
                    });
                    listView.setAdapter(adapter);
                }

                // Requests page 0 directly. openCategory already set the field to 0, and the
                // success callback advances it.
                loadPage(0);
            }
        }, AppConfig.shortDelayMs);
    }

    /**
     * The parameter shadows the field, so the success callback must write
     * SubCategoryPage.this.pageIndex to advance paging.
     */
    private void loadPage(int pageIndex) {
        // With a category but no channel there is nothing to query. Loading ends and the prompt is
        // shown, or the list if items are already held.
        if ((channel == null) && (parentItem != null)) {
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
        } else {
            // Asks for one page of AppConfig.pageSize programs under the parent category's name
            // and path, tagged with the current stamp.
            RadioProvider provider = ProviderRegistry.getProviderForSource(context, this.channel);
            provider.fetchPrograms(requestStamp,
                    this.parentItem.name, this.parentItem.path,
                     pageIndex, AppConfig.pageSize,
                    new ProviderBase.ResultCallback() {
                @Override
                public void onSuccess(long stamp, BaseItem parent,
                    ArrayList<? extends BaseItem> items, long totalCount) {
                    // Drops responses to superseded requests. hideLoading is called from the
                    // callback itself, while the list changes are posted.
                    if (requestStamp == stamp) {
                        MainPage.initViews().hideLoading();

                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (listView != null) {
                                    listView.onRefreshComplete();
                                }

                                // The callback parameter shadows the field. The total is taken
                                // only from the first successful page after a reset, so later
                                // pages reporting another total do not move the stop point.
                                if (SubCategoryPage.this.totalCount == 0) {
                                    SubCategoryPage.this.totalCount = totalCount;
                                }
                                // Advancing only on success means the next pull asks for the
                                // following page; after page 0 loads the field becomes 1.
                                SubCategoryPage.this.pageIndex++;

                                // The unchecked cast relies on the provider returning
                                // AudioCategory elements.
                                onItemsLoaded((ArrayList<AudioCategory>) items);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(long stamp, int errorCode, String errorMsg) {
                    if (requestStamp == stamp) {
                        MainPage.initViews().hideLoading();

                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (listView != null) {
                                    listView.onRefreshComplete();
                                }

                                // If a later page fails while items are loaded, dispatchVisibility
                                // keeps the list shown. With no items, the retry prompt appears.
                                dispatchVisibility(false);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Appends and never replaces. openCategory and the retry button empty items before asking for
     * page 0, so pages build up in request order.
     */
    private void onItemsLoaded(ArrayList<AudioCategory> items) {
        if ((items != null) && (items.size() > 0)) {
            this.items.addAll(items);
        }

        dispatchVisibility(this.items.size() > 0);

        if (listView != null) {
            HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter)(((ListView)listView.getRefreshableView()).getAdapter());
            SingleChoiceAdapter adapter = (SingleChoiceAdapter)hvAdapter.getWrappedAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The list stays visible if dataReady is true or any items are held. Only a result with no
     * data at all switches to the prompt.
     */
    private void dispatchVisibility(boolean dataReady) {
        if (rootView != null) {
            if (dataReady || (items.size() > 0)) {
                ViewWrapper.findById(rootView, R.id.list_view).show();
                ViewWrapper.findById(rootView, R.id.load_failed_report_container).gone();
            } else {
                ViewWrapper.findById(rootView, R.id.list_view).gone();
                ViewWrapper.findById(rootView, R.id.load_failed_report_container).show();

                View promptContainerView = ViewWrapper.findById(rootView, R.id.load_failed_report_container).getView();
                ViewWrapper.findById(promptContainerView, R.id.image).setImageResource2(R.drawable.no_radio);
                ViewWrapper.findById(promptContainerView, R.id.prompt).setText2(context.getString(R.string.not_found_radio_category));
                ViewWrapper.findById(promptContainerView, R.id.button).setText2(context.getString(R.string.click_to_retry));
                ViewWrapper.findById(promptContainerView, R.id.button).setOnClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the list first so the prompt goes away while loading. It then
                        // resets stamp, items, total and page before asking for page 0 again, the
                        // same reset openCategory does.
                        dispatchVisibility(true);

                        MainPage.initViews().showLoading();

                        requestStamp = System.currentTimeMillis();

                        items.clear();
                        totalCount = 0;
                        pageIndex = 0;

                        loadPage(0);
                    }
                });
            }
        }
    }
}
