/*
 * Shows a FAQ page whose body is read from an HTML asset and rendered into a text view, as one
 * shared screen in a view stack. initInstance must run before initViews, which throws otherwise.
 * Callers switch the config page to this screen and then call loadFaq, which stores the FAQ kind
 * and where Back should go. The back button and the back key both read that stored target. If
 * loadFaq runs before the root view exists, only the two fields are saved and no text is loaded.
 */
package com.mi.umi.controlpoint.devicesetup;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.SoundConfigPage;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FaqScreen extends ViewStackUi {
	
	private static final String TAG = FaqScreen.class.getSimpleName();
	
	public enum FaqType {
		 FAQ_TYPE_ABOUT_CONNECT,
		 LOG_TYPE_ABOUT_CONFIG
	}
	
	public enum BackTarget {
		 BACK_TARGET_NOT_FOUND_DEVICE,
		 BACK_TARGET_CONFIG_FAILED
	}
	
	protected FaqScreen(Context context, boolean isTopView) {
		super(context, isTopView);
	}

	/**
	 * Replaced on every initInstance call; initViews returns whichever instance was created last.
	 */
	protected static FaqScreen instance = null;
	
	public static void initInstance(Context context, boolean isTopView) {
		instance = new FaqScreen(context, isTopView);
	}
	
	public static FaqScreen initViews() {
		if(instance == null) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}

	/**
	 * Defaults used until loadFaq is called: the connect FAQ, with Back going to child "4".
	 */
	private FaqType faqType = FaqType.FAQ_TYPE_ABOUT_CONNECT;
	
	private BackTarget backTarget = BackTarget.BACK_TARGET_NOT_FOUND_DEVICE;
	
	@Override
	public ViewGroup createRootView() {
		ViewGroup viewGroup = (ViewGroup) View.inflate(context, R.layout.mi_sound_config_sound_faq, null);
		return viewGroup;
	}
	
	@Override
	public ViewGroup createContainerView() {
		return null;
	}
	
	@Override
	public void onCreate() {
		// Pushes the whole layout down by the status bar height.
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);
		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.faq));
		
		// Same routing as onKeyEvent: the stored backTarget picks child "4" or "10" of the config
		// page.
		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(BackTarget.BACK_TARGET_NOT_FOUND_DEVICE == backTarget) {
					SoundConfigPage.initViews().switchChildAnimated("4", true, R.anim.push_left_in, R.anim.push_right_out);
				} else if(BackTarget.BACK_TARGET_CONFIG_FAILED == backTarget) {
					SoundConfigPage.initViews().switchChildAnimated("10", true, R.anim.push_left_in, R.anim.push_right_out);
				}
			}});
	}

	@Override
	public void onRelease() {
		
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) {
		
	}
	
	@Override
	public void onHide() {
		
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Only the back key is reported as consumed; every other key returns false.
		boolean consumed = true;
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(BackTarget.BACK_TARGET_NOT_FOUND_DEVICE == backTarget) {
				SoundConfigPage.initViews().switchChildAnimated("4", true, R.anim.push_left_in, R.anim.push_right_out);
			} else if(BackTarget.BACK_TARGET_CONFIG_FAILED == backTarget) {
				SoundConfigPage.initViews().switchChildAnimated("10", true, R.anim.push_left_in, R.anim.push_right_out);
			}
		} else {
			consumed = false;
		}
		
		return consumed;
	}
	
	/**
	 * The targets are stored before the root-view check, so Back routes correctly even when no
	 * text is loaded. Example: loadFaq(LOG_TYPE_ABOUT_CONFIG, BACK_TARGET_CONFIG_FAILED) reads
	 * config_FAQs.html, and Back later goes to child "10".
	 */
	public  void loadFaq(FaqType faqType, BackTarget backTarget) {
		this.faqType = faqType;
		this.backTarget = backTarget;
		
		if(rootView != null) {
			String fileName = "connect_FAQs.html";
			if(this.faqType == FaqType.FAQ_TYPE_ABOUT_CONNECT) {
				fileName = "connect_FAQs.html";
			} else if(this.faqType == FaqType.LOG_TYPE_ABOUT_CONFIG) {
				fileName = "config_FAQs.html";
			}
			
			
			if(fileName == null || fileName.equals("")) {
				return;
			}
			AssetManager am = context.getAssets();
			if (am == null) return;
			InputStream is = null;
			try {
				is = am.open(fileName);
				
				if (is == null) return;
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				String result = "";
				String line = "";
				// readLine drops line terminators, so the lines are joined with nothing between
				// them before Html.fromHtml parses the whole string.
				while ((line = br.readLine()) != null) {
					result += line;
				}
				ViewWrapper.findById(rootView, R.id.fag_msg).setText2(Html.fromHtml(result));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
