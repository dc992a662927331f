/*
 * Builds the About settings page: a title bar, the app version line, links to the upgrade log and
 * feedback pages, a QR image, and a hidden network test tool. onCreate wires every view once. Five
 * quick taps on the title lead through a password prompt to showNetworkTestDialog, which runs
 * ping, then DNS resolve, then traceroute against a chosen host. Each stage appends its output to
 * one TextView, which can then be mailed through CrashReporter. Back navigation and the back key
 * both return to child "18" of MainAppPage.
 */
package com.mi.umi.controlpoint.about;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.R;
import com.mi.umi.controlpoint.layers.MainAppPage;
import com.mi.umi.controlpoint.layers.MainPage;
import com.mi.umi.controlpoint.source.cp.ProviderRegistry;
import com.mi.umi.controlpoint.utils.CrashReporter;
import com.mi.umi.controlpoint.utils.MiuiStatusBarUtil;
import com.mi.umi.controlpoint.utils.ViewStackUi;
import com.mi.umi.controlpoint.utils.ViewWrapper;
import com.mi.umi.controlpoint.utils.network.NetworkTester;
import com.mi.umi.controlpoint.utils.network.TracerouteWithPing;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AboutPage extends ViewStackUi {
	static final private String TAG = AboutPage.class.getSimpleName();
	
    /**
     * Single shared page; it is null until initInstance25 runs, and every later lookup goes
     * through initViews.
     */
    protected static AboutPage instance 	  = null;         
	protected AboutPage( Context context, boolean isShow ){
		super(context, isShow);
	}
	 
	/**
	 * Each call builds a new page and replaces any earlier instance, so views wired on the old one
	 * are no longer reached through initViews.
	 */
	public static void initInstance25( Context context, boolean isShow ) {
		instance = new AboutPage( context, isShow );
	}

	/**
	 * Throws instead of returning null, so callers that run before initInstance25 fail at once
	 * rather than with a later NullPointerException.
	 */
	public static AboutPage initViews() {
		if( instance == null ) {
			throw new RuntimeException(TAG + ": Must called the initInstance() before to call getInstance().");
		}
		return instance;
	}
	
	@Override
	public ViewGroup createRootView() {
        return (ViewGroup) View.inflate(context, R.layout.mi_sound_main_app_setting_about, null);
	}

	@Override
	public ViewGroup createContainerView() {
		return null;
	}

	@Override
	public void onCreate() {
		// Pads the top by the status bar height so the title is not drawn under the status bar.
		ViewWrapper.of( rootView ).setPadding(0, MiuiStatusBarUtil.statusBarHeight, 0, 0);

		ViewWrapper.findById( rootView, R.id.title ).setText2(context.getString(R.string.about));
		// Five quick taps on the title open a password prompt for the network test tool
		ViewWrapper.findById( rootView, R.id.title ).setOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap cancels the pending reset and schedules a new one 500 ms later, so the
				// count survives only while taps come less than 500 ms apart. For example, taps at
				// 0, 300, 600, 900 and 1200 ms reach 5, but any gap over 500 ms resets the count
				// to 0.
				handler4.removeMessages(3);
				handler4.sendEmptyMessageDelayed(3, 500);
				clickCount++;
				// Only the fifth tap opens the prompt; further fast taps push the count past 5 and
				// do nothing until a reset.
				if(clickCount==5){
				
				final EditText et = new EditText(context);
				new AlertDialog.Builder(context)
						.setCancelable(false)
                        .setTitle("请输入密码")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(et)
                        .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { 
    								//按下确定键后的事件
                                    InputMethodManager imm = (InputMethodManager)context. getSystemService(Context.INPUT_METHOD_SERVICE);  
                                	// Hides the soft keyboard opened by the EditText before the
                                	// dialog closes.
                                	if(imm != null && imm.isActive()){  
                                	  imm.hideSoftInputFromWindow(et.getApplicationWindowToken(), 0);  
                                	}  
                                    String str = et.getText().toString().trim();
                                    if(str !=null&&!str.equals("")){
                                	// The input must equal the current date in yyyyMMdd form;
                                	// empty or other input just closes the prompt with no message.
                                	if(str.equals(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis())))){
    								showNetworkTestDialog();
                                }
                       }
                               }
                            })
                        .setNegativeButton("取消",null)
                        .show();
				}
				
			}
			
		});
      
		ViewWrapper.findById( rootView, R.id.btn_back ).setOnClick( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainAppPage.initViews().switchChildAnimated( "18", true, R.anim.push_left_in, R.anim.push_right_out );
			}
		});

        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        // If the package lookup fails, info stays null and the version row keeps its layout
        // defaults with no click handler.
        try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        if( info != null ){
        	String version = info.versionName;
        	String versionType =  context.getString(R.string.version_type);
        	// The version_type resource picks a suffix; any value other than release, test or
        	// devel leaves the bare versionName.
        	if( versionType != null ){
        		if( "release".equals(versionType) ){
        			version = version + context.getString(R.string.release_version); 
        		}else if( "test".equals(versionType) ){
        			version = version + context.getString(R.string.test_version); 
        		}else if( "devel".equals(versionType) ){
        			version = version + context.getString(R.string.develop_version); 
        		}
        	}
        	ViewWrapper.findById(rootView, R.id.version_number).setText2( version );
			// Stores the composed version on the container so its click handler can read it from
			// the clicked view's tag.
			ViewWrapper.findById( rootView, R.id.version_container ).setTag( version );
        	ViewWrapper.findById( rootView, R.id.version_container ).setOnClick( new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Switches to the upgrade log page first, then asks it to load the app log for
    				// this version and return to About afterwards.
    				MainAppPage.initViews().switchChild( "12", false );
    				UpgradeLogPage.initViews().loadLog(UpgradeLogPage.LogType.LOG_TYPE_APP, 
    						(String) v.getTag(), 
    						UpgradeLogPage.BackTarget.BACK_TARGET_ABOUT);
    			}
    		});
        }
        
        ViewWrapper.findById( rootView, R.id.btn_feedback ).setOnClick( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainAppPage.initViews().switchChild( "11", false );
			}
		});
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void onVisibilityChanged(boolean isShow) {
		// The QR image is built only when the page becomes hidden, after AppConfig.shortDelayMs;
		// showing the page does nothing here.
		if( isShow == false ){
            initViews().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null) {
                        ImageView qr = (ImageView) (ViewWrapper.findById(rootView, R.id.qr_code).getView());
                        Bitmap bitmap = createQrBitmap("http://speaker.example/2code-wifi");
                        // A null bitmap (empty text or an encoding failure) leaves whatever image
                        // the ImageView already had.
                        if (bitmap != null) {
                            qr.setImageBitmap(bitmap);
                        }
                    }
                }
            }, AppConfig.shortDelayMs);
			}
		}
	
	@Override
	public void onHide() {
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// Consumes only the back key, navigating like the back button; every other key returns
		// false so it can be handled elsewhere.
		boolean isProced = true;
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
			MainAppPage.initViews().switchChildAnimated( "18", true, R.anim.push_left_in, R.anim.push_right_out );
		}else{
			isProced = false;
		}
		return isProced;
	}
	
	/**
	 * Encodes text as a 160x160 QR code with UTF-8 hints, then copies the BitMatrix into an ARGB
	 * bitmap pixel by pixel: set modules become opaque black and the rest opaque white. Returns
	 * null for null or empty text, and also when encode throws, because the bitmap is only created
	 * after a successful encode.
	 */
	private Bitmap createQrBitmap( String text ) {

		if( text == null || text.equals("")){
			return null;
		}
		Map<EncodeHintType, String> his = new HashMap<>();
		his.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		Bitmap bitmap = null;
		try {
			int width = 160, height = 160;
			BitMatrix result = new MultiFormatWriter().encode( text,
					BarcodeFormat.QR_CODE, width, height, his);
			bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (result.get(x, y)) {
						bitmap.setPixel(x, y, 0xFF000000);
					} else {
						bitmap.setPixel(x, y, 0xFFFFFFFF);
					}
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
        }
		return bitmap;
	}
	/**
	 * Title tap counter, raised on the UI click path and cleared by handler4.
	 */
	private int clickCount=0;
    // Message 3 resets the title tap counter
    private Handler handler4= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 3, sent from the title click handler, resets the counter; other codes
            // are ignored.
            switch (msg.what) {
                case 3:
                    clickCount=0;
                    break;
                default:
                    break;
            }
        }
    };
	private void showNetworkTestDialog() {
		// testServers and testServer_names are parallel arrays: the spinner shows the names and
		// the selected position indexes the host, so both must keep the same length and order.
		final String[] testServers = new String[] {
				ProviderRegistry.miHost, 
				ProviderRegistry.bevaHost,
				ProviderRegistry.kukeHost,
				ProviderRegistry.kuwoHost,
				ProviderRegistry.xiamiHost, 
				ProviderRegistry.ifengHost, 
				ProviderRegistry.ximalayaHost, 
				ProviderRegistry.kaolaHost, 
				ProviderRegistry.lizhiHost, 
				ProviderRegistry.qingtingHost, 
				"speaker.example"
				};
		final String[] testServer_names = new String[] {
				"小米音乐",
				"贝瓦听听",
				"库客音乐",
				"酷我音乐",
				"虾米音乐",
				"凤凰电台",
				"喜马拉雅电台",
				"考拉电台",
				"荔枝电台",
				"蜻蜓电台",
				"升级服务器"
				};
		
		final View v = View.inflate(context, R.layout.menu_4_network_test, null);
		final TextView tv_msg = (TextView) (ViewWrapper.findById(v, R.id.message).getView());
		// The message view's tag holds the selected index; it starts at 0 so a test can run before
		// the user touches the spinner.
		tv_msg.setTag(0);
		
		final Spinner testTarget_spinner = (Spinner) v.findViewById(R.id.test_target_spinner);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				context, 
				android.R.layout.simple_spinner_item,
				testServer_names);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		testTarget_spinner.setAdapter(adapter);
		testTarget_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View null_v, int position, long id) {
				if( tv_msg != null ){
					// Changing the target clears the previous run's output.
					tv_msg.setText("");
				}
				tv_msg.setTag(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ViewWrapper.findById( v, R.id.start_test ).setOnClick( new View.OnClickListener() {
			@Override
			public void onClick(View null_v) {
				tv_msg.setText("");
				// Reads the index stored by the spinner listener; the output is cleared first so
				// each run starts from an empty log.
				Integer index = (Integer) tv_msg.getTag();
				if(index!=null){
					final String host = testServers[index];
					// Starts the chain: the ping callbacks start DNS resolve from their finish,
					// and the DNS callbacks start traceroute from theirs, so the three stages run
					// strictly one after another.
					tv_msg.append( Html.fromHtml("<font color='#0000ff'>====开始测试: "+testServer_names[index]+"("+host+")======</font>") );
					tv_msg.append("\n\n");
					
					// Ping
					NetworkTester.testConnectivity( host, new NetworkTester.ConnectivityCallback() {
						@Override
						public void onStart(final String ip) {
							Log.i(TAG, "Ping: onExecStart()====: "+ip);
							// Every callback hands its text to the page's post queue instead of
							// touching tv_msg directly from the callback.
							AboutPage.initViews().post(new Runnable() {
								@Override
								public void run() {
									tv_msg.append(Html.fromHtml("<font color='#ff0000'>========Ping Test========Start</font>"));
									tv_msg.append("\n");
									tv_msg.append("Ping: onExecStart()====: "+ip+"\n" );
								}
							});
						}
						@Override
						public void onOutput(final String line) {
							Log.i(TAG, "Ping: onGetOneLine()====: "+line);
							AboutPage.initViews().post(new Runnable() {
								@Override
								public void run() {
									tv_msg.append("Ping: "+line+"\n" );
								}
							});
						}
						@Override
						public void onFinish() {
							Log.i(TAG, "Ping: onExecCompleted()====");
							AboutPage.initViews().post(new Runnable() {
								@Override
								public void run() {
									// DNS resolution is started inside this finish runnable, only
									// after the ping end banner is appended.
									tv_msg.append("Ping: onExecCompleted()====\n" );
									tv_msg.append(Html.fromHtml("<font color='#ff0000'>========Ping Test========End.</font>"));
									tv_msg.append("\n\n");

									// DnsResolve
									NetworkTester.resolveDns( host, new NetworkTester.DnsListener() {
										@Override
										public void onStart() {
											Log.i(TAG, "DnsResolve: onExecStart()==== ");
											AboutPage.initViews().post(new Runnable() {
												@Override
												public void run() {
													tv_msg.append(Html.fromHtml("<font color='#ff0000'>========DnsResolve Test========Start</font>"));
													tv_msg.append("\n");
													tv_msg.append("DnsResolve: onExecStart()====\n" );
												}
											});
										}

										@Override
										public void onResult( ArrayList<String> ips ) {
											// A null list appends nothing; the DNS stage still
											// ends through onFinish.
											if( ips != null ){
												final ArrayList<String> resultIps = ips;
												AboutPage.initViews().post(new Runnable() {
													@Override
													public void run() {
														for (String ip : resultIps) {
															Log.i(TAG, "DnsResolve: execDnsResolve()====: "+ip );
															tv_msg.append("DnsResolve: "+ip+"\n" );
														}
													}
												});
											}
										}

										@Override
										public void onFinish() {
											Log.i(TAG, "DnsResolve: onExecCompleted()====");
											AboutPage.initViews().post(new Runnable() {
												@Override
												public void run() {
													// Traceroute to the same host starts only after the
													// DNS end banner; 40 is passed through to
													// TracerouteWithPing.trace unchanged.
													tv_msg.append("DnsResolve: onExecCompleted()====\n" );
													tv_msg.append(Html.fromHtml("<font color='#ff0000'>========DnsResolve Test========End.</font>"));
													tv_msg.append("\n\n");
													
													// TraceRoute
													new TracerouteWithPing(context).trace(
															host, 
															40, 
															new TracerouteWithPing.TraceListener() {
														@Override
														public void onStart() {
															Log.i(TAG, "Traceroute: ==========================================onExecStart()");
															AboutPage.initViews().post(new Runnable() {
																@Override
																public void run() {
																	tv_msg.append(Html.fromHtml("<font color='#ff0000'>========TraceRoute Test========Start</font>"));
																	tv_msg.append("\n");
																	tv_msg.append("TraceRoute: onExecStart()====\n" );
																}
															});
														}
														@Override
														public void onOutput(final String line) {
															Log.i(TAG, "Traceroute: "+line);
															AboutPage.initViews().post(new Runnable() {
																@Override
																public void run() {
																	tv_msg.append("TraceRoute: "+line+"\n" );
																}
															});
														}
														@Override
														public void onFinish( final boolean isSuccess ) {
															Log.i(TAG, "Traceroute: ==========================================onExecCompleted()");
															AboutPage.initViews().post(new Runnable() {
																@Override
																public void run() {
																	// Marks the end of the whole run; isSuccess shows
																	// whether the traceroute reported success.
																	tv_msg.append("TraceRoute: onExecCompleted()====success="+isSuccess+"\n" );
																	tv_msg.append(Html.fromHtml("<font color='#ff0000'>========TraceRoute Test========End.</font>"));
																	tv_msg.append("\n\n");
																	tv_msg.append(Html.fromHtml("<font color='#0000ff'>=============测试结束!==============</font>"));
																	tv_msg.append("\n\n");
																}
															});
														}
													});
												}
											});
										}
									});
								}
							});
						}
					});
				}
			}
		});
		new AlertDialog.Builder(context).setTitle(R.string.network_test_tool)
		.setView( v )
		.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setPositiveButton(R.string.send,new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {
				// Mails the full text of the log, whatever it holds at that moment (even empty if
				// no test ran), and reports the result with a toast on MainPage.
				CrashReporter.sendNetworkTestMail(context, tv_msg.getText().toString(), new CrashReporter.SendCallback() {
					@Override
					public void onResult(boolean sentSuccess) {
						if (sentSuccess) {
							MainPage.initViews().showToast("发送测试结果成功!", false);
						} else {
							MainPage.initViews().showToast("发送测试结果失败!", false);
						}
					}
				});
			}  
		}).show();
	}
}
