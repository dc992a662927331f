/*
 * Shows a titled single-choice list that slides up from the bottom and slides back down before the
 * control page is hidden. A single shared instance is created by initInstance and fetched with
 * initViews. onCreate wires the views, animations and list. showMenu then fills the rows, marks
 * the selected one and stores the listeners. The cancel button, the back key and a row tap all
 * start the same close animation, whose end calls the close listener and then hides the control
 * page. onRelease drops the listeners, the adapter and the rows.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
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
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class ListMenuPanel extends ViewStackUi {

    private static final String TAG = ListMenuPanel.class.getSimpleName();

    /**
     * Shared instance. initInstance replaces it on every call, and initViews throws a
     * RuntimeException while it is still null.
     */
    protected static ListMenuPanel instance = null;

    private CloseListener closeListener = null;
    private ItemSelectListener selectListener = null;

    private AccelerateInterpolator openInterpolator = null;
    private DecelerateInterpolator closeInterpolator = null;
    private Animation openAnimation = null;
    private Animation closeAnimation = null;

    /**
     * Rows for the list, each shown through its "title" entry. showMenu refills this list in
     * place, and onRelease empties it.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

    private ListView listView = null;

    protected ListMenuPanel(Context context, boolean withAdaptiveSize) {
        super(context, withAdaptiveSize);
    }

    public static void initInstance(Context context, boolean withAdaptiveSize) {
        instance = new ListMenuPanel(context, withAdaptiveSize);
    }

    public static ListMenuPanel initViews() {

        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.menu_4_list, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {

        ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

        // An empty listener still makes the root clickable, so taps on the panel background are
        // consumed instead of reaching views behind it.
        ViewWrapper.of(rootView).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        openInterpolator = new AccelerateInterpolator();
        closeInterpolator = new DecelerateInterpolator();

        openAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_4);
        // Both animations run for 300 ms. The open one accelerates and the close one decelerates.
        openAnimation.setDuration(300);
        openAnimation.setInterpolator(openInterpolator);
        openAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        closeAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        closeAnimation.setDuration(300);
        // Fill-after keeps the container at its slid-out position once the animation ends, so it
        // does not snap back into view before the page is hidden.
        closeAnimation.setFillEnabled(true);
        closeAnimation.setFillAfter(true);
        closeAnimation.setInterpolator(closeInterpolator);
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The optional close listener runs before the control page is hidden.
                if (closeListener != null) {
                    closeListener.onClosed();
                }
                ControlPage.initViews().hidePage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel does not hide the page itself. It only starts the close animation, whose
                // end callback does the hiding.
                ViewWrapper.findById(rootView, R.id.animation_push_bottom_in_out).startAnimation(closeAnimation);
            }
        });

        listView = (ListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, items, R.layout.list_view_item_4_delay_close, new SingleChoiceAdapter.ItemBinder() {
            @SuppressWarnings("unchecked")
            @Override
            public void bindView(int position, int selectedPosition, View v, Object data) {

                HashMap<String, Object> dataMap = (HashMap<String, Object>) data;
                if (dataMap != null) {
                    ViewWrapper.findById(v, R.id.title).setText2((String) dataMap.get("title"));
                    // Only the row whose position equals the adapter's selected position shows the
                    // check icon. For example, with selectedIndex 2, rows 0, 1 and 3 hide it.
                    if (position == selectedPosition) {
                        ViewWrapper.findById(v, R.id.select_icon).show();
                    } else {
                        ViewWrapper.findById(v, R.id.select_icon).gone();
                    }
                }
            }
        });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The select listener gets the tapped index and its map before the panel closes. A
                // null row skips the listener, but the panel still closes.
                HashMap<String, Object> dataMap = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                if (dataMap != null) {
                    if (selectListener != null) {
                        selectListener.onItemSelected(position, dataMap);
                    }
                }
                // onHide hides the main page's loading indicator before the close animation
                // starts.
                onHide();
                ViewWrapper.findById(rootView, R.id.animation_push_bottom_in_out).startAnimation(closeAnimation);
            }
        });
    }

    @Override
    public void onRelease() {

        closeListener = null;
        selectListener = null;

        // Once released, listView is null, so a later showMenu skips setting the selected
        // position.
        if (listView != null) {
            listView.setAdapter(null);
        }
        listView = null;
        items.clear();
    }

    @Override
    public void onVisibilityChanged(boolean isShown) {

        // The container is made visible and the open animation is replayed on every visibility
        // change, whatever isShown is.
        ViewWrapper.findById(rootView, R.id.animation_push_bottom_in_out).show();
        ViewWrapper.findById(rootView, R.id.animation_push_bottom_in_out).startAnimation(openAnimation);
    }

    @Override
    public void onHide() {
        MainPage.initViews().hideLoading();
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {

        boolean consumed = false;
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed and closes through the same animation as cancel. Any
                // other key returns false.
                ViewWrapper.findById(rootView, R.id.animation_push_bottom_in_out).startAnimation(closeAnimation);
                consumed = true;
                break;
        }
        return consumed;
    }

    public void showMenu(final String title, final ArrayList<HashMap<String, Object>> items, final int selectedIndex, final ItemSelectListener selectListener, final CloseListener closeListener) {

        // The listeners are stored at once, while the title, rows and selection are applied later
        // in the posted runnable. A null or empty list leaves the menu with no rows.
        this.closeListener = closeListener;
        this.selectListener = selectListener;
        initViews().post(new Runnable() {
            @Override
            public void run() {

                ViewWrapper.findById(rootView, R.id.title).setText2(title);
                ListMenuPanel.this.items.clear();
                if (items != null && items.size() > 0) {
                    ListMenuPanel.this.items.addAll(items);
                }
                // The list is told its data changed, and the adapter is then given selectedIndex,
                // which bindView compares with each row's position.
                ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
                if (listView != null) {
                    ((SingleChoiceAdapter)listView.getAdapter()).setSelectedPosition(selectedIndex);
                }
            }
        });
    }

    public interface ItemSelectListener {
        void onItemSelected(int index, HashMap<String, Object> itemMap);
    }

    public interface CloseListener {
        void onClosed();
    }
}
