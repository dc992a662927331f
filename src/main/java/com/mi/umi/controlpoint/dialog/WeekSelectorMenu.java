/*
 * A weekday repeat picker for the alarm editor. setSelectedWeekdays decodes a bitmask into seven
 * title/flag maps, and tapping a row flips that row's flag. Confirm encodes the flags back into a
 * mask, passes it to AlarmEditor.setRepeat, and hides the page. Although a SingleChoiceAdapter is
 * used, any number of days can be on, because the state lives in each map's "selected" value
 * rather than in the adapter's selected position.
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
import com.mi.umi.controlpoint.about.AlarmEditor;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class WeekSelectorMenu extends ViewStackUi {

    private static final String TAG = WeekSelectorMenu.class.getSimpleName();
    protected static WeekSelectorMenu instance = null;
    /**
     * Seven maps, each with a "title" String and a "selected" Boolean, shared by reference with
     * the adapter. The item at index i stands for bit 1 << i of the repeat mask.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    private ListView listView = null;

    protected WeekSelectorMenu(Context context, boolean animateWhenVisibilityChanged) {
        super(context, animateWhenVisibilityChanged);
    }

    public static void initInstance90(Context context, boolean animateWhenVisibilityChanged) {
        instance = new WeekSelectorMenu(context, animateWhenVisibilityChanged);
    }

    /**
     * Returns the shared instance, or throws if initInstance90 has not run.
     */
    public static WeekSelectorMenu initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": " + "Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.menu_4_week_selector, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        ViewWrapper viewWrapper = ViewWrapper.of(rootView);
        // Adds top padding equal to the status bar height so the content starts below it.
        viewWrapper.setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel hides the page without calling setRepeat. Flags toggled so far stay in
                // items until setSelectedWeekdays rebuilds them.
                ControlPage.initViews().hidePage();
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_confirm).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Encodes the flags by position: a selected item at index i sets bit 1 << i, and
                // indexes past 6 add nothing. A missing or null flag counts as off. For example,
                // items 0, 2 and 6 on give 1 | 4 | 0x40 = 0x45 (69).
                int index = 0;
                int state = 0;
                for (HashMap<String, Object> map : items) {
                    Boolean ok = (Boolean) map.get("selected");
                    if (ok != null && ok) {
                        switch (index) {
                            case 0:
                                state |= 1;
                                break;
                            case 1:
                                state |= 2;
                                break;
                            case 2:
                                state |= 4;
                                break;
                            case 3:
                                state |= 8;
                                break;
                            case 4:
                                state |= 0x10;
                                break;
                            case 5:
                                state |= 0x20;
                                break;
                            case 6:
                                state |= 0x40;
                                break;
                            default:
                                break;
                        }
                    }
                    index++;
                }
                // setRepeat is called before the page hides. With no day selected, the value
                // passed is 0.
                AlarmEditor.initViews().setRepeat(state);
                ControlPage.initViews().hidePage();
            }
        });
        listView = (ListView) ViewWrapper.findById(rootView, R.id.list_view).getView();
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, items,
                R.layout.list_view_item_4_week, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int position, int selectedPosition, View view, Object data) {
                // selectedPosition is not used here; the check icon follows the map's flag. A null
                // flag leaves the icon in whatever state the reused row view already had.
                final HashMap<String, Object> map = (HashMap<String, Object>) data;
                if (map != null) {
                    ViewWrapper.findById(view, R.id.title).setText2((String) map.get("title"));
                    Boolean ok = (Boolean) map.get("selected");
                    if (ok != null) {
                        ViewWrapper.findById(view, R.id.select_icon).setSelected(ok);
                    }
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the flag in the map and updates the icon of the tapped row directly,
                // without notifying the adapter. The encoding on confirm reads this same map.
                HashMap<String, Object> map = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                if (map != null) {
                    Boolean ok = (Boolean) map.get("selected");
                    if (ok != null) {
                        map.put("selected", ok = !ok);
                        ViewWrapper.findById(view, R.id.select_icon).setSelected(ok);
                    }
                }
            }
        });
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onVisibilityChanged(boolean showing) {
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Rebuilds all seven items from the mask, with bit 1 << i marking item i, titled by week_1
     * through week_7 in order. For example, repeat 0x41 (65) turns on items 0 and 6. Bits above
     * 0x40 are ignored.
     */
    public void setSelectedWeekdays(int repeat) {
        items.clear();
        HashMap<String, Object> map1 = new HashMap<String, Object>();
        map1.put("title", context.getString(R.string.week_1));
        map1.put("selected", (repeat & 1) > 0);
        items.add(map1);
        HashMap<String, Object> map2 = new HashMap<String, Object>();
        map2.put("title", context.getString(R.string.week_2));
        map2.put("selected", (repeat & 2) > 0);
        items.add(map2);
        HashMap<String, Object> map3 = new HashMap<String, Object>();
        map3.put("title", context.getString(R.string.week_3));
        map3.put("selected", (repeat & 4) > 0);
        items.add(map3);
        HashMap<String, Object> map4 = new HashMap<String, Object>();
        map4.put("title", context.getString(R.string.week_4));
        map4.put("selected", (repeat & 8) > 0);
        items.add(map4);
        HashMap<String, Object> map5 = new HashMap<String, Object>();
        map5.put("title", context.getString(R.string.week_5));
        map5.put("selected", (repeat & 0x10) > 0);
        items.add(map5);
        HashMap<String, Object> map6 = new HashMap<String, Object>();
        map6.put("title", context.getString(R.string.week_6));
        map6.put("selected", (repeat & 0x20) > 0);
        items.add(map6);
        HashMap<String, Object> map7 = new HashMap<String, Object>();
        map7.put("title", context.getString(R.string.week_7));
        map7.put("selected", (repeat & 0x40) > 0);
        items.add(map7);
        // Refreshes the list so that it binds the newly built maps.
        ViewWrapper.findById(rootView, R.id.list_view).notifyDataSetChanged2();
    }


}
