/*
 * Starts pairing a Bluetooth controller from a button and shows the outcome it receives through a
 * string listener on MiSoundManager. A tap disables the button, shows the pairing graphic and
 * issues resetSoundEffect with a callback that does nothing. Every string change is posted to the
 * page, but it only counts as a result while the button is disabled, that is, while a pairing
 * started here is in progress. onCreate registers the listener and onRelease removes it.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.aidl.AidlPayload;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class PairBtControllerPage
		extends ViewStackUi
{
	// common
	private static final String TAG = PairBtControllerPage.class.getSimpleName();


	// //////////////////////////////////////////////////////////////////////
	// //////////////////// constructors and instance ///////////////////////
	// //////////////////////////////////////////////////////////////////////
	protected static PairBtControllerPage instance = null;


	protected PairBtControllerPage(Context context, boolean lazyInit)
	{
		super(context, lazyInit);
	}

	/**
	 * Replaces any earlier singleton; initViews() throws until this has run.
	 */
	public static void initInstance(Context context, boolean lazyInit)
	{
		instance = new PairBtControllerPage(context, lazyInit);
	}

	public static PairBtControllerPage initViews()
	{
		if (instance == null)
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		return instance;
	}

	@Override
	public ViewGroup createRootView()
	{
		return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_setting_pair_bt_controller, null);
	}

	@Override
	public ViewGroup createContainerView()
	{
		return null;
	}


	// //////////////////////////////////////////////////////////////////////
	// ////////////// override, self implements or interface //////////////////
	// //////////////////////////////////////////////////////////////////////

	private MiSoundManager.OnStringChangeListener pairingListener = null;

	@Override
	public void onCreate()
	{
		// The root view is padded by the status bar height so that the content starts below it.
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.pairing_bluetooth_controller));

		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Back returns to MainAppPage child "18"; the BACK key does the same in
				// onKeyEvent.
				MainAppPage.initViews().switchChildAnimated("18", true, R.anim.push_left_in, R.anim.push_right_out);
			}
		});

		// Each creation starts in the idle state: button enabled, result and graphic hidden.
		ViewWrapper.findById(rootView, R.id.btn_start_pairing).setEnabled(true);
		ViewWrapper.findById(rootView, R.id.btn_start_pairing).setText2(context.getString(R.string.start_pairing));
		ViewWrapper.findById(rootView, R.id.pair_result).gone();
		ViewWrapper.findById(rootView, R.id.pair_bt_controller_graph).gone();

		ViewWrapper.findById(rootView, R.id.btn_start_pairing).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// The disabled button marks a pairing as in progress; the listener checks it to
				// decide whether an incoming value is a result.
				ViewWrapper.findById(rootView, R.id.btn_start_pairing).setEnabled(false);
				ViewWrapper.findById(rootView, R.id.btn_start_pairing).setText2(context.getString(R.string.pairing));
				ViewWrapper.findById(rootView, R.id.pair_bt_controller_graph).show();
				ViewWrapper.findById(rootView, R.id.pair_result).gone();
				// Pairing is requested through resetSoundEffect, and its result callback is left
				// empty because the outcome arrives through pairingListener.
				MiSoundManager.getInstance().resetSoundEffect(new MiSoundManager.OnResultListener(){
					@Override
					public void onResult(AidlPayload payload)
					{
					}
				});
			}
		});

		pairingListener = new MiSoundManager.OnStringChangeListener(){
			@Override
			public void onValueChanged(final String value)
			{
				// Posting moves the handling onto the page before any view is touched.
				PairBtControllerPage.this.post(new Runnable(){
					@Override
					public void run()
					{
						// only react while a pairing started from this page is in progress
						if (!ViewWrapper.findById(rootView, R.id.btn_start_pairing).isEnabled())
						{
							ViewWrapper.findById(rootView, R.id.btn_start_pairing).setEnabled(true);
							ViewWrapper.findById(rootView, R.id.btn_start_pairing).setText2(context.getString(R.string.start_pairing));
							ViewWrapper.findById(rootView, R.id.pair_bt_controller_graph).gone();
							ViewWrapper.findById(rootView, R.id.pair_result).show();

							// A null, empty or "fail" value counts as failure; any other string,
							// whatever it says, is shown as success.
							if (value == null || value.isEmpty() || value.equals("fail"))
								ViewWrapper.findById(rootView, R.id.pair_result).setText2(context.getString(R.string.pairing_failed));
							else
								ViewWrapper.findById(rootView, R.id.pair_result).setText2(context.getString(R.string.pairing_success));
						}
					}
				});
			}
		};
		// Stays registered until onRelease; values that arrive while the button is enabled are
		// ignored.
		MiSoundManager.getInstance().addStringListener(pairingListener);
	}

	@Override
	public void onRelease()
	{
		// Removes the same listener instance that onCreate added, so it receives no values after
		// release.
		if (pairingListener != null)
			MiSoundManager.getInstance().removeStringListener(pairingListener);
		pairingListener = null;
	}
	
	@Override
	public void onVisibilityChanged(boolean visibleToUser)
	{
	}

	@Override
	public void onHide()
	{
	}

	@Override
	public boolean onKeyEvent(KeyEvent event)
	{
		boolean result = true;
		// Only BACK is handled and consumed; other keys return false so that they can be handled
		// elsewhere.
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BACK:
				MainAppPage.initViews().switchChildAnimated("18", true, R.anim.push_left_in, R.anim.push_right_out);
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
}
