/*
 * Lists the top-level categories of one radio channel and sends a tapped category either to
 * RadioCategoryPage or to RadioListPage. setChannel records a statistics event, sets up
 * navigation, clears the list and calls release(), which runs three provider requests in order
 * before filling the list. All stages share requestStamp, so a newer setChannel or retry makes
 * each pending stage of an older chain stop at its stamp check. A failure, a missing provider or a
 * null channel ends loading and shows a retry prompt in place of the list.
 */
package com.mi.umi.controlpoint.listenhistory;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.StatisticsManager;
import com.mi.umi.controlpoint.data.AudioCategory;
import com.mi.umi.controlpoint.data.BaseItem;
import com.mi.umi.controlpoint.data.TrackPosition;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.addmusic.SubscribeRadioPage;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.RadioProvider;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.UiLayer;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class TopCategoryPage extends UiLayer {
    private static final String TAG                    = TopCategoryPage.class.getSimpleName();
    /**
     * Single shared page built by initInstance; initViews returns it and throws RuntimeException
     * if initInstance has not run.
     */
    protected static TopCategoryPage instance          = null;
    private TrackPosition                channel       = null;

    private ListView                     listView      = null;

    private ArrayList<AudioCategory>     items = new ArrayList<AudioCategory>();

    /**
     * Stamp of the current load chain. setChannel and the retry button set it, and every callback
     * stage compares against it.
     */
    private long                         requestStamp = 0;

    protected TopCategoryPage(Context context, boolean autoRelease) {
        super(context, autoRelease);
    }

    public static void initInstance(Context context, boolean autoRelease) {
        instance = new TopCategoryPage(context, autoRelease);
    }

    public static TopCategoryPage initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }

        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        ViewGroup view = (ViewGroup) View.inflate(context,
                R.layout.mi_sound_main_app_subscribe_radio_top_category_for_radio, null);

        return view;
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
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
                    ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, item.count);

                    if ((item.coverUrl != null) && (((MiSoundActivity) context).imageCache != null)) {
                        ((MiSoundActivity) context).imageCache.loadImage(imageView, item.coverUrl, false);
                    }
                }
            }
        });

        listView = (ListView)(ViewWrapper.findById(rootView, R.id.list_view).getView());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioCategory item = (AudioCategory)parent.getAdapter().getItem(position);
                // Clicks are ignored until a channel is set. Expanded categories open the nested
                // category page through child "3". Others go straight to the program list through
                // child "5", with BACK_TO_TOP_CATEGORY_LIST as the back target.
                if ((item != null) && (channel != null)) {
                    if (item.expanded) {
                        SubscribeRadioPage.initViews().switchChild("3", false);

                        RadioCategoryPage.initViews().show(channel.title, channel, item);
                    } else {
                        SubscribeRadioPage.initViews().switchChild("5", false);

                        RadioListPage.initViews().open(channel.title, channel, item, RadioListPage.BackTarget.BACK_TO_TOP_CATEGORY_LIST);
                    }
                }
            }
        });
    }

    @Override
    public void onRelease() {
        // Statistics are flushed only when a channel is set, because that is when setChannel may
        // have tracked an event.
        MainPage.initViews().hideLoading();

        if (listView != null) {
            listView.setAdapter(null);
        }

        listView = null;
        items.clear();

        if ((channel != null)) {
            StatisticsManager.getInstance().flush();
        }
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

        // Back returns to child "1" with slide animations, the same target as the navigation back
        // action set in setChannel.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            SubscribeRadioPage.initViews().switchChildAnimated("1",
                    true, R.anim.push_left_in, R.anim.push_right_out);
            break;
        default:
            handled = false;
            break;
        }

        return handled;
    }

    /**
     * A null channel is stored but starts nothing: no event, navigation, loading or request.
     */
    public void setChannel(TrackPosition item) {
        channel = item;
        if (channel != null) {
            // Maps the channel's sortOrder to a statistics event name. Some events cover two
            // codes, and codes not listed record nothing.
            if (channel.sortOrder == 1204) {
                StatisticsManager.getInstance().trackEvent("蜻蜓电台");
            } else if (channel.sortOrder == 1206) {
                StatisticsManager.getInstance().trackEvent("考拉电台");
            } else if ((channel.sortOrder == 1209) || (channel.sortOrder == 1212) ) {
                StatisticsManager.getInstance().trackEvent("凤凰电台");
            } else if (channel.sortOrder == 1201) {
                StatisticsManager.getInstance().trackEvent("荔枝电台");
            } else if ((channel.sortOrder == 1202) || (channel.sortOrder == 1211) ) {
                StatisticsManager.getInstance().trackEvent("喜马拉雅电台");
            } else if (channel.sortOrder == 1005) {
                StatisticsManager.getInstance().trackEvent("示例推荐频道");
            }

            // Navigation shows the channel title with an empty parent title. Its back action goes
            // to child "1".
            SubscribeRadioPage.initViews().showNavigation(TAG, false, "",
                    channel.title, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscribeRadioPage.initViews().switchChildAnimated("1", true,
                            R.anim.push_left_in, R.anim.push_right_out);
                }
            });

            MainPage.initViews().showLoading();

            // A new stamp makes every stage of an earlier chain stale before the list is cleared
            // and the new chain starts.
            requestStamp = System.currentTimeMillis();

            items.clear();
            if (rootView != null) {
                // Notifies the list so the cleared items are no longer displayed while the new
                // chain loads.
                ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
            }

			release();
        }
    }

    // Loads recommendations, then hot items, then the category list; only the categories are shown.
    private void release() {
        // Without a channel there is nothing to fetch. Loading ends and the retry prompt is
        // posted.
        if (channel == null) {
            MainPage.initViews().hideLoading();

            post(new Runnable() {
                @Override
                public void run() {
                    dispatchVisibility(false);
                }
            });
        } else {
            // The same provider instance serves all three stages.
            final RadioProvider provider = ProviderRegistry.getProviderForSource(context, channel);

            if (provider != null) {
                provider.fetchRecommend(requestStamp, context, new ProviderBase.ResultCallback() {
                    @Override
                    public void onSuccess(long stamp, BaseItem parent,
                            ArrayList<? extends BaseItem> items, long totalCount) {
                        if (requestStamp == stamp) {
                            // Each stage passes on the stamp returned by the previous one and
                            // checks it against requestStamp again, because a new request may
                            // start between stages.
                            provider.fetchHot(stamp, context, new ProviderBase.ResultCallback() {
                                @Override
                                public void onSuccess(long stamp, BaseItem parent,
                                        ArrayList<? extends BaseItem> items, long totalCount) {
                                    if (requestStamp == stamp) {
                                        if (provider != null) {
                                            provider.fetchCategories(stamp, new ProviderBase.ResultCallback() {
                                                @Override
                                                public void onSuccess(long stamp, BaseItem parent,
                                                        ArrayList<? extends BaseItem> items, long totalCount) {
                                                    if (requestStamp == stamp) {
                                                        // Loading ends only when the category stage
                                                        // succeeds. The unchecked cast relies on the
                                                        // provider returning AudioCategory elements.
                                                        MainPage.initViews().hideLoading();

                                                        final ArrayList<AudioCategory> categories =
                                                                (ArrayList<AudioCategory>) items;
                                                        // onItemsFetched runs inside a posted Runnable,
                                                        // separate from the provider callback, because it
                                                        // changes items and the view.
                                                        post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                onItemsFetched(categories);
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
                                                                dispatchVisibility(false);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(long stamp, int errorCode, String errorMsg) {
                                    // A failure at any stage stops the chain. Loading ends and the
                                    // prompt replaces the list, which setChannel left cleared.
                                    if (requestStamp == stamp) {
                                        MainPage.initViews().hideLoading();

                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dispatchVisibility(false);
                                            }
                                        });
                                    }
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
                                    dispatchVisibility(false);
                                }
                            });
                        }
                    }
                });
            } else {
                // A channel with no provider is handled like a failed request.
                MainPage.initViews().hideLoading();

                post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchVisibility(false);
                    }
                });
            }
        }
    }

    /**
     * Replaces the whole list with the fetched categories. A null or empty result leaves it empty
     * and shows the prompt.
     */
    private void onItemsFetched(ArrayList<AudioCategory> items) {
        this.items.clear();

        if ((items != null) && (items.size() > 0)) {
            this.items.addAll(items);
        }

        dispatchVisibility(this.items.size() > 0);

        ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
    }

    /**
     * Only dataReady decides. items is cleared before every load, so there are no earlier entries
     * to keep visible.
     */
    private void dispatchVisibility(boolean dataReady) {
        if (rootView != null) {
            if (dataReady) {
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
                        // Hides the prompt, shows loading, takes a new stamp and clears items,
                        // then restarts the whole three-stage chain for the same channel.
                        dispatchVisibility(true);

                        MainPage.initViews().showLoading();

                        requestStamp = System.currentTimeMillis();

                        items.clear();

                        release();
                    }
                });
            }
        }
    }
}
