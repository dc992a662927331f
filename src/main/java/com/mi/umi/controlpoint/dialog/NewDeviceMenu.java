/*
 * Singleton list dialog that shows nearby Wi-Fi scan results as named devices and starts device
 * setup for the one tapped. showScanResults filters the results, builds a display label for each
 * kept entry, and fills two index-aligned lists. deviceNames feeds the ListView adapter, and
 * scanResults supplies the SSID for a tapped row. A tap hides ControlPage and routes to the Wi-Fi
 * step or to the login screen. The route depends on whether the sound context carries a firmware
 * user id and an access token. onRelease detaches the adapter and empties both lists.
 */
package com.mi.umi.controlpoint.dialog;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.devicesetup.LoginScreen;
import com.mi.umi.controlpoint.devicesetup.SelectedWifiForDeviceStep3;
import com.mi.umi.controlpoint.utils.SingleChoiceAdapter;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class NewDeviceMenu extends ViewStackUi {
	private static final String TAG = NewDeviceMenu.class.getSimpleName();
	protected static NewDeviceMenu instance = null;
	
	/**
	 * Same order and size as scanResults; the adapter built in onCreate reads this list.
	 */
	private ArrayList<String> deviceNames = new ArrayList<String>();
	/**
	 * Indexed by list position in onItemClick, so entries are added only in pairs with
	 * deviceNames.
	 */
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();
	
	private ListView deviceListView = null;
	
	/**
	 * Set by each showScanResults call and called only by the dismiss button, not by the
	 * not-prompt-again button.
	 */
	private DismissListener dismissListener = null;
	
	protected NewDeviceMenu(Context context, boolean modal) {
		super(context, modal);
	}

	public static void initInstance(Context context, boolean modal){
		instance = new NewDeviceMenu(context, modal);
	}

	public static NewDeviceMenu initViews(){
		if (instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		
		return instance;
	}
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.menu_4_found_new_device, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		deviceListView = (ListView)(ViewWrapper.findById(rootView, R.id.new_device_list_view).getView());
		SingleChoiceAdapter adapter = new SingleChoiceAdapter(context, deviceNames, R.layout.list_view_item_sound_device, new SingleChoiceAdapter.ItemBinder() {
			@Override
			public void bindView(int position, int visibility, View view, Object data) {
				String title = (String)data;
				// A null label leaves the row view unchanged.
				if (title != null) {
					(ViewWrapper.findById(view, R.id.title)).setText2(title);
					(ViewWrapper.findById(view, R.id.select_icon)).gone();
				}
			}
		});
		deviceListView.setAdapter(adapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Rejects any position outside the current scan list, such as one tapped after the
				// lists were cleared.
				if (scanResults.size() <= 0 || position < 0 || position >= scanResults.size()) return;
				ScanResult scanResult = scanResults.get(position);
				
				// The page is hidden even when the stored scan result is null.
				ControlPage.initViews().hidePage();
				if (scanResult != null) {
					SelectedWifiForDeviceStep3.BackTarget backTarget = SelectedWifiForDeviceStep3.BackTarget.BACK_TO_UNKNOWN;
					
					// Otherwise the back target stays BACK_TO_UNKNOWN.
					if (MainAppPage.initViews().isShown()) backTarget = SelectedWifiForDeviceStep3.BackTarget.BACK_TO_MAIN_APP;
					SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
					// Every link in this chain must be non-null to take the
					// SelectedWifiForDeviceStep3 route; any missing one sends the SSID to
					// LoginScreen instead. On both routes MainPage switches to "2" with false.
					if (soundContext != null && soundContext.firmware != null &&
							soundContext.firmware.userId != null && soundContext.token != null && soundContext.token.accessToken != null) {
						MainPage.initViews().switchChild("2", false);
						SoundConfigPage.initViews().switchChild("8", true);
						SelectedWifiForDeviceStep3.initViews().setTarget(scanResult.SSID, backTarget);
					} else {
						MainPage.initViews().switchChild("2", false);
						SoundConfigPage.initViews().switchChild("1", true);
						LoginScreen.initViews().setTarget(scanResult.SSID, backTarget);
					}
				}
			}
		});
		(ViewWrapper.findById(rootView, R.id.btn_not_prompt_again)).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears a static AppConfig flag, so the change lasts beyond this dialog instance.
				AppConfig.enabled = false;
				ControlPage.initViews().hidePage();
			}
		});
		(ViewWrapper.findById(rootView, R.id.btn_dismiss)).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the delete and edit dialogs, this listener runs before the page is
				// hidden.
				if (dismissListener != null) dismissListener.onDismiss();
				ControlPage.initViews().hidePage();
			}
		});
	}

	@Override
	public void onRelease() {
		// Releases the list view and empties both parallel lists, so nothing from the last scan
		// remains for a later show.
		if (deviceListView != null) deviceListView.setAdapter(null);
		deviceListView = null;
		deviceNames.clear();
		scanResults.clear();
		dismissListener = null;
	}
	
	@Override
	public void onVisibilityChanged(boolean currentVisible) {}

	@Override
	public void onHide() {
		
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}

	public void showScanResults(final List<ScanResult> results, DismissListener listener) {
		dismissListener = listener;
		
		// A null or empty list leaves the previous entries in place, though the dismiss listener
		// is still replaced above.
		if (results != null && results.size() > 0) {
			initViews().post(new Runnable() {
				@Override
				public void run() {
					// Both lists are cleared and rebuilt together inside the runnable, so their
					// indexes stay aligned.
					scanResults.clear();
					deviceNames.clear();
					
					for (ScanResult result: results) {
						// SSIDs of four characters or fewer are dropped. The label is a
						// device-name string, a dash and the last four characters: an SSID with
						// the v2 prefix ending in "AB12" gives the device_name_s12 string followed
						// by "-AB12".
						if (result != null && result.SSID != null && result.SSID.length() > 4) {
							String prior = null;
							String extra = result.SSID.substring(result.SSID.length() - 4);
							if (extra != null) {
								// The v1 prefix picks device_name_s6, the v2 prefix picks
								// device_name_s12, and any other SSID gets the plain device_name
								// string.
								if (result.SSID.startsWith("xiaomi-wifispeaker-v1_miap")) prior = context.getString(R.string.device_name_s6) + "-" + extra;
								else if (result.SSID.startsWith("xiaomi-wifispeaker-v2_miap")) prior = context.getString(R.string.device_name_s12) + "-" + extra;
								else prior = context.getString(R.string.device_name) + "-" + extra;
								
								scanResults.add(result);
								deviceNames.add(prior);
							}
						}
					}
					
					(ViewWrapper.findById(rootView, R.id.new_device_list_view)).notifyDataSetChanged2();
				}
			});
		}
	}
	
	public interface DismissListener {
		public void onDismiss();
	}
}
