/*
 * Lists the discovered sound devices, marks the currently selected one, and lets the user connect
 * to a device, refresh discovery, start adding a new device, or cancel. Device data flows from
 * MiSoundManager.getFoundSoundDevices, through a post onto MainPage's queue, into showDevices.
 * showDevices then posts onto this menu's queue and refills the devices list that the adapter
 * reads. A pair listener registered in onCreate and removed in onRelease renames a matching entry
 * in that same list. onHide empties the list.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.data.aidl.SoundDeviceList;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.devicesetup.SelectWifiScreen;
import com.mi.umi.controlpoint.addmusic.BottomPlayerPage;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;

public class SoundDeviceMenu extends ViewStackUi {

    private static final String TAG = SoundDeviceMenu.class.getSimpleName();
    protected static SoundDeviceMenu instance = null;
    /**
     * Backing list for the SingleChoiceAdapter, which holds this same reference. It is only ever
     * modified in place, never reassigned, so the adapter keeps seeing it.
     */
    private ArrayList<SoundDevice> devices = new ArrayList<SoundDevice>();
    private ListView listView = null;
    /**
     * On a pair change, work is posted to this menu's queue. The first device whose udn equals
     * deviceId gets newRoomId written into its name, and the list is refreshed. A null deviceId
     * matches nothing.
     */
    private MiSoundManager.OnPairListener deviceChangeListener = new MiSoundManager.OnPairListener() {
        @Override
        public void onPairChanged(final String deviceId, final String newRoomId) {
            SoundDeviceMenu.initViews().post(new Runnable() {
                @Override
                public void run() {
                    if (devices != null && devices.size() > 0) {

                        for (SoundDevice device : devices) {
                            if (deviceId != null && device.udn.equals(deviceId)) {
                                // If the name is already equal, the loop continues rather than
                                // breaking, so later devices are still checked for the same udn.
                                if (device.name.equals(newRoomId)) continue; // no change
                                device.name = newRoomId; // save it
                                if (rootView != null) {
                                    // update
                                    ViewWrapper.findById(rootView, R.id.sound_device_list_view).notifyDataSetChanged2();
                                }
                                break; // only match one
                            }
                        }
                    }
                }
            });
        }
    };

    protected SoundDeviceMenu(Context context, boolean animateWhenVisibilityChanged) {
        super(context, animateWhenVisibilityChanged);
    }

    public static void initInstance88(Context context, boolean animateWhenVisibilityChanged) {
        instance = new SoundDeviceMenu(context, animateWhenVisibilityChanged);
    }

    /**
     * Returns the shared instance, or throws if initInstance88 has not run.
     */
    public static SoundDeviceMenu initViews() {
        if (instance == null) {
            throw new RuntimeException(TAG + ": " + "Must called the initInstance() before to call getInstance().");
        }
        return instance;
    }

    @Override
    public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.menu_4_sound_device_list, null);
    }

    @Override
    public ViewGroup createContainerView() {
        return null;
    }

    @Override
    public void onCreate() {
        // Cached so that showDevices and the item-click handler can reach the list and its
        // adapter.
        listView = (ListView) ViewWrapper.findById(rootView, R.id.sound_device_list_view).getView();
        ViewWrapper.findById(rootView, R.id.btn_refresh).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the UPnP search and shows loading. After a 2000 ms delay it reads the
                // found devices; until then the loading indicator stays up.
                MiSoundManager.getInstance().refreshSearchUpnpDevice();
                MainPage.initViews().showLoading();
                SoundDeviceMenu.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MiSoundManager.getInstance().getFoundSoundDevices(new MiSoundManager.OnResultListener() {
                            @Override
                            public void onResult(final AidlPayload payload) {
                                // The result is handled on MainPage's queue. Loading is hidden
                                // even when the payload is null, and a null payload leaves the
                                // list untouched. The cast requires a SoundDeviceList.
                                MainPage.initViews().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainPage.initViews().hideLoading();
                                        SoundDeviceList result = (SoundDeviceList) payload;
                                        if (result != null) {
                                            showDevices((ArrayList<SoundDevice>) result.devices, result.selectedIndex);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }, 2000L);
            }
        });
        // The adapter reads the devices field directly. Its selected position is set only in
        // showDevices.
        final SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, devices,
                R.layout.list_view_item_sound_device, new SingleChoiceAdapter.ItemBinder() {
            @Override
            public void bindView(int position, int selectedPosition, View view, Object data) {
                final SoundDevice device = (SoundDevice) data;
                if (device != null) {
                    ViewWrapper.findById(view, R.id.title).setText2(device.name);
                    final ImageView imageView = (ImageView) ViewWrapper.findById(view, R.id.image).getView();
                    // The selected row gets the _h drawable and a checked icon; other rows get _n
                    // and an unchecked icon. A deviceType of "tv" picks the TV image, and any
                    // other value, including null, picks the sound image.
                    if (selectedPosition == position) {
                        if ("tv".equals(device.deviceType)) {
                            ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_device_tv_h);
                        } else {
                            ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_device_sound_h);
                        }
                        ViewWrapper.findById(view, R.id.select_icon).setSelected(true);
                    } else {
                        if ("tv".equals(device.deviceType)) {
                            ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_device_tv_n);
                        } else {
                            ((MiSoundActivity) context).imageCache.loadDrawableResource(imageView, R.drawable.list_device_sound_n);
                        }
                        ViewWrapper.findById(view, R.id.select_icon).setSelected(false);
                    }
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a non-null item, this enables caching and builds a ConnectTask: host is the
                // device's udn, port is fixed at 2, connected is true, and timeout is the current
                // time in milliseconds. The task goes to connect with true, and the bottom player
                // is released if it is shown.
                SoundDevice device = (SoundDevice) parent.getAdapter().getItem(position);
                if (device != null) {
                    MiSoundManager.getInstance().notifyConnectionState();
                    MiSoundManager.getInstance().setCacheEnabled(true);
                    ConnectTask task = new ConnectTask();
                    task.connected = true;
                    task.port = 2;
                    task.host = device.udn;
                    task.timeout = System.currentTimeMillis();
                    MiSoundManager.getInstance().connect(task, true);
                    if (BottomPlayerPage.initViews().isShown()) {
                        BottomPlayerPage.initViews().release();
                    }
                }
                // The page is hidden on every item click, including when the item at the position
                // is null.
                ControlPage.initViews().hidePage();
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_add_new_device).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlPage.initViews().hidePage();
                // Closes this menu, switches MainPage and SoundConfigPage to the given children,
                // and sets the Wi-Fi screen's back target to BACK_TO_MAIN_APP.
                MainPage.initViews().switchChild("2", false);
                SoundConfigPage.initViews().switchChild("6", true);
                SelectWifiScreen.initViews().setBackTarget(SelectWifiScreen.SelectWifiBackTarget.BACK_TO_MAIN_APP);
            }
        });
        ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlPage.initViews().hidePage();
            }
        });
        // Registered here and removed in onRelease, so each onCreate should be matched by one
        // onRelease to avoid a duplicate registration.
        MiSoundManager.getInstance().addPairListener(deviceChangeListener);
    }

    @Override
    public void onRelease() {
        MiSoundManager.getInstance().removePairListener(deviceChangeListener);
    }

    @Override
    public void onVisibilityChanged(boolean showing) {
        // Runs on every visibility change, whether showing or hiding: it shows loading and
        // requests the found devices. The result takes the same path as a refresh, but without the
        // delay.
        MainPage.initViews().showLoading();
        MiSoundManager.getInstance().getFoundSoundDevices(new MiSoundManager.OnResultListener() {
            @Override
            public void onResult(final AidlPayload payload) {
                MainPage.initViews().post(new Runnable() {
                    @Override
                    public void run() {
                        MainPage.initViews().hideLoading();
                        SoundDeviceList result = (SoundDeviceList) payload;
                        if (result != null) {
                            showDevices((ArrayList<SoundDevice>) result.devices, result.selectedIndex);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onHide() {
        // Empties the backing list when hidden; the adapter is not notified at this point.
        devices.clear();
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Returning false leaves key events unhandled here.
        return false;
    }

    /**
     * The parameter shadows the field, hence SoundDeviceMenu.this.devices. The field is cleared
     * and refilled element by element, so a null or empty input leaves an empty list. sel then
     * becomes the adapter's selected position.
     */
    private void showDevices(final ArrayList<SoundDevice> devices, final int sel) {
        post(new Runnable() {
            @Override
            public void run() {
                // Skips the update if the root view is gone by the time the post runs.
                if (rootView == null) {
                    return;
                }
                SoundDeviceMenu.this.devices.clear();
                if (devices != null && devices.size() > 0) {
                    for (SoundDevice device : devices) {
                        SoundDeviceMenu.this.devices.add(device);
                    }
                }
                ((SingleChoiceAdapter) listView.getAdapter()).setSelectedPosition(sel);
                // Places row sel 159 pixels below the top of the list; for example, with sel 3,
                // row 3 is shown 159 px down. The notify that follows rebinds the rows with the
                // new data and selection.
                listView.setSelectionFromTop(sel, 159);
                ViewWrapper.findById(rootView, R.id.sound_device_list_view).notifyDataSetChanged2();
            }
        });
    }

}
