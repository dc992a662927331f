/*
 * Shows a plain list of titled rows, reports the tapped row to a listener and then hides the
 * control page. A single shared instance is built with initInstance and fetched with initViews.
 * onCreate binds the list to the items list, and show stores the listener and fills the rows.
 * updateItems replaces the rows only while the panel is shown. No row is ever marked as selected,
 * and key events are never consumed.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class ListSelectorPanel extends ViewStackUi {

    private static final String TAG = ListSelectorPanel.class.getSimpleName();

    /**
     * Shared instance. initViews throws a RuntimeException until initInstance has set it.
     */
    protected static ListSelectorPanel instance = null;

    /**
     * Rows shown by the list, each read through its "title" key. show and updateItems refill it in
     * place, and onRelease empties it.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

    private ListView listView = null;

    private ItemSelectListener selectListener = null;

    protected ListSelectorPanel(Context context, boolean withAdaptiveSize) {
        super(context, withAdaptiveSize);
    }

    public static void initInstance(Context context, boolean withAdaptiveSize) {
        instance = new ListSelectorPanel(context, withAdaptiveSize);
    }

    public static ListSelectorPanel initViews() {

        if (instance == null) {
            throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.menu_4_list_selector, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {

        listView = (ListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, items, R.layout.list_view_item_4_delay_close, new SingleChoiceAdapter.ItemBinder() {
            @SuppressWarnings("unchecked")
            @Override
            public void bindView(int position, int selectedPosition, View v, Object data) {

                HashMap<String, Object> dataMap = (HashMap<String, Object>) data;
                if (dataMap != null) {
                    ViewWrapper.findById(v, R.id.title).setText2((String) dataMap.get("title"));

                    // The check icon is hidden on every row, so no selection is ever shown.
                    ViewWrapper.findById(v, R.id.select_icon).gone();
                }
            }
        });

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                HashMap<String, Object> dataMap = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                // The listener is called and the page hidden only for a non-null row. A null row
                // leaves the panel open.
                if (dataMap != null) {
                    if (selectListener != null) {
                        selectListener.onItemSelected(position, dataMap);
                    }
                    ControlPage.initViews().hidePage();
                }
            }
        });
    }

    @Override
    public void onRelease() {

        selectListener = null;

        if (listView != null) {
            // Detaches the adapter and clears the rows and the listener, so none of them outlive
            // the release.
            listView.setAdapter(null);
        }
        listView = null;
        items.clear();
    }

    @Override
    public void onVisibilityChanged(boolean isShown) {

    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {

        // Always false, so the back key and every other key are left to other handlers.
        boolean consumed = false;
        return consumed;
    }

    public void show(final ItemSelectListener selectListener, final ArrayList<HashMap<String, Object>> items) {

        // The listener is replaced at once, while the rows are swapped in the posted runnable. A
        // null or empty list clears them.
        this.selectListener = selectListener;
        initViews().post(new Runnable() {
            @Override
            public void run() {

                ListSelectorPanel.this.items.clear();
                if (items != null && items.size() > 0) {
                    ListSelectorPanel.this.items.addAll(items);
                }
                ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
            }
        });
    }

    public void updateItems(final ArrayList<HashMap<String, Object>> items) {

        // Only a panel that is shown is updated. While it is hidden the call is dropped, so the
        // next show must pass the rows again.
        if (initViews().isShown()) {
            initViews().post(new Runnable() {
                @Override
                public void run() {

                    if (ListSelectorPanel.this.items != null) {
                        ListSelectorPanel.this.items.clear();
                        if (items != null && items.size() > 0) {
                            ListSelectorPanel.this.items.addAll(items);
                        }
                        ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
                    }
                }
            });
        }
    }

    public interface ItemSelectListener {
        void onItemSelected(int index, HashMap<String, Object> itemMap);
    }
}
