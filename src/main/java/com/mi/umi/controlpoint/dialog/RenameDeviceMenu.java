/*
 * Lets the user rename a sound device in a text field. showDevice stores the target device, fills
 * the editor with its name cut to 32 characters, focuses the field and asks for the soft keyboard.
 * It relies on onCreate having set up the views. Confirming, by button or by the keyboard's Done
 * action, sends the trimmed name to the manager keyed by the device udn, hides the keyboard and
 * the page, updates the device object, refreshes the device management list and stores the name in
 * the database history. A text watcher rolls back unsupported characters or names that are too
 * long in bytes. A layout listener slides the content up and down.
 */
package com.mi.umi.controlpoint.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.umi.controlpoint.MiSoundManager;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.Playlist;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.SoundDeviceManagePage;
import com.mi.umi.controlpoint.utils.DensityUtils;
import com.mi.umi.controlpoint.utils.MiuiFontEditText;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

public class RenameDeviceMenu extends ViewStackUi {
	
	private static final String TAG = RenameDeviceMenu.class.getSimpleName();

	/*
	 * Instance Variables
	 */
	protected static RenameDeviceMenu instance = null;
		
	private Playlist playlist = null;
	/**
	 * Device being renamed, set by showDevice; if it is null, confirm shows the empty-name toast.
	 */
	private SoundDevice device = null;
	
	private MiuiFontEditText nameEditor = null;
	
	/*
	 * Constructor
	 */
	protected RenameDeviceMenu(Context context, boolean isTranslucence) {
		super(context, isTranslucence);
	}

	/*
	 * Initializer
	 */
	public static void initInstance(Context context, boolean isTranslucence) {
		instance = new RenameDeviceMenu(context, isTranslucence);
	}

	/**
	 * Returns the instance from initInstance, or throws a RuntimeException if it has not run.
	 */
	public static RenameDeviceMenu initViews() {
		if (instance == null) {
			throw new RuntimeException(
					TAG
							+ ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}	
	
	@Override
	public ViewGroup createRootView() {
		return (ViewGroup)View.inflate(context, R.layout.menu_4_rename_channel_name, null);
	}
	
	@Override
	public ViewGroup createContainerView() {
		return null;
	}	
	
	@Override
	public void onCreate() {
		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.rename_sound_device));	
			
		// 监听键盘弹起消息
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			// count tracks layout changes; startY and endY use -1 to mean "not yet recorded", so a
			// real Y of -1 would be recorded again.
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
				// Even-numbered layouts slide the container up from startY to endY over 300 ms.
				// Odd ones record the start on first use and slide back down only when the
				// container sits exactly 180 px above the start. Example: the first layout records
				// startY 600 and endY 420, the second slides to 420, and the third sees 600 - 420
				// = 180 and slides back. This depends on layout changes arriving in such pairs.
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
		
		ViewWrapper.of(rootView).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});		
		
		nameEditor = (MiuiFontEditText) ViewWrapper.findById(rootView, R.id.new_channel_name).getView();
		
		nameEditor.setHint(R.string.please_input_sound_name);
						
		// 最多输入32个字符
		InputFilter filter = new InputFilter.LengthFilter(32);
		// The LengthFilter caps the text at 32 characters, while the watcher below also limits the
		// byte length.
		nameEditor.setFilters(new InputFilter[] { filter });
		// 保存以前选中的光标位置
		nameEditor.addTextChangedListener(new TextWatcher() {
			// 选中的光标位置
			private int editEnd = 0;
			// 上一次输入的内容，用于恢复
			private String tmp = null;
			// 为true时将不会再处理onTextChanged()
			private boolean temp = false;
			// 上一次输入的内容的byte长度
			private int length = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 当为true时除了恢复temp结束，其他不用操作
				if (temp) {
					// setText(tmp) below re-enters this watcher. The flag makes that nested call
					// just reset itself and return, and it stops beforeTextChanged from
					// overwriting the saved snapshot.
					temp = false;
					return;
				}
				// Only pure insertions are checked, so deletions and replacements pass. The
				// inserted text is read starting at the saved cursor end, so it assumes the typing
				// happened there.
				if (before == 0 && count != 0) {
					System.out.println(count);
					CharSequence inputStr = s.subSequence(editEnd, editEnd
							+ count);
					// 输入了不支持的字符时恢复上一次的内容
					if (!DensityUtils.isSupportedText(inputStr.toString())) {
						temp = true;
						nameEditor.setText(tmp);
						nameEditor.invalidate();
						nameEditor.setSelection(editEnd);
						Toast.makeText(context,
								R.string.not_support_biao_qing,
								Toast.LENGTH_SHORT).show();
					}
					String input = inputStr.toString();
					if (input != null) {
						// Byte length uses the platform default charset. Example: with 28 bytes
						// already entered, adding 3 gives 31 > 30, and the old text is restored.
						// On an empty field a 31-byte paste is kept, but a 33-byte paste exceeds
						// 32 and is rejected.
						int tempLength = length + input.getBytes().length;
						if (tempLength > 30) {
							if ((tmp != null && !tmp.equals("")) || tempLength > 32) {
								// 长度超过限制不再后面输入
								temp = true;
								nameEditor.setText(tmp);
								nameEditor.invalidate();
								nameEditor.setSelection(editEnd);
								Toast.makeText(context,
										R.string.the_length_of_the_name_exceed_the_limit,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (!temp) {
					// The snapshot is taken only outside a restore, so editEnd, tmp and length
					// describe the last accepted text.
					editEnd = nameEditor.getSelectionEnd();
					tmp = s.toString();
					if (tmp != null) {
						length = tmp.getBytes().length;
					} else {
						length = 0;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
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
				
				if(str == null || str.equals("") || device == null) {
					Toast.makeText(context, R.string.sound_name_is_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				
				final SoundDevice theDevice = device;
				
				// The manager receives the new name, keyed by the device udn, before the local
				// object is changed.
				MiSoundManager.getInstance().onPropertyChanged(device.udn, str);
					
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null && imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
												
				ControlPage.initViews().hidePage();
				
				if(theDevice != null) {
					// Updates the in-memory device, refreshes the management page's list with the
					// new name, then records the name in the database history. The DatabaseManager
					// is closed right after the save.
					theDevice.name = str;
										
					// 设备设置界面和底层
					SoundDeviceManagePage.initViews().refreshDeviceListView(str);				
					
					DatabaseManager dbManager = new DatabaseManager(context);
					dbManager.saveDeviceNameHistory(theDevice.udn, theDevice.name);
					dbManager.close();
				}
					
			}
		});
		
		nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done toggles the keyboard and then runs the same confirm click. Returning true
				// marks the action as handled, and other actions return false so default handling
				// continues.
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
	 * Needs rootView from onCreate; a null device is stored, but nothing is shown.
	 */
	public void showDevice(SoundDevice device) {
		this.device = device;
		if(device != null) {
			EditText edt = (EditText)ViewWrapper.findById(rootView, R.id.new_channel_name).getView();
			if(edt != null) {
				// Truncates a local copy of the name to 32 chars so it fits the editor's
				// filter.
				String name = device.name;
				if(name != null && name.length() > 32) {
					name = name.substring(0, 32);
				}
				try {
					// setText and setSelection each run in their own try. A null name makes
					// name.length() throw, so the cursor is not placed; otherwise the cursor goes
					// to the end of the name.
					edt.setText(name);
				} catch(Exception ex) {

				}
				
				try {
					int len = name.length();
					edt.setSelection(len, len);
				} catch(Exception ex) {
					
				}
				edt.requestFocus();
				InputMethodManager imm = (InputMethodManager) edt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) {
					imm.showSoftInput(edt, 2);
				} 
			}
		}
	}
}
