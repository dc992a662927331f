/*
 * Runs a step-by-step network check against one chosen content host, or against every listed host,
 * and shows each step's progress and result in an expandable list. The page is a singleton view
 * that wires its buttons in onCreate; the start button launches a DomainDiagnosisThread that walks
 * the hosts one after another. For each host the worker runs DNS resolution, a connectivity test,
 * a trace route and a content-interface test, and posts every result back to the UI thread. The
 * posts add groups and rows to the shared results list that backs the adapter. Each run is tagged
 * with its start time, and posts from any other run are dropped. After a run, a failed row can be
 * tapped to upload the results, device data and app data as JSON.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ExpandableListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.AppVersionPrefs;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.RecordList;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.dialog.ListSelectorPanel;
import com.mi.umi.controlpoint.source.cp.ProviderBase;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.source.cp.SourceUtils;
import com.mi.umi.controlpoint.utils.GroupedListAdapter;
import com.mi.umi.controlpoint.utils.HttpHelper;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;
import com.mi.umi.controlpoint.utils.network.NetworkTester;
import com.mi.umi.controlpoint.utils.network.TracerouteWithPing;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.simple.JSONValue;

/**
 * A page in the view stack, reached through the static instance. onCreate binds the views, and
 * onRelease cancels any running diagnosis and clears its state.
 */
public class NetworkDiagnosisPage3 extends ViewStackUi {
	private static final String LOG_TAG = NetworkDiagnosisPage3.class.getSimpleName();
	/**
	 * Holds the single page object. Each call to initInstance replaces it, and initViews hands it
	 * out.
	 */
	protected static NetworkDiagnosisPage3 instance = null;
    protected NetworkDiagnosisPage3(Context context, boolean recycle) {
		super(context,recycle);
	}
	public static void initInstance(Context context, boolean recycle) {
    	instance = new NetworkDiagnosisPage3(context, recycle);
    }
    /**
     * Throws instead of creating the page lazily, so initInstance must run first with a Context.
     */
    public static NetworkDiagnosisPage3 initViews() {
    	if (instance == null) {
    		throw new RuntimeException(LOG_TAG + ": Must called the initInstance() before to call getInstance().");
    	};
    	return instance;
    }
    @Override
	public ViewGroup createRootView() {
		return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_network_diagnosis_4_phone,null);
	}
	@Override
	public ViewGroup createContainerView() {
		// This page has no separate container; everything lives under the root view.
		return null;
	}
	/**
	 * Index 0 holds the word "all", which tells the worker to test every later entry rather than
	 * naming a host itself. This array, domainTitleIds and domainCodes are parallel, so entry i of
	 * each describes the same host. The worker runs nothing if their lengths differ.
	 */
	final String[] domains = new String[] {
		"all",
		ProviderRegistry.miHost,
		ProviderRegistry.bevaHost,
		ProviderRegistry.kukeHost,
		ProviderRegistry.kuwoHost,
		ProviderRegistry.xiamiHost,
		ProviderRegistry.ifengHost,
		ProviderRegistry.kaolaHost,
		ProviderRegistry.lizhiHost,
		ProviderRegistry.qingtingHost,
		ProviderRegistry.ximalayaHost,
		"upgrade-server.example"
	};
	/**
	 * Title string for each entry of domains, at the same index. These titles are shown in the
	 * selector and used as group names in the result list.
	 */
	final int[] domainTitleIds = new int[] {
		R.string.all_domain,
		R.string.mi_music,
		R.string.beiwa_music,
		R.string.kuke_music,
		R.string.kuwo_music,
		R.string.xiami_music,
		R.string.fenghuang_radio,
		R.string.kaola_radio,
		R.string.lizhi_radio,
		R.string.qingting_radio,
		R.string.himalaya_radio,
		R.string.upgrade_server,
	};
	/**
	 * Codes passed to ProviderRegistry.getProvider for the content-interface step. The value 99990
	 * instead selects checkUpgradeDomain. Entry 0 is never used, because tested indices start at
	 * 1.
	 */
	final int[] domainCodes = new int[] {
		0,
		1200,
		1207,
		1205,
		1210,
		1203,
		SourceUtils.fenghuangId,
		1206,
		1201,
		1204,
		SourceUtils.himalayaId,
		99990,		
	};
	/**
	 * One RecordList per tested host, in test order. Its rows hold maps keyed "title", "state" and
	 * step-specific data. The adapter renders it directly, so any change must be followed by
	 * notifyDataSetChanged2.
	 */
	private ArrayList<RecordList> results = new ArrayList<RecordList>();
	private ExpandableListView resultList = null; 
	private DomainDiagnosisThread diagnosisThread = null;
	/**
	 * Token for the current run: 0 when idle or released, otherwise the millisecond time the run
	 * started. Posted UI updates compare it with the worker's copy so that output from an older
	 * run is ignored.
	 */
	private long startTime = 0L;
	@Override
	public void onCreate() {
		// Clears the token, so no earlier run's pending posts are applied to the newly bound
		// views.
		startTime = 0L;
		//调整顶部的状态条大小
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight,0,0);
		//设置页面标题
		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.diagnosis_network_of_phone));
		//返回按钮，关闭当前页面
    	ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainAppPage.initViews().switchChildAnimated("23", true, R.anim.push_left_in, R.anim.push_right_out);
			}
		});
    	//旋转动画，异步执行检测任务时，动画提示，知道任务完成后正常显示结果
    	rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation_slow);
    	// A linear interpolator keeps the testing icon spinning at a constant speed instead of
    	// easing in and out.
    	rotateAnimation.setInterpolator(new LinearInterpolator());

    	//点击域名，弹出panel，让用户选择域名
    	ViewWrapper.findById(rootView, R.id.btn_select_domain).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControlPage.initViews().showPage();
				ControlPage.initViews().switchChild("23", true);	    		
				ListSelectorPanel.initViews().show(new ListSelectorPanel.ItemSelectListener() {
					@Override
					public void onItemSelected(int position, final HashMap<String, Object> map) {
						NetworkDiagnosisPage3.initViews().post(new Runnable() {
							@Override
							public void run() {
								ViewWrapper.findById(rootView, R.id.domain).setText2((String)map.get("title"));
								// The host string is stored as the view's tag, and the start
								// button reads it back from there. The title is only for display.
								ViewWrapper.findById(rootView, R.id.domain).setTag(map.get("domain"));
					    		// Results from the previous selection are discarded, so the list
					    		// never shows groups for a host that is no longer chosen.
					    		results.clear(); 
					    		ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
							}
						});
					}
				},buildDomainList());
			}
		});
    	//点击"开始诊断"按钮，启动检测流程
    	ViewWrapper.findById(rootView, R.id.btn_start).setOnClick(new View.OnClickListener() {
			// Kept per listener instance, so it survives between clicks on the start button.
			private long lastClickTime = 0L;
			@Override
			public void onClick(View v) {
				long curClickTime = System.currentTimeMillis();
				long diff = curClickTime - lastClickTime;
				// Every click, ignored or not, moves lastClickTime forward. For example, clicks at
				// 5000, 5600 and 6400 ms: the first runs, and the next two are ignored (gaps of
				// 600 and 800 ms). A steady series of quick taps therefore never starts a run.
				if (diff < 1000) {
					lastClickTime = curClickTime;
					return;
				}
				lastClickTime = curClickTime;
				//获取域名选项
				final String domain = (String)ViewWrapper.findById(rootView, R.id.domain).getTag();
				// The tag stays null until the user picks an entry in the selector, so a first tap
				// without a selection only shows a toast.
				if (domain == null || domain.isEmpty()) {
					MainPage.initViews().showToastRes(R.string.please_select_diagnosis_domain,true);
					return;
				}
	    		//清空结果列表
	    		results.clear(); 
	    		ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2(); 
	    		//禁止选择域名
				ViewWrapper.findById(rootView, R.id.btn_select_domain).setEnabled(false);
				//禁止重复触发
				ViewWrapper.findById(rootView, R.id.btn_start).setEnabled(false);
				//显示文字提示
				ViewWrapper.findById(rootView, R.id.btn_start).setText2(context.getString(R.string.being_diagnosed));
				//启动检测线程
				startTime = System.currentTimeMillis();
				// A new worker is created each time because a Thread can only be started once.
				// Nothing here cancels the previous thread, but the start button stays disabled
				// while it runs.
				diagnosisThread = new DomainDiagnosisThread(domain,startTime);
				diagnosisThread.startDiagnosis();
			}
		});
    	//结果列表设置Adapter
    	GroupedListAdapter adapter = new GroupedListAdapter(context, results, R.layout.search_result_list_view_item_group, R.layout.test_result_list_view_item_child, new GroupedListAdapter.GroupBinder() {
			@Override
			public void bindGroupView(int position, int groupIndex, View view,
					Object data) {
				final RecordList list = (RecordList) data;
				if (list != null) {
					ViewWrapper.findById(view, R.id.title).setText2(list.name);
				}
				
			}
			@Override
			public void bindChildView(int groupIndex, int childIndex,
					int groupPosition, int childPosition,
					View view, Object data) {
				HashMap<String,Object> map = (HashMap<String, Object>) data;
				if (map != null) {
					ViewWrapper.findById(view, R.id.title).setText2((String)map.get("title"));
					//显示状态图标
					String state = (String)map.get("state");
					// The row's "state" string picks the icon. "testing" also spins it, and the
					// other known states stop the spin. An unknown or missing state leaves the
					// recycled view's icon as it was.
					if ("testing".equals(state)) {
						ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_downloading);
						if (rotateAnimation != null) {
							// The same Animation object is shared by every testing row, so they
							// all spin in step.
							ViewWrapper.findById(view, R.id.image_state).startAnimation(rotateAnimation);
						}
					} else if ("ok".equals(state)) {
						ViewWrapper.findById(view, R.id.image_state).clearAnimation();
						ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_ok);
					} else if ("error".equals(state)) {
						ViewWrapper.findById(view, R.id.image_state).clearAnimation();
						ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_error);
					} else if ("warning".equals(state)) {
						ViewWrapper.findById(view, R.id.image_state).clearAnimation();
						ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_warning);
					}
				}
			}
		});
    	resultList = (ExpandableListView) ViewWrapper.findById(rootView, R.id.test_result_list_view).getView();
    	resultList.setAdapter(adapter);
    	//展开关闭时不显示指示器
    	resultList.setGroupIndicator(null);
    	//设置组点击事件，固定为展开，不能收缩
    	resultList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the group click, so the user cannot collapse groups.
				// Groups are only expanded by the worker through expandGroup.
				return true;
			}
		});
    	resultList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				HashMap<String,Object> map = (HashMap<String, Object>)parent.getExpandableListAdapter().getChild(groupPosition,childPosition);
				if (map == null) {
					return true;
				}
				//仅当执行完毕后才能点击，有结果后才能显示结果对话框
				boolean enabled = ViewWrapper.findById(rootView, R.id.btn_start).isEnabled();
				// The start button is disabled from the start of a run until the worker re-enables
				// it, so rows react only when no diagnosis is running.
				if (enabled) {
					String state = (String)map.get("state");
					if ("error".equals(state)) {
						//错误状态，提示发送诊断信息
			    		ControlPage.initViews().showPage();
			    		ControlPage.initViews().switchChild("9", true);
			    		CommonDialogMenu.initViews().configure(
		    				context.getString(R.string.prompt),						R.drawable.setting_about,
		    				context.getString(R.string.send_diagnosis_info_to_developer),
		    				context.getString(R.string.send),						new android.view.View.OnClickListener() {
		    					@Override
		    					public void onClick(View v) {
		    						ControlPage.initViews().hidePage();
		    						
		    						String domain = "http://upgrade-server.example/upgrade/networkInfo";
		    						// Only the current results are sent: each group's name and its
		    						// rows, including DNS IPs, command output and the
		    						// content-interface details.
		    						String json = buildUploadJson(context,buildResultList(results));
		    						//上传数据
		    						HttpHelper.post(domain, json, "application/json", new TextHttpResponseHandler() {
			    						@Override
		    							public void onFailure(int statusCode, Header[] headers, String rawJsonData,	Throwable throwable) {
			    							// Both outcomes hide the loading indicator; only
			    							// success also shows a confirmation toast.
			    							MainPage.initViews().hideLoading();
		    							}
		    							@Override
		    							public void onSuccess(int statusCode, Header[] header, String rawJsonResponse) {
		    								MainPage.initViews().hideLoading();
		    								MainPage.initViews().showToast(context.getString(R.string.send_diagnosis_info_completed),true);
		    							}
		    						});
		    					}
		    				},
		    				context.getString(R.string.cancel),						new android.view.View.OnClickListener() {
		    					@Override
		    					public void onClick(View v) {
		    						ControlPage.initViews().hidePage();
		    					}
		    				});
					}
				}
				return true;
			}
		});
	}
	@Override
	public void onRelease() {
		// Zeroing the token makes every post still queued from the worker return without touching
		// the released views.
		startTime = 0L;
		if (diagnosisThread != null) {
			// Cancelling only clears the running flag and wakes any wait. The worker stops at its
			// next running check, not at once.
			diagnosisThread.cancelDiagnosis();
		}
		if (resultList != null) {
			// Detaching the adapter lets the list drop its reference to results and the bound
			// views before they are cleared.
			resultList.setAdapter((GroupedListAdapter)null);
		}
		resultList = null;
		results.clear();
		rotateAnimation = null;
	}
	@Override
	public void onVisibilityChanged(boolean visible) {
		
	}
	@Override
	public void onHide() {
		
	}
 	@Override
	public boolean onKeyEvent(KeyEvent event) {
 		boolean handled = false;
		//返回键，关闭当前界面
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			MainAppPage.initViews().switchChildAnimated("23", true, R.anim.push_left_in, R.anim.push_right_out);
			handled = true;
		}
		return handled;
	}
	/**
	 * Builds the selector rows in the same order as domains, each with "title" and "domain" keys.
	 * These are the keys the select listener reads when an item is picked.
	 */
	private ArrayList<HashMap<String,Object>> buildDomainList() {
		ArrayList<HashMap<String,Object>> results = new ArrayList<HashMap<String,Object>>();
		for (int i = 0; i < domains.length; ++ i) {
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("title", context.getString(domainTitleIds[i]));
			map.put("domain", domains[i]);
			results.add(map);
		}
		return results;
	}
	/**
	 * Flattens the groups into maps keyed "diagnosisTitle" and "diagnosisData" for the upload
	 * JSON. Null groups are skipped, and a null or empty list gives an empty array.
	 */
	private ArrayList<HashMap<String,Object>> buildResultList(ArrayList<RecordList> results) {
		ArrayList<HashMap<String,Object>> array = new ArrayList<HashMap<String,Object>>();
		if (results != null && results.size() > 0) {
			for (RecordList group : results) {
				if (group == null) {
					continue;
				}
				HashMap<String,Object> groupCopy = new HashMap<String,Object>();
				groupCopy.put("diagnosisTitle", group.name);
				groupCopy.put("diagnosisData", group.rows);
				array.add(groupCopy);
			}
		}
		return array;
	}
	/**
	 * Builds the upload document: version "1", the diagnosis array, the app version and type, a
	 * mobile_device map and a sound_device map. It then serializes the whole tree with
	 * json-simple.
	 */
	private static String buildUploadJson(Context context, ArrayList<HashMap<String,Object>> results) {
		HashMap<String,Object> root = new HashMap<String,Object>();
		root.put("version", "1");
		root.put("diagnosis", results);
		
		PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // The version name gets a suffix chosen by the version_type string resource. An
        // unrecognized type leaves the plain version name.
        String version = info.versionName;
        
    	String type = context.getString(R.string.version_type);
    	if (type != null) {
        	if ("release".equals(type)) {
        		version += context.getString(R.string.release_version);
        	} else if ("test".equals(type)) {
        		version += context.getString(R.string.test_version);
        	} else if ("devel".equals(type)) {
        		version += context.getString(R.string.develop_version);
        	}
    	}
    	
        root.put("app_version", version);
        root.put("app_type", "android");
        
        HashMap<String,Object> fdevice = new HashMap<String,Object>();
        HashMap<String,Object> sdevice = new HashMap<String,Object>();
        // Both device maps are put into root before they are filled. Filling them afterwards still
        // shows up in the output, because root holds the same map objects.
        root.put("mobile_device", fdevice);
        root.put("sound_device", sdevice);
        fdevice.put("android_sdk", String.valueOf(android.os.Build.VERSION.SDK_INT));
        fdevice.put("android_version", String.valueOf(android.os.Build.VERSION.RELEASE));
        fdevice.put("mobile_model", String.valueOf(android.os.Build.MODEL));
        fdevice.put("build_id", android.os.Build.DISPLAY);
        fdevice.put("build_info", android.os.Build.FINGERPRINT);
        fdevice.put("manufacturer", android.os.Build.MANUFACTURER);

        try {  
            // SystemProperties is read through reflection, and any failure is swallowed, so a
            // missing key or an unreachable class only leaves "miui_version" out of the map.
            Class<?> spClz = Class.forName("android.os.SystemProperties");  
            Method method = spClz.getDeclaredMethod("get", String.class);  
            String miui_version = (String) method.invoke(spClz, "ro.miui.ui.version.name");
            fdevice.put("miui_version", miui_version);  
        } catch (Exception e) {  
        }  
        
        // Assumes the page's Context is a MiSoundActivity. The sound_device map stays empty when
        // there is no sound context or no connected device.
        SoundContext soundctx = ((MiSoundActivity)context).getSoundContext();
        if (soundctx != null && null != soundctx.soundDevice) {
        	sdevice.put("firmware_Version", soundctx.soundDevice.firmwareVersion);
        	sdevice.put("hardware_version", soundctx.soundDevice.model);
        	sdevice.put("serial_number", soundctx.soundDevice.serialNumber);
        	sdevice.put("features", String.valueOf(soundctx.soundDevice.features));
        	sdevice.put("apiLevel", String.valueOf(soundctx.soundDevice.featureApi));
        }

		return JSONValue.toJSONString(root);
	}
	private Animation rotateAnimation = null;
	//域名诊断线程
	private class DomainDiagnosisThread extends Thread {
		/**
		 * Checked between steps and in the host loops. cancelDiagnosis clears it to stop the run
		 * at the next check.
		 */
		private boolean running = false;
		/**
		 * Monitor used to make the worker wait for the trace route and the content-interface step.
		 * The callbacks and cancelDiagnosis call notify on it.
		 */
		private Object lock = new Object();
		private String domain = null;
		/**
		 * This run's token, captured at construction and compared with the page's startTime in
		 * every posted update.
		 */
		private long startTime = 0L;
		public DomainDiagnosisThread(String d,long time) {
			super();
			domain = d;
			startTime = time;
		}
		/**
		 * Sets running before start(), so the loop condition in run() is already true when the
		 * thread begins.
		 */
		public void startDiagnosis() {
			running = true;
			start();
		}
		public void cancelDiagnosis() {
			running = false;
			synchronized(lock) {
				lock.notify();
			}
		}
		@Override
		public void run() {
			//检查控制点信息是否完整
			if (domains.length == domainTitleIds.length && domainTitleIds.length == domainCodes.length) {
				// A single host is looked up in domains starting at index 1, and its group always
				// goes at index 0 because results was cleared before the run.
				if (!domains[0].equals(domain)) {
					int begin = -1;
					for (int i = 1; i < domains.length && running; ++ i) {
						if (domains[i].equals(domain)) {
							begin = i;
							break;
						}
					}
					if (begin >= 1 && begin < domains.length) {
						testDomain(0,domains[begin],context.getString(domainTitleIds[begin]),domainCodes[begin]);
					}
				} else {
					for (int i = 1; i < domains.length && running; ++ i) {
						// With "all", host i goes into group i-1: index 1 fills group 0, index 2
						// fills group 1, and so on up to index 11 filling group 10.
						testDomain(i-1,domains[i],context.getString(domainTitleIds[i]),domainCodes[i]);
					}				
				}
			}
			//检测结束，恢复菜单状态
			running = false;
			initViews().post(new Runnable() {
				@Override
				public void run() {
					ViewWrapper.findById(rootView, R.id.btn_select_domain).setEnabled(true);
					ViewWrapper.findById(rootView, R.id.btn_start).setEnabled(true);
					ViewWrapper.findById(rootView, R.id.btn_start).setText2(context.getString(R.string.start_diagnosis));
				}
			});
		}		
		//域名检测，向结果列表中添加内容
		private void testDomain(final int index,final String domain,final String title,final int code) {
			initViews().post(new Runnable() {
				@Override
				public void run() {
					if (startTime != NetworkDiagnosisPage3.this.startTime) {
						return;
					}
					RecordList list = new RecordList();
					list.name = title;
					results.add(list);
					ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
					if (resultList != null) {
						// Groups are expanded in code because group clicks are consumed.
						resultList.expandGroup(index);
					}
				}
			});
			//先做DNS解析
			NetworkTester.resolveDns(domain, new NetworkTester.DnsListener() {
				@Override
				public void onStart() {
					initViews().post(new Runnable() {
						@Override
						public void run() {
							if (startTime != NetworkDiagnosisPage3.this.startTime) {
								return;
							}
							RecordList list = results.get(index);
							if (list != null) {
								HashMap<String,Object> item = new HashMap<String,Object>();
								item.put("title", context.getString(R.string.dns_resolve));
								item.put("command", "DnsResolve");
								item.put("state", "testing");
								list.rows.add(item);
								ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
								if (resultList != null) {
									resultList.setSelectedChild(index, list.rows.size()-1, true);
								}
							}
						}
					});
				}
				@Override
				public void onResult(final ArrayList<String> result) {
					initViews().post(new Runnable() {
						@Override
						public void run() {
							if (startTime != NetworkDiagnosisPage3.this.startTime) {
								return;
							}
							RecordList list = results.get(index);
							if (list != null) {
								// Row 0 is the DNS row added in onStart. Results arriving in
								// several calls are added to one "ipList".
								HashMap<String,Object> item = list.rows.get(0);
								if (item != null) {
									@SuppressWarnings("unchecked")
									ArrayList<String> ipList = (ArrayList<String>)item.get("ipList");
									if (ipList == null) {
										ipList = new ArrayList<String>();
										item.put("ipList",ipList);
									}
									if (result != null && ipList != null) {
										ipList.addAll(result);
									}
								}
							}
						}
					});
				}
				@Override
				public void onFinish() {
					initViews().post(new Runnable() {
						@Override
						public void run() {
							if (startTime != NetworkDiagnosisPage3.this.startTime) {
								return;
							}
							RecordList list = results.get(index);
							if (list != null) {
								HashMap<String,Object> item = list.rows.get(0);
								if (item != null) {
									@SuppressWarnings("unchecked")
									ArrayList<String> ipList = (ArrayList<String>)item.get("ipList");
									// DNS passes when at least one address came back; an empty or
									// missing list marks the row as an error.
									if (ipList != null && ipList.size() > 0) {
										item.put("state", "ok");
									} else {
										item.put("state", "error");
									}
								}
								ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
							}
						}
					});
				}
			});
			// Stops before the connectivity step if the run was cancelled during DNS resolution.
			if (!running) {
				return;
			}
			//然后做ping
			NetworkTester.testConnectivity(domain, new NetworkTester.ConnectivityCallback() {
				@Override
				public void onStart(final String cmdline) {
					initViews().post(new Runnable() {
						@Override
						public void run() {
							if (startTime != NetworkDiagnosisPage3.this.startTime) {
								return;
							}
							RecordList list = results.get(index);
							if (list != null) {
								HashMap<String,Object> item = new HashMap<String,Object>();
								item.put("title", context.getString(R.string.network_connectivity));
								// The row records the command line given by NetworkTester, so the
								// upload shows exactly what was run.
								item.put("command", cmdline);
								item.put("state", "testing");
								list.rows.add(item);
								ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
								if (resultList != null) {
									resultList.setSelectedChild(index, list.rows.size()-1, true);
								}
							}
						}
					});
				}
				@Override
				public void onOutput(final String text) {
					initViews().post(new Runnable() {
						@Override
						public void run() {
							if (startTime != NetworkDiagnosisPage3.this.startTime) {
								return;
							}
							RecordList list = results.get(index);
							if (list != null) {
								HashMap<String,Object> item = list.rows.get(1);
								if (item != null) {
									String resultText = (String)item.get("resultText");
									if (resultText == null) {
										resultText = "";
										item.put("resultText", resultText);
									}
									// Output arrives one line at a time and is joined with
									// newlines. evaluateLatency parses the full text later.
									item.put("resultText", resultText + text + "\n");
								}
							}
						}
					});
				}
				@Override
				public void onFinish() {
					initViews().post(new Runnable() {
						@Override
						public void run() {
							if (startTime != NetworkDiagnosisPage3.this.startTime) {
								return;
							}
							RecordList list = results.get(index);
							if (list != null) {
								HashMap<String,Object> item = list.rows.get(1);
								if (item != null) {
									// The connectivity row's state comes from the latency summary
									// in its collected output.
									item.put("state", evaluateLatency((String)item.get("resultText")));
								}
								ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
							}
						}
					});
				}
			});
			if (!running) {
				return;
			}
			//最后进行TraceRoute诊断
			new Thread(new Runnable() {
				@Override
				public void run() {
					new TracerouteWithPing(context).trace(domain, 44, new TracerouteWithPing.TraceListener() {
						@Override
						public void onStart() {
							initViews().post(new Runnable() {
								@Override
								public void run() {
									if (startTime != NetworkDiagnosisPage3.this.startTime) {
										return;
									}
									RecordList list = results.get(index);
									if (list != null) {
										HashMap<String,Object> item = new HashMap<String,Object>();
										item.put("title", context.getString(R.string.trace_route));
										item.put("command", "TraceRoute");
										item.put("state", "testing");
										list.rows.add(item);
										ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
										if (resultList != null) {
											resultList.setSelectedChild(index, list.rows.size()-1, true);
										}
									}
								}
							});
						}
						@Override
						public void onOutput(final String line) {
							initViews().post(new Runnable() {
								@Override
								public void run() {
									if (startTime != NetworkDiagnosisPage3.this.startTime) {
										return;
									}
									RecordList list = results.get(index);
									if (list != null) {
										// Row 2 is the trace-route row added in onStart, and its
										// output lines are gathered like the connectivity output.
										HashMap<String,Object> item = list.rows.get(2);
										if (item != null) {
											String resultText = (String)item.get("resultText");
											if (resultText == null) {
												resultText = "";
												item.put("resultText", resultText);
											}
											item.put("resultText", resultText + line + "\n");
										}
									}
								}
							});
						}
						@Override
						public void onFinish(final boolean connected) {
							initViews().post(new Runnable() {
								@Override
								public void run() {
									if (startTime != NetworkDiagnosisPage3.this.startTime) {
										return;
									}
									RecordList list = results.get(index);
									if (list != null) {
										HashMap<String,Object> item = list.rows.get(2);
										if (item != null) {
											if (connected) {
												// A route that connected is graded by latency like
												// the connectivity row. A route that did not connect
												// is an error whatever its output shows.
												item.put("state", evaluateLatency((String)item.get("resultText")));
											} else {
												item.put("state", "error");
											}
										}
										ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
									}
								}
							});
							// Wakes the worker waiting after the trace-route thread starts, so the
							// content-interface step can begin.
							synchronized(lock) {
								lock.notify();
							}
						}
					});
				}
			}).start();
			if (!running) {
				return;
			}
			//等待TraceRoute完成
			synchronized(lock) {
				try {
					// Waits at most 60 seconds, then moves on. cancelDiagnosis also ends the wait
					// through the same notify.
					lock.wait(1000 * 60);
				} catch (Exception e) {
				}
			}
			if (!running) {
				return;
			}
			//继续进行内容接口诊断
			initViews().post(new Runnable() {
				@Override
				public void run() {
					if (startTime == NetworkDiagnosisPage3.this.startTime) {
						RecordList list = results.get(index);
						if (list != null) {
							HashMap<String,Object> item = new HashMap<String,Object>();
							item.put("title", context.getString(R.string.content_interface_test));
							item.put("state", "testing");
							list.rows.add(item);
							ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
							if (resultList != null) {
								resultList.setSelectedChild(index, list.rows.size()-1, true);
							}
						}
					}
			
					/*************************************************************
					 * 执行CP接口兼容性测试,有可能是同步或者是异步，需要同步等待结果
					 *************************************************************/
					if (code == 99990) {
						checkUpgradeDomain(new DomainCheckCallback() {
							@Override
							public void onSuccess2() {
								if (startTime == NetworkDiagnosisPage3.this.startTime) {
									RecordList list = results.get(index);
									if (list != null) {
										// Row 3 is the content-interface row added just above in
										// this post.
										HashMap<String,Object> item = list.rows.get(3);
										if (item != null) {
											item.put("state", "ok");
										}
										ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
									}
								}
								// The waiting worker is woken from a new thread once the row is
								// updated.
								new Thread(new Runnable() {
									@Override
									public void run() {
										synchronized(lock) {
											lock.notify();
										}
									}
								}).start();
							}
							@Override
							public void onFailure2(final String method,final int code, final String msg) {
								if (startTime == NetworkDiagnosisPage3.this.startTime) {
									RecordList list = results.get(index);
									if (list != null) {
										HashMap<String,Object> item = list.rows.get(3);
										if (item != null) {
											item.put("code", code);
											item.put("msg", msg);
											item.put("method", method);
											item.put("state", "error");
										}
										ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
									}
								}
								new Thread(new Runnable() {
									@Override
									public void run() {
										synchronized(lock) {
											lock.notify();
										}
									}
								}).start();
							}					
						});
					} else {
						new Thread(new Runnable() {
							@Override
							public void run() {	
								// The provider call runs on a separate thread so the UI thread is
								// not blocked while getResults works.
								ProviderBase provider = ProviderRegistry.getProvider(context, code);
								if (provider != null) {
									final ArrayList<HashMap<String,Object>> mapList = provider.getResults();
									//计算通过测试的项目数量
									if (mapList != null && mapList.size() > 0) {
										//总项目数
										final int total = mapList.size();
										int pass = 0;
										for (HashMap<String,Object> map : mapList) {
											if (map != null) {
												// An item passes only if its "result" value is
												// Boolean true. A missing or false value counts as a
												// failure, and its method, code and msg are logged.
												Boolean result = (Boolean)map.get("result");
												if (result != null && result) {
													++ pass;
												} else {
													Log.i(LOG_TAG,"diagnosisDomain========CP接口测试: failed Item: Method=" + map.get("method"));
													Log.i(LOG_TAG,"diagnosisDomain========CP接口测试: failed Item: code=" + map.get("code"));
													Log.i(LOG_TAG,"diagnosisDomain========CP接口测试: failed Item: msg=" + map.get("msg"));
												}
											}
										}
										final int theTotal = total;
										final int thePass = pass;
										Log.i(LOG_TAG,"diagnosisDomain========CP接口测试: Total=" + total + ",Pass=" + pass);
										initViews().post(new Runnable() {
											@Override
											public void run() {
												if (startTime != NetworkDiagnosisPage3.this.startTime) {
													return;
												}
												RecordList list = results.get(index);
												if (list != null) {
													HashMap<String,Object> item = list.rows.get(3);
													if (item != null) {
														// All pass gives ok, some pass gives warning, none
														// pass gives error. For example, with 5 items, 5
														// passing gives ok, 3 gives warning and 0 gives
														// error. The full item list is attached for the
														// upload.
														if (theTotal == thePass) {
															item.put("state", "ok");
														} else if (thePass > 0 && thePass < theTotal) {
															item.put("state", "warning");
														} else {
															item.put("state", "error");
														}
														item.put("CpInterfaceResult", mapList);
													}
													ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
												}
											}
										});
									} else {
										initViews().post(new Runnable() {
											@Override
											public void run() {
												if (startTime != NetworkDiagnosisPage3.this.startTime) {
													return;
												}
												RecordList list = results.get(index);
												if (list != null) {
													HashMap<String,Object> item = list.rows.get(3);
													if (item != null) {
														// An empty or null result list is reported as an
														// error with code -1, so the row still leaves the
														// testing state.
														item.put("code", -1);
														item.put("msg", "");
														item.put("method", "testCpInterfaceSync()");
														item.put("state", "error");
													}
													ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
												}
											}
										});
									}
								}
								// Notifies even when no provider exists for the code, so the
								// worker's wait ends early instead of timing out.
								synchronized(lock) {
									lock.notify();
								}
							}
						}).start();
					}
				}
			});
			//等待CP接口测试完成
			if (!running) {
				return;
			}
			synchronized(lock) {
				try {
					// Like the trace-route wait, this gives up after 60 seconds so one host cannot
					// stall the rest of an "all" run.
					lock.wait(1000 * 60);
				} catch (Exception e) {
				}
			}
		}
		/**
		 * Grades command output by its first match of four slash-separated numbers, each with
		 * exactly three decimals, and reads the second one as the delay in milliseconds.
		 */
		private String evaluateLatency(String traceRouteResult) {
			String state = "error";
			if (traceRouteResult != null) {
				// This matches the round-trip summary in standard ping output, where the second
				// value is the average. Text with no such group keeps the default "error".
				String pattern="\\d+\\.\\d{3}/\\d+\\.\\d{3}/\\d+\\.\\d{3}/\\d+\\.\\d{3}";
				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(traceRouteResult);
				if (m.find()) {
					String result = m.group();
					if (result != null) {
						String[] list = result.split("/");
						if (list != null && list.length == 4) {
							if (list[1] != null && !list[1].isEmpty()) {
								//得到延迟字符串，如果延迟不超过200ms，则通过
								try {
									float delay = Float.parseFloat(list[1]);
									// For example, "12.345/45.678/90.123/5.000" gives 45.678,
									// which is at most 200, so "ok"; a second value of 250.000
									// gives "warning"; a number that fails to parse stays "error".
									if (Float.compare(delay, 200.0f) <= 0) {
										state = "ok";
									} else {
										state = "warning";
									}				
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				} 
			}			
			return state;
		}
		/**
		 * Fetches the upgrade endpoint for this app's version type and reports through the
		 * callback. The callback runs on whatever thread the async HTTP client delivers responses
		 * on.
		 */
		private void checkUpgradeDomain(final DomainCheckCallback callback) {
			final String pt = AppVersionPrefs.getAppVersionType(context);
			long time = System.currentTimeMillis();
			// The current millisecond time is added as a query parameter, so each request URL is
			// different.
			String domain = String.format("http://upgrade-server.example/upgrade/wifiapp?pt=%s&time=%d", pt, time);
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(domain, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String rawJsonData, Throwable throwable) {
					if (callback != null) {
						callback.onFailure2("diagnosisUpgradeDomainAsync",statusCode, rawJsonData);
					}
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String rawJsonResponse) {
					boolean flag = false;
					// Success needs HTTP 200, a JSON object body and a "type" field equal to the
					// requested version type. Any other response goes to onFailure2 with code -1.
					if (statusCode == 200 && rawJsonResponse != null) {
						HashMap<String, Object> json = (HashMap<String, Object>) JSONValue.parse(rawJsonResponse);
						if (json != null) {
							String type = (String)json.get("type");
							if (type != null && type.equals(pt)) {
								flag = true;
								if (callback != null) {
									callback.onSuccess2();
								}
							}
						}
					}
					if (!flag) {
						if (callback != null) {
							callback.onFailure2("diagnosisUpgradeDomainAsync", -1, "Data error");							
						}
					}
				}
			});
		}		
	}
	/**
	 * Result callback for checkUpgradeDomain. onFailure2 passes the method label, a status or
	 * error code, and a message, which are stored in the content-interface row.
	 */
	private interface DomainCheckCallback {
		void onSuccess2();
		void onFailure2(String method,int code, String msg);
	}
}
