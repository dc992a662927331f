/*
 * Reuses the rename layout as a dialog for entering a number of up to four digits. The number is
 * passed to the manager's setRepeatMode and to an optional callback. showTrackNumber stores the
 * callback, pre-fills the editor when the number is positive, focuses the field and requests the
 * keyboard. Confirming, by button or by Done, parses the trimmed text, using 0 when it is empty or
 * fails to parse. It then notifies, hides the keyboard and closes the page through ControlPage.
 * The same layout-change slide as the rename dialog moves the content.
 */
package com.mi.umi.controlpoint.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.cache.list.CacheInfo;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.utils.MiuiFontEditText;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class TrackNumberMenu extends ViewStackUi {
	
	/**
	 * Receives the confirmed number, the same value that is passed to setRepeatMode.
	 */
	public interface NumberCallback{
		void onNumberConfirmed(int repeatMode);
	}

	private static final String TAG = TrackNumberMenu.class.getSimpleName();

	/*
	 * Instance Variables
	 */
	protected static TrackNumberMenu instance = null;
			
	private CacheInfo trackCache = null;	
	private MiuiFontEditText numberEditor = null;
	/**
	 * Replaced by each showTrackNumber call and may be null, in which case confirm only calls
	 * setRepeatMode.
	 */
	private NumberCallback listener = null;
	
	/*
	 * Constructor
	 */
	protected TrackNumberMenu(Context context, boolean isTranslucence) {
		super(context, isTranslucence);
	}

	/*
	 * Initializer
	 */
	public static void initInstance(Context context, boolean isTranslucence) {
		instance = new TrackNumberMenu(context, isTranslucence);
	}

	public static TrackNumberMenu initViews() {
		if (instance == null) {
			throw new RuntimeException(
					TAG
							+ ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}	
	
	@Override
	public ViewGroup createRootView() {
		// Reuses the rename layout, so the number field keeps the new_channel_name id.
		return (ViewGroup)View.inflate(context, R.layout.menu_4_rename_channel_name, null);
	}
	
	@Override
	public ViewGroup createContainerView() {
		return null;
	}	
	
	@Override
	public void onCreate() {
		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.track_number));	
		
		ViewWrapper.of(rootView).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});	
		
		// 监听键盘弹起消息
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			private int count = 0;
			private float startY = -1;
			private float endY = -1;

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				count++;
				View container = ViewWrapper.findById(rootView,
						R.id.content_container).getView();
				// Same pairing logic as the rename dialog. Even layouts slide the content 180 px
				// up; odd ones record the start, then slide back down when the content is exactly
				// 180 px up.
				if (count % 2 == 0) {
					ObjectAnimator anim = ObjectAnimator
							.ofFloat(container, "Y", startY, endY)
							.setDuration(300);
					anim.start();
				} else {
					if (startY == -1 || endY == -1) {
						startY = container.getY();
						endY = startY - 180;
					}
					if (startY - container.getY() == 180) {
						ObjectAnimator anim = ObjectAnimator
								.ofFloat(container, "Y", endY, startY)
								.setDuration(300);
						anim.start();
					}
				}
			}
		});		
		
		ViewWrapper.findById(rootView, R.id.btn_cancel).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null && imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
																
				ControlPage.initViews().hidePage();
			}
		});		
		
		ViewWrapper.findById(rootView, R.id.btn_confirm).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = ViewWrapper.findById(rootView, R.id.new_channel_name).getText2().toString().trim();
				
				if(str == null) {
					return;
				}
				
				// Empty text or a parse failure leaves count at 0. Example: "12" gives 12 and ""
				// gives 0. The number input type and the four-character filter keep typed values
				// within 0 to 9999.
				int count = 0;
				try {
					if(!str.isEmpty()){
						count = Integer.valueOf(str);
					}
				} catch(Exception ex) {
					
				}
				
				// The manager gets the value before the callback does. In both cases the keyboard
				// is then hidden and the page closed.
				MiSoundManager.getInstance().setRepeatMode(count);
				if(listener != null){
					listener.onNumberConfirmed(count);
				}
				
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null && imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
												
				ControlPage.initViews().hidePage();							
			}
		});
		
		numberEditor = (MiuiFontEditText) ViewWrapper.findById(rootView, R.id.new_channel_name).getView();
		numberEditor.setHint(R.string.please_input_track_number);
		
		numberEditor.setInputType(InputType.TYPE_CLASS_NUMBER);
		// At most four characters, so any parsed digit string fits in an int.
		numberEditor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
		
		numberEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done toggles the keyboard and reruns the confirm click; returning true consumes
				// the action.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm != null && imm.isActive()) {
						imm.toggleSoftInput(1, 2);
					}
					
                    ViewWrapper.findById(rootView, R.id.btn_confirm).performClick();
                    return true;
                }
				return false;
			}
		});
	}
	
	@Override
	public void onRelease() {
	
	}
	
	@Override
	public void onVisibilityChanged(boolean isVisible) {
		
	}
	
	@Override
	public void onHide() {
	
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}
	
	/**
	 * Requires onCreate to have run. A number of zero or less leaves the editor's current text as
	 * it is; the editor is then focused and the soft keyboard requested.
	 */
	public void showTrackNumber(NumberCallback listener, int number) {
		this.listener = listener;
		EditText edt = (EditText)ViewWrapper.findById(rootView, R.id.new_channel_name).getView();
		if(edt != null) {
			if(number > 0){
				edt.setText(String.valueOf(number));
			}
			
			edt.requestFocus();
			InputMethodManager imm = (InputMethodManager) edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null) {
				imm.showSoftInput(edt, 2);
			} 
		}
	}
}
