/*
 * Runs network diagnosis tests against the currently selected sound device and shows each test's
 * progress and verdict in an expandable list. The select button fetches the device's test modules
 * over HTTP into moduleList and hands them to a selector panel; the chosen entry is stored as the
 * tag of the item view. The start button launches a DiagnosisTask thread, which runs one
 * synchronous HTTP request per test and posts row updates back to the page. startTime is shared
 * between the page and the task as a run token: posted updates apply only while it still equals
 * the task's requestId, so a restart or onRelease discards late results.
 */
package com.mi.umi.controlpoint.about;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ExpandableListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.MiSoundActivity;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.data.RecordList;
import com.mi.umi.controlpoint.data.SoundContext;
import com.mi.umi.controlpoint.layers.ControlPage;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.dialog.CommonDialogMenu;
import com.mi.umi.controlpoint.dialog.ListSelectorPanel;
import com.mi.umi.controlpoint.utils.CrashReporter;
import com.mi.umi.controlpoint.utils.GroupedListAdapter;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.simple.JSONValue;

public class NetworkDiagnosisPage2
		extends ViewStackUi
{
	// common
	private static final String TAG = NetworkDiagnosisPage2.class.getSimpleName();


	// //////////////////////////////////////////////////////////////////////
	// //////////////////// constructors and instance ///////////////////////
	// //////////////////////////////////////////////////////////////////////
	protected static NetworkDiagnosisPage2 instance = null;


	protected NetworkDiagnosisPage2(Context context, boolean lazyInit)
	{
		super(context, lazyInit);
	}

	/**
	 * Replaces any earlier singleton; this must run before initViews(), which otherwise throws.
	 */
	public static void initInstance(Context context, boolean lazyInit)
	{
		instance = new NetworkDiagnosisPage2(context, lazyInit);
	}

	public static NetworkDiagnosisPage2 initViews()
	{
		if (instance == null)
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		return instance;
	}

	@Override
	public ViewGroup createRootView()
	{
		// Inflates the page layout without a parent; createContainerView returns null, so the page
		// has no child container.
		return (ViewGroup)View.inflate(context, R.layout.mi_sound_main_app_setting_network_diagnosis_4_device, null);
	}

	@Override
	public ViewGroup createContainerView()
	{
		return null;
	}


	// //////////////////////////////////////////////////////////////////////
	// ////////////// override, self implements or interface //////////////////
	// //////////////////////////////////////////////////////////////////////

	private Animation rotationAnim = null;
	/**
	 * Selector entries, each a map with title, name and desc; index 0 is the synthetic "all items"
	 * entry added in release()'s callback.
	 */
	private ArrayList<HashMap<String, Object>> moduleList = new ArrayList<HashMap<String, Object>>();
	/**
	 * One RecordList per test started, each holding a single row map with title, state ("testing",
	 * "ok" or "error") and the parsed result; this list backs the adapter and the report.
	 */
	private ArrayList<RecordList> resultList = new ArrayList<RecordList>();
	private ExpandableListView resultListView = null;

	/**
	 * Run token: set to the start time of the current run and reset to 0 on release, so posted
	 * updates from any other run fail their requestId check.
	 */
	private long startTime = 0;
	private DiagnosisTask diagnosisTask = null;

	@Override
	public void onCreate()
	{
		startTime = 0;
		ViewWrapper.of(rootView).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

		ViewWrapper.findById(rootView, R.id.title).setText2(context.getString(R.string.diagnosis_network_of_device));

		ViewWrapper.findById(rootView, R.id.btn_back).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Back goes to MainAppPage child "23" with a slide animation; the BACK key does
				// the same in onKeyEvent.
				MainAppPage.initViews().switchChildAnimated("23", true, R.anim.push_left_in, R.anim.push_right_out);
			}
		});

		// A single animation instance is shared by every row that is in the testing state.
		rotationAnim = AnimationUtils.loadAnimation(context, R.anim.rotation_slow);
		rotationAnim.setInterpolator(new LinearInterpolator());

		ViewWrapper.findById(rootView, R.id.btn_select_item).setOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// release() shows the loading indicator and refills moduleList asynchronously; the
				// list it passes to the panel is always empty, and the panel receives the real
				// entries later through updateItems.
				moduleList.clear();
				ControlPage.initViews().showPage();
				ControlPage.initViews().switchChild("23", true);
				ListSelectorPanel.initViews().show(new ListSelectorPanel.ItemSelectListener(){
					@Override
					public void onItemSelected(int which, final HashMap<String, Object> item)
					{
						// The chosen map is kept as the item view's tag, which is where the start
						// button reads it back from.
						initViews().post(new Runnable(){
							@Override
							public void run()
							{
								ViewWrapper.findById(rootView, R.id.item).setText2((String)item.get("title"));
								ViewWrapper.findById(rootView, R.id.item).setTag(item);
								// Old results belong to the previous item, so they are cleared as
								// soon as the selection changes.
								resultList.clear();
								ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
							}
						});
					}
				}, release());
			}
		});

		ViewWrapper.findById(rootView, R.id.btn_start).setOnClick(new View.OnClickListener(){
			private long lastClickTime = 0;

			@Override
			public void onClick(View v)
			{
				// ignore taps that follow the previous one within a second
				long now = System.currentTimeMillis();
				// Each tap moves lastClickTime, even an ignored one: with taps at 0, 600 and 1500
				// ms, the second is ignored (600 < 1000) and so is the third (1500 − 600 = 900 <
				// 1000).
				if (now - lastClickTime < 1000)
				{
					lastClickTime = now;
					return;
				}
				lastClickTime = now;

				SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
				// Without a device ip and udn no URL can be built, so the tap does nothing.
				if (soundContext == null || soundContext.soundDevice == null || soundContext.soundDevice.udn == null || soundContext.soundDevice.ip == null)
					return;

				// The test name is appended per test by DiagnosisTask, so "all_item" expands into
				// one URL for each module.
				final String url = "http://" + soundContext.soundDevice.ip + ":9999/" + soundContext.soundDevice.udn + "/Upnp/resource/diagnosis?cmd=test&name=";
				HashMap<String, Object> item = (HashMap<String, Object>)ViewWrapper.findById(rootView, R.id.item).getTag();
				if (item != null)
				{
					final String title = (String)item.get("title");
					final String name = (String)item.get("name");
					if (title != null && !title.isEmpty() && name != null && !name.isEmpty())
					{
						resultList.clear();
						ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
						// Both buttons stay disabled until DiagnosisTask posts its re-enable, and
						// the child-click handler also uses btn_start's enabled state to tell that
						// no run is active.
						ViewWrapper.findById(rootView, R.id.btn_select_item).setEnabled(false);
						ViewWrapper.findById(rootView, R.id.btn_start).setEnabled(false);
						ViewWrapper.findById(rootView, R.id.btn_start).setText2(context.getString(R.string.being_diagnosed));
						// The same value becomes the task's requestId, making this run the only
						// one whose posted updates are applied.
						startTime = System.currentTimeMillis();
						diagnosisTask = new DiagnosisTask(url, title, name, startTime);
						diagnosisTask.startTask();
						return;
					}
				}
				// Reached when nothing has been selected yet or the selection lacks a title or
				// name.
				MainPage.initViews().showToastRes(R.string.please_select_diagnosis_item, true);
			}
		});

		GroupedListAdapter exAdapter = new GroupedListAdapter(context, resultList, R.layout.search_result_list_view_item_group, R.layout.test_result_list_view_item_child, new GroupedListAdapter.GroupBinder(){
			@Override
			public void bindGroupView(int groupPosition, int id, View view, Object data)
			{
				RecordList item = (RecordList)data;
				if (item != null)
					ViewWrapper.findById(view, R.id.title).setText2(item.name);
			}

			@Override
			@SuppressWarnings("unchecked")
			public void bindChildView(int groupPosition, int childPosition, int flatPosition, int id, View view, Object data)
			{
				HashMap<String, Object> item = (HashMap<String, Object>)data;
				if (item != null)
				{
					ViewWrapper.findById(view, R.id.title).setText2((String)item.get("title"));

					String state = (String)item.get("state");
					// A testing row shows a spinning download icon until a later bind switches it
					// to another state.
					if ("testing".equals(state))
					{
						ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_downloading);
						if (rotationAnim != null)
							ViewWrapper.findById(view, R.id.image_state).startAnimation(rotationAnim);
						return;
					}
					else if ("ok".equals(state))
					{
						// Clears the spinning animation that a testing bind may have left on the
						// image.
						ViewWrapper.findById(view, R.id.image_state).clearAnimation();
						HashMap<String, Object> result = (HashMap<String, Object>)item.get("result");
						if (result != null)
						{
							// The score maps to an icon: "info" shows ok, "error" shows error,
							// "warning" shows warning, and anything else, including a missing
							// score, shows error.
							String score = (String)result.get("score");

							// info error warning
							if ("info".equals(score))
							{
								ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_ok);
							}
							else if ("error".equals(score))
							{
								ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_error);
							}
							else if ("warning".equals(score))
							{
								ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_warning);
							}
							else
							{
								ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_error);
							}
						}
						else
						{
							// An "ok" row without a parsed result, for example after a non-200
							// response or a body that did not parse as JSON, is shown as an error.
							ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_error);
						}
						return;
					}
					else
					{
						// Covers the "error" state set by the request's failure callback and any
						// unknown state.
						ViewWrapper.findById(view, R.id.image_state).clearAnimation();
						ViewWrapper.findById(view, R.id.image_state).setImageResource2(R.drawable.icon_error);
					}
				}
			}
		});

		resultListView = (ExpandableListView)ViewWrapper.findById(rootView, R.id.test_result_list_view).getView();
		resultListView.setAdapter(exAdapter);

		// Groups have no expand arrow, and consuming group clicks keeps every group expanded once
		// runItem has expanded it.
		resultListView.setGroupIndicator(null);
		resultListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				return true;
			}
		});
		resultListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				HashMap<String, Object> item = (HashMap<String, Object>)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

				// Only finished rows react, and only while no run is active, because btn_start is
				// disabled for the whole run.
				if (item != null && ViewWrapper.findById(rootView, R.id.btn_start).isEnabled() && "ok".equals((String)item.get("state")))
				{
					HashMap<String, Object> result = (HashMap<String, Object>)item.get("result");
					if (result != null)
					{
						String score = (String)result.get("score");
						// Only a non-info verdict offers to send the diagnosis report; info rows
						// do nothing.
						if (!"info".equals(score))
						{
							ControlPage.initViews().showPage();
							ControlPage.initViews().switchChild("9", true);

							CommonDialogMenu.initViews().configure(context.getString(R.string.prompt), R.drawable.setting_about, context.getString(R.string.send_diagnosis_info_to_developer), context.getString(R.string.send), new View.OnClickListener(){
								@Override
								public void onClick(View v)
								{
									ControlPage.initViews().hidePage();
									// The report covers every test in resultList, not only the row
									// that was tapped.
									CrashReporter.sendDiagnosisReport(context, context.getString(R.string.diagnosis_network_of_device), buildReportData(resultList), new CrashReporter.SendCallback(){
										@Override
										public void onResult(boolean result)
										{
											MainPage.initViews().showToastRes(result ? R.string.send_diagnosis_info_completed : R.string.feed_back_failed, true);
										}
									});
								}
							}, context.getString(R.string.cancel), new View.OnClickListener(){
								@Override
								public void onClick(View v)
								{
									ControlPage.initViews().hidePage();
								}
							});
						}
					}
				}
				return true;
			}
		});
	}

	@Override
	public void onRelease()
	{
		// Resetting the run token makes any update that the task posts after this point a no-op.
		startTime = 0;
		// stopTask only stops the all-items loop before its next test; a request already in flight
		// still runs to its timeout.
		if (diagnosisTask != null)
			diagnosisTask.stopTask();
		MainPage.initViews().hideLoading();
		if (resultListView != null)
			resultListView.setAdapter((GroupedListAdapter)null);
		resultListView = null;
		resultList.clear();
		moduleList.clear();
		rotationAnim = null;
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
		// BACK behaves like the back button and is consumed; every other key is reported as
		// unhandled.
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BACK:
				MainAppPage.initViews().switchChildAnimated("23", true, R.anim.push_left_in, R.anim.push_right_out);
				break;
			default:
				result = false;
				break;
		}
		return result;
	}


	// //////////////////////////////////////////////////////////////////////
	// ///////////////////////// add your codes ///////////////////////////////
	// //////////////////////////////////////////////////////////////////////
	private ArrayList<HashMap<String, Object>> release()
	{
		// This list is returned empty on every path; the fetched entries reach the panel only
		// through updateItems in the callback.
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		// The loading indicator is hidden on every exit: the early return, the failure callback
		// and the end of the success callback.
		MainPage.initViews().showLoading();

		SoundContext soundContext = ((MiSoundActivity)context).getSoundContext();
		if (soundContext == null || soundContext.soundDevice == null || soundContext.soundDevice.udn == null || soundContext.soundDevice.ip == null)
		{
			MainPage.initViews().hideLoading();
			return result;
		}

		String url = "http://" + soundContext.soundDevice.ip + ":9999/" + soundContext.soundDevice.udn + "/Upnp/resource/diagnosis?cmd=list";
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new TextHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				MainPage.initViews().hideLoading();
			}

			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(int statusCode, Header[] headers, String responseString)
			{
				// moduleList stays empty when the body is missing, does not parse, or has no
				// modules, and updateItems is then not called.
				moduleList.clear();
				if (responseString != null)
				{
					HashMap<String, Object> jsonMap = (HashMap<String, Object>)JSONValue.parse(responseString);
					if (jsonMap != null)
					{
						ArrayList<HashMap<String, Object>> modules = (ArrayList<HashMap<String, Object>>)jsonMap.get("modules");
						if (modules != null && modules.size() > 0)
						{
							// The first entry is the synthetic "all items" choice, so with 3
							// server modules the selector shows 4 entries.
							HashMap<String, Object> itemMap = new HashMap<String, Object>();
							itemMap.put("title", context.getString(R.string.all_item));
							itemMap.put("name", "all_item");
							itemMap.put("desc", "all_item");
							moduleList.add(itemMap);

							for (HashMap<String, Object> module : modules)
							{
								itemMap = new HashMap<String, Object>();
								itemMap.put("title", (String)module.get("title"));
								itemMap.put("name", (String)module.get("name"));
								itemMap.put("desc", (String)module.get("desc"));
								moduleList.add(itemMap);
							}
							ListSelectorPanel.initViews().updateItems(moduleList);
						}
					}
				}
				MainPage.initViews().hideLoading();
			}

		});
		// Returns before the HTTP callback has run.
		return result;
	}

	/**
	 * Worker thread that runs the selected test or, for "all_item", every module in turn, and
	 * finally re-enables the buttons on the page.
	 */
	private class DiagnosisTask
			extends Thread
	{
		/**
		 * Volatile because stopTask writes it from the page while the loop reads it on this
		 * thread.
		 */
		private volatile boolean running = false;
		private ArrayList<HashMap<String, Object>> modules = null;
		private String title = null;
		private String name = null;
		private String url = null;

		/**
		 * Equal to the startTime of the run that created the task; posted updates are checked
		 * against startTime.
		 */
		private long requestId = 0;

		public DiagnosisTask(String url, String title, String name, long requestId)
		{
			this.url = url;
			this.title = title;
			this.name = name;
			// Copies moduleList so that a later clear or refill of the page's list does not change
			// the tests of this run.
			this.modules = new ArrayList<HashMap<String, Object>>(moduleList);

			this.requestId = requestId;
		}

		public void startTask()
		{
			running = true;
			// Sets running before start() so that the loop condition already holds when run
			// begins.
			start();
		}

		public void stopTask()
		{
			running = false;
		}

		@Override
		public void run()
		{
			if (url != null && !url.isEmpty() && name != null && !name.isEmpty() && title != null)
			{
				// index 0 is the "all items" entry itself
				if ("all_item".equals(name) && modules != null && modules.size() > 0)
				{
					// Starting at 1 skips the synthetic entry: with 4 entries, tests run for
					// indices 1 to 3, and entries without a name are skipped.
					for (int index = 1; running && index < modules.size(); index++)
					{
						HashMap<String, Object> item = modules.get(index);
						if (item != null)
						{
							String itemName = (String)item.get("name");
							String itemTitle = (String)item.get("title");

							if (itemName != null && !itemName.isEmpty())
								runItem(itemTitle, itemName, url + itemName);
						}
					}
				}
				else
				{
					// A single module is tested under its own title and name.
					runItem(title, name, url + name);
				}
			}

			running = false;
			// The buttons are re-enabled even when the URL, name or title check failed or the loop
			// was stopped, so the page never stays locked.
			initViews().post(new Runnable(){
				@Override
				public void run()
				{
					ViewWrapper.findById(rootView, R.id.btn_select_item).setEnabled(true);
					ViewWrapper.findById(rootView, R.id.btn_start).setEnabled(true);
					ViewWrapper.findById(rootView, R.id.btn_start).setText2(context.getString(R.string.start_diagnosis));
				}
			});
		}

		/**
		 * Adds a testing row for the test, then blocks this thread on the request; each callback
		 * updates the last group, which is the row that was posted just before.
		 */
		private void runItem(final String title, final String name, String url)
		{
			if (name == null || url == null)
				return;

			// The row is added through a post on the page, so resultList is only changed there and
			// not on the worker thread.
			initViews().post(new Runnable(){
				@Override
				public void run()
				{
					// skip updates from a run that has been restarted or released
					if (requestId == startTime)
					{
						RecordList item = new RecordList();
						item.name = title;

						HashMap<String, Object> result = new HashMap<String, Object>();
						result.put("title", title);
						result.put("result", null);
						result.put("state", "testing");
						item.rows.add(result);

						resultList.add(item);
						ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
						if (resultListView != null)
						{
							// Expands the new group at once, because group clicks are consumed and
							// the user cannot expand it.
							resultListView.expandGroup(resultList.size() - 1);
						}
					}
				}
			});

			// A synchronous client keeps tests sequential on this thread, and each request may
			// block it for up to 60 s (60 × 1000 ms).
			SyncHttpClient client = new SyncHttpClient();
			client.setTimeout(60 * 1000);
			client.get(url, new TextHttpResponseHandler(){

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
				{
					initViews().post(new Runnable(){
						@Override
						public void run()
						{
							if (requestId == startTime)
							{
								// Updates the last group, assuming it is this test's row; the
								// requestId check keeps rows of a newer run from being changed.
								RecordList item = resultList.get(resultList.size() - 1);
								if (item != null)
								{
									HashMap<String, Object> result = item.rows.get(0);
									if (result != null)
										result.put("state", "error");

									ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
								}
							}
						}
					});
				}

				@Override
				@SuppressWarnings("unchecked")
				public void onSuccess(final int statusCode, final Header[] headers, final String responseString)
				{
					initViews().post(new Runnable(){
						@Override
						public void run()
						{
							if (requestId == startTime)
							{
								RecordList item = resultList.get(resultList.size() - 1);
								if (item != null)
								{
									HashMap<String, Object> result = item.rows.get(0);
									if (result != null)
									{
										// Any successful response marks the row "ok"; the verdict
										// then comes from the parsed body, and a non-200 status
										// leaves the result null, which binds as an error.
										result.put("state", "ok");
										if (statusCode == 200 && responseString != null)
										{
											HashMap<String, Object> resultData = (HashMap<String, Object>)JSONValue.parse(responseString);
											if (resultData != null)
												result.put("result", resultData);
										}
									}
									ViewWrapper.findById(rootView, R.id.test_result_list_view).notifyDataSetChanged2();
									if (resultListView != null)
									{
										// Moves the selection to the finished test's child row.
										resultListView.setSelectedChild(resultList.size() - 1, item.rows.size() - 1, true);
									}
								}
							}
						}
					});
				}

			});
		}
	}

	/**
	 * Builds one map per non-null record, holding the test title under diagnosisTitle and its row
	 * maps under diagnosisData; an empty or null list gives an empty result.
	 */
	private ArrayList<HashMap<String, Object>> buildReportData(ArrayList<RecordList> list)
	{
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		if (list != null && list.size() > 0)
		{
			HashMap<String, Object> item;
			for (RecordList record : list)
			{
				if (record != null)
				{
					item = new HashMap<String, Object>();
					item.put("diagnosisTitle", record.name);
					item.put("diagnosisData", record.rows);
					result.add(item);
				}
			}
		}
		return result;
	}
}
