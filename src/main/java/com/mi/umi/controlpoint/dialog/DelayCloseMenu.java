/*
 * Shows a bottom panel listing eight delay-to-close choices and keeps a per-second countdown
 * beside the active choice. Becoming visible slides the panel in, and when that animation ends
 * hide() rebuilds the list and calls queryDelayState. queryDelayState reads a "delay,remaining"
 * string from MiSoundManager.fetchAlarmState, selects the matching row and starts timerHandler
 * ticking. Tapping a row sends that row's seconds to MiSoundManager.setVolume and slides the panel
 * out. Cancel, the back key and release() also slide it out. When the slide-out ends, the listener
 * is notified and ControlPage is hidden. List positions 0 to 7 must stay in the same order in
 * hide(), onItemClick and queryDelayState.
 */
package com.mi.umi.controlpoint.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 延时关闭
 */
public class DelayCloseMenu extends ViewStackUi {

    @SuppressWarnings("unused")
    private static final String TAG = DelayCloseMenu.class.getSimpleName();

    /**
     * Singleton slot: overwritten by initInstance and read by initViews, the async callback and
     * the timer handler.
     */
    protected static DelayCloseMenu instance = null;


    private DelayCloseListener listener = null;

    private AccelerateInterpolator accelerateInterpolator = null;
    private DecelerateInterpolator decelerateInterpolator = null;
    private Animation slideInAnimation = null;
    private Animation slideOutAnimation = null;


    /**
     * Row data for the adapter, one map per row holding a "title" and, for the selected row, an
     * optional "time" countdown string; hide() refills it and onRelease empties it.
     */
    private ArrayList<HashMap<String, Object>> timeItems = new ArrayList<HashMap<String, Object>>();

    private ListView listView = null;


    protected DelayCloseMenu(Context context, boolean isCreateNewViews) {
        super(context, isCreateNewViews);
    }

    /**
     * 初始化
     *
     * @param context
     * @param isCreateNewViews
     */
    public static void initInstance(Context context, boolean isCreateNewViews) {

        instance = new DelayCloseMenu(context, isCreateNewViews);
    }

    /**
     * Returns the instance built by the latest initInstance call and throws a RuntimeException if
     * there is none; the callbacks below rely on this to reach the live panel.
     */
    public static DelayCloseMenu initViews() {

        if (instance == null)
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");

        return instance;
    }

    /**
     * 创建视图wrapper
     */
    @Override
    public ViewGroup createRootView() {

        return (ViewGroup) View.inflate(context, R.layout.menu_4_delay_close, null);
    }

    /**
     * 创建内容wrapper
     */
    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {

        // 顶部留出状态栏高度
        ViewWrapper
                .of(rootView)
                .setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        ViewWrapper.findById(rootView, R.id.title).setText2(
                context.getString(R.string.delay_to_close));

        // The empty listener makes the root clickable, so taps on the background are consumed
        // without closing anything.
        ViewWrapper
                .of(rootView)
                .setOnClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // do nothing
                    }
                });


        accelerateInterpolator = new AccelerateInterpolator();
        decelerateInterpolator = new DecelerateInterpolator();

        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_4);
        slideInAnimation.setDuration(300);
        slideInAnimation.setInterpolator(accelerateInterpolator);

        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        slideOutAnimation.setDuration(300);
        // Fill-after keeps the panel at its slid-out position after the animation, instead of
        // letting it snap back before the page is hidden.
        slideOutAnimation.setFillEnabled(true);
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setInterpolator(decelerateInterpolator);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Closing is completed only here, after the slide-out has played: the listener is
            // notified, then ControlPage is hidden.
            @Override
            public void onAnimationEnd(Animation animation) {

                if (listener != null)
                    listener.onClosed();

                ControlPage.initViews().hidePage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // When the slide-in ends, the list contents are rebuilt and the current state is
            // fetched.
            @Override
            public void onAnimationEnd(Animation animation) {

                hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewWrapper.findById(rootView, R.id.animation_push_bottom_in_out)
                                .startAnimation(slideOutAnimation);
                    }
                });

        listView = (ListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
        // Each row shows its title; only the selected row shows the check icon and, if its map has
        // a non-null "time", the countdown text.
        SingleChoiceAdapter itemAdapter = new SingleChoiceAdapter(
                context, timeItems, R.layout.list_view_item_4_delay_close,
                new SingleChoiceAdapter.ItemBinder() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void bindView(int bindPosition, int selectedPosition,
                                         View bindView, Object item) {

                        HashMap<String, Object> itemValue = (HashMap<String, Object>) item;

                        if (itemValue != null) {

                            ViewWrapper.findById(bindView, R.id.title).setText2(
                                    (String) itemValue.get("title"));

                            if (bindPosition == selectedPosition) {
                                // 该项被选中
                                ViewWrapper.findById(bindView, R.id.select_icon).show();

                                String remainsTime = (String) itemValue.get("time");
                                if (remainsTime != null) {
                                    ViewWrapper.findById(bindView, R.id.remains_time).show();
                                    ViewWrapper.findById(bindView, R.id.remains_time).setText2(remainsTime);
                                } else {
                                    ViewWrapper.findById(bindView, R.id.remains_time).gone();
                                }

                            } else {
                                // 该项未被选中
                                ViewWrapper.findById(bindView, R.id.select_icon).gone();
                                ViewWrapper.findById(bindView, R.id.remains_time).gone();
                            }
                        }
                    }
                }
        );

        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // Maps the tapped position to seconds: 0 sends 0, 1 sends 1, 2 to 7 send
                        // 300, 600, 1200, 1800, 3600 and 5400. For example, position 4 sends 60 *
                        // 20 = 1200.
                        int DELEY_TIME = 0;
                        switch (position) {
                            case 1:
                                DELEY_TIME = 1;
                                break;

                            case 2:
                                DELEY_TIME = 60 * 5;
                                break;

                            case 3:
                                DELEY_TIME = 60 * 10;
                                break;

                            case 4:
                                DELEY_TIME = 60 * 20;
                                break;

                            case 5:
                                DELEY_TIME = 60 * 30;
                                break;

                            case 6:
                                DELEY_TIME = 60 * 60;
                                break;

                            case 7:
                                DELEY_TIME = 60 * 90;
                                break;

                            default:
                                break;
                        }

                        // The chosen seconds go to MiSoundManager.setVolume. The row is then
                        // marked selected locally, without waiting for a fetch.
                        MiSoundManager.getInstance().setVolume(DELEY_TIME);
                        SingleChoiceAdapter adapter = (SingleChoiceAdapter) listView.getAdapter();
                        adapter.setSelectedPosition(position);

                        // Cancels any pending countdown tick and hides the loading indicator
                        // before the slide-out starts.
                        onHide();

                        ViewWrapper.findById(rootView, R.id.animation_push_bottom_in_out)
                                .startAnimation(slideOutAnimation);
                    }
                }
        );
    }

    @Override
    public void onRelease() {
        // Message 1 is the countdown tick; removing it stops the loop from touching views after
        // release.
        timerHandler.removeMessages(1);

        listener = null;

        if (listView != null)
            listView.setAdapter(null);

        timeItems.clear();
    }

    /**
     * Runs on every visibility change, whether showing or hiding, making the panel visible and
     * replaying the slide-in.
     */
    @Override
    public void onVisibilityChanged(boolean isVisibleNow) {

        ViewWrapper.findById(rootView, R.id.animation_push_bottom_in_out).show();
        ViewWrapper.findById(rootView, R.id.animation_push_bottom_in_out).startAnimation(slideInAnimation);
    }


    @Override
    public void onHide() {

        MainPage.initViews().hideLoading();

        timerHandler.removeMessages(1);
    }


    /**
     * Re-reads the delay state from MiSoundManager when the page is paused.
     */
    @Override
    public void onPause() {

        queryDelayState();
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {

        // Back slides the panel out instead of closing it at once; returning true marks the key as
        // consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            ViewWrapper.findById(rootView, R.id.animation_push_bottom_in_out)
                    .startAnimation(slideOutAnimation);
            return true;
        }


        return false;
    }

    /**
     * Does nothing unless the panel is shown. Otherwise it posts a cancel click, so closing takes
     * the same animated path as the cancel button.
     */
    public void release() {
        if (initViews().isShown())
            initViews().post(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null)
                        ViewWrapper.findById(rootView, R.id.btn_cancel).performClick();
                }
            });
    }

    /**
     * Despite its name, this refills timeItems with the eight rows in position order 0 to 7,
     * refreshes the list and starts a state query; it does nothing once rootView is null.
     */
    private void hide() {
        if (rootView != null) {

            // Clearing first means repeated slide-ins never duplicate rows and also drops any
            // stale "time" values.
            timeItems.clear();

            HashMap<String, Object> item0 = new HashMap<String, Object>();
            item0.put("title", context.getString(R.string.not_delay_to_close));

            timeItems.add(item0);

            HashMap<String, Object> item1 = new HashMap<String, Object>();

            item1.put("title", context.getString(R.string.turn_off_now));

            timeItems.add(item1);

            HashMap<String, Object> item5mins = new HashMap<String, Object>();

            item5mins.put("title", context.getString(R.string.deley_5_mins));

            timeItems.add(item5mins);

            HashMap<String, Object> item10mins = new HashMap<String, Object>();

            item10mins.put("title", context.getString(R.string.deley_10_mins));

            timeItems.add(item10mins);

            HashMap<String, Object> item20mins = new HashMap<String, Object>();

            item20mins.put("title", context.getString(R.string.deley_20_mins));

            timeItems.add(item20mins);

            HashMap<String, Object> item30mins = new HashMap<String, Object>();

            item30mins.put("title", context.getString(R.string.deley_30_mins));

            timeItems.add(item30mins);

            HashMap<String, Object> item60mins = new HashMap<String, Object>();

            item60mins.put("title", context.getString(R.string.deley_60_mins));

            timeItems.add(item60mins);

            HashMap<String, Object> item90mins = new HashMap<String, Object>();

            item90mins.put("title", context.getString(R.string.deley_90_mins));

            timeItems.add(item90mins);

            ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();

            queryDelayState();
        }
    }

    /**
     * Shows loading and cancels the running countdown, then asks MiSoundManager for the state; the
     * reply is applied on the view's thread through post.
     */
    private void queryDelayState() {

        MainPage.initViews().showLoading();

        timerHandler.removeMessages(1);
        MiSoundManager.getInstance().fetchAlarmState(new MiSoundManager.OnStringResultListener() {

            @Override
            public void onResult(final String result) {

                MainPage.initViews().hideLoading();

                initViews().post(new Runnable() {

                    @Override
                    public void run() {

                        // do/while(false) lets each failed check break out to the fallback that
                        // selects row 0, "no delay".
                        if (rootView != null) {

                            do {


                                if (result == null)
                                    break;
                                String[] res = result.split(",");
                                // The reply must split into exactly two comma-separated parts, for
                                // example "1800,1234" for a 1800 s delay with 1234 s left.
                                if (res == null || res.length != 2)
                                    break;
                                if (res[0] == null || res[0].equals(""))
                                    break;

                                int delay_time = Integer.parseInt(res[0]);

                                // The delay in seconds is mapped back to the same positions
                                // onItemClick uses; for example, 1800 selects position 5.
                                if (delay_time == 1) {

                                    ((SingleChoiceAdapter)
                                            listView.getAdapter()).setSelectedPosition(1);

                                } else if (delay_time == 60 * 5) {

                                    ((SingleChoiceAdapter)
                                            listView.getAdapter()).setSelectedPosition(2);

                                } else if (delay_time == 60 * 10) {

                                    ((SingleChoiceAdapter)
                                            listView.getAdapter()).setSelectedPosition(3);

                                } else if (delay_time == 60 * 20) {

                                    ((SingleChoiceAdapter)
                                            listView.getAdapter()).setSelectedPosition(4);

                                } else if (delay_time == 60 * 30) {

                                    ((SingleChoiceAdapter)
                                            listView.getAdapter()).setSelectedPosition(5);

                                    // The three longest delays also scroll their row to 410 pixels
                                    // from the list top.
                                    listView.setSelectionFromTop(5, 410);

                                } else if (delay_time == 60 * 60) {

                                    ((SingleChoiceAdapter)
                                            listView.getAdapter()).setSelectedPosition(6);

                                    listView.setSelectionFromTop(6, 410);

                                } else if (delay_time == 60 * 90) {

                                    ((SingleChoiceAdapter)
                                            listView.getAdapter()).setSelectedPosition(7);

                                    listView.setSelectionFromTop(7, 410);

                                } else {

                                    // 关闭了定时
                                    ((SingleChoiceAdapter)
                                            listView.getAdapter()).setSelectedPosition(0);
                                    return;
                                }

                                // An empty remaining-time part keeps the selection but starts no
                                // countdown.
                                if (res[1] == null || res[1].equals(""))
                                    return;
                                int remainsTime = Integer.parseInt(res[1]);

                                timerHandler.removeMessages(1);
                                // The countdown is seeded only while the panel is shown; arg1
                                // carries the remaining seconds.
                                if (initViews().isShown()) {

                                    Message loopMsg = timerHandler.obtainMessage(1, remainsTime, 0);
                                    timerHandler.sendMessage(loopMsg);
                                }

                                return;

                            } while (false);

                            // 设置不延时按钮被选中
                            ((SingleChoiceAdapter)
                                    listView.getAdapter()).setSelectedPosition(0);
                        }

                    }
                });
            }
        });
    }


    /**
     * Countdown loop: each message 1 renders arg1 seconds into the selected row, then reschedules
     * itself one second later with arg1 minus 1, for as long as the panel is shown.
     */
    @SuppressLint("HandlerLeak")
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 1: {

                    // Dropping queued ticks first keeps at most one pending tick, even when this
                    // message was sent directly by queryDelayState.
                    timerHandler.removeMessages(1);

                    int remainsSeconds = msg.arg1;
                    if (initViews().isShown()) {

                        if (remainsSeconds >= 0) {

                            // Splits the seconds into hours, minutes and seconds; for example,
                            // 3725 gives 1, 2 and 5, each passed through
                            // DensityUtils.formatTwoDigits inside parentheses.
                            int remainsH1 = remainsSeconds / 3600;
                            int remainsM2 = (remainsSeconds % 3600) / 60;
                            int remainsS3 = (remainsSeconds % 3600) % 60;

                            String timeStr = "("
                                    + DensityUtils.formatTwoDigits(remainsH1) + ":"
                                    + DensityUtils.formatTwoDigits(remainsM2) + ":"
                                    + DensityUtils.formatTwoDigits(remainsS3) + ")";

                            int selectedPosition =
                                    ((SingleChoiceAdapter) listView.getAdapter()).getSelectedPosition();
                            // Position 0, "no delay", never gets a countdown; the upper bound
                            // guards against a selection left over from a cleared list.
                            if (selectedPosition > 0 && selectedPosition < timeItems.size()) {

                                HashMap<String, Object> item = timeItems.get(selectedPosition);
                                if (item != null) {
                                    item.put("time", timeStr);
                                    ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
                                }
                            }

                        } else {

                            // Once the count goes below zero, the selected row's countdown is
                            // removed and row 0 is selected.
                            int selectedPosition =
                                    ((SingleChoiceAdapter) listView.getAdapter()).getSelectedPosition();
                            if (selectedPosition > 0 && selectedPosition < timeItems.size()) {

                                HashMap<String, Object> item = timeItems.get(selectedPosition);
                                if (item != null) {
                                    item.put("time", null);
                                }
                            }
                            ((SingleChoiceAdapter) listView.getAdapter()).setSelectedPosition(0);
                            ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
                        }


                        // The next tick is queued even after the count goes negative; only hiding
                        // the panel or removing message 1 ends the loop.
                        Message loopMsg = timerHandler.obtainMessage(1, remainsSeconds - 1, 0);
                        timerHandler.sendMessageDelayed(loopMsg, 1000);
                    }
                }
                break;

                default:
                    break;
            }
        }
    };


    public void setListener(DelayCloseListener listener) {
        this.listener = listener;
    }

    /**
     * Called once the slide-out animation has finished, just before ControlPage is hidden.
     */
    public interface DelayCloseListener {
        void onClosed();
    }
}
