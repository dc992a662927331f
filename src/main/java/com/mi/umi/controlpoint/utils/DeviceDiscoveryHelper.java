/*
 * Re-announces known sound devices on the current Wi-Fi network. It fetches a device's description
 * URL over HTTP and, when the fetch succeeds, multicasts an SSDP "NOTIFY ssdp:alive" to port 1900
 * naming that URL and the device's udn. The discoverBy methods pick one device from the history
 * stored for the current SSID, call prepareNetwork under stateLock and drive the handler: message
 * 1 fetches and announces, then reschedules itself every 500 ms while discovering is true, and
 * message 2, queued AppConfig.requestTimeoutMs later, calls stopDiscovery. The other methods probe
 * neighbouring addresses in the phone's own subnet, working outward from its last octet, and
 * report hits through callbacks; the volatile flags historyRunning and checkingExists let callers
 * stop those loops.
 */
package com.mi.umi.controlpoint.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;
import com.mi.umi.controlpoint.db.DatabaseManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.http.Header;

public class DeviceDiscoveryHelper {
	
	/**
	 * Tag used for every Log call in this class, including the static and background-thread paths.
	 */
	private static final String logTag = DeviceDiscoveryHelper.class
			.getSimpleName();
	
	/**
	 * Stays null when the constructor gets null; prepareNetwork then does nothing and discovering
	 * stays false.
	 */
	private Context context = null;
	/**
	 * True from prepareNetwork until stopDiscovery; read and written under stateLock, and it gates
	 * every reschedule of message 1 and every announcement sent from the handler path.
	 */
	private boolean discovering = false;
	/**
	 * A zero-length array used only as a monitor, shared by the handler callbacks, the sender
	 * threads and stopDiscovery.
	 */
	private byte[] stateLock = new byte[0];
	/**
	 * Acquired in prepareNetwork and released in stopDiscovery, so the Wi-Fi stack passes
	 * multicast traffic for the whole discovery session.
	 */
	private WifiManager.MulticastLock multicastLock = null;
	/**
	 * Resolved SSDP group address used by the handler path's NOTIFY packets; it is set to null on
	 * stop, which is why senders read it only while holding stateLock.
	 */
	private InetAddress multicastAddress = null;
	
	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
	 * this helper. All scheduling of probes and timeouts goes through it.
	 */
	private Handler handler = new Handler() { 
		public void handleMessage(Message msg) {   
			super.handleMessage(msg);  
			switch (msg.what) {
			// Probe step: fetch the device description, announce it on success, then queue the
			// next probe.
			case 1:
				// Clears any duplicate probe so at most one probe cycle for a device is pending at
				// a time.
				handler.removeMessages(1);
				final SoundDevice device = (SoundDevice)msg.obj;
				// A device without an http description URL gets no request and no reschedule, so
				// only the timeout message ends the session.
				if (device != null && device.descriptionUrl != null && device.descriptionUrl.startsWith("http://")) {
					AsyncHttpClient client = new AsyncHttpClient();
					// A 2000 ms limit means an unreachable device fails quickly and the 500 ms
					// retry below keeps its pace.
					client.setTimeout(2000);
					client.get(device.descriptionUrl, new TextHttpResponseHandler() {
						
						@Override
						public void onFailure(int arg0, Header[] arg1,
								String arg2, Throwable arg3) {
							Log.i(logTag, "DeviceDiscoveryHelper===============onFailure()   s=" + arg2);
							// A failed fetch retries after 500 ms, but only while the session is
							// still open; after stopDiscovery the chain ends here.
							synchronized (stateLock) {
								if (discovering) {
									handler.removeMessages(1);
									handler.sendMessageDelayed(handler.obtainMessage(1, device), 500);
								}
							}
						}
						
						@Override
						public void onSuccess(int arg0, Header[] arg1, String arg2) {
							// Only HTTP 200 with a non-empty body counts as proof that the device
							// is up.
							if (arg0 == 200 && arg2 != null && !arg2.isEmpty()) {
								Log.i(logTag, "DeviceDiscoveryHelper===============onSuccess()  device.mLocationUrl=" + device.descriptionUrl);
								// The UDP send runs on its own thread so that socket work stays
								// off the callback thread.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										// Holding stateLock across the send means stopDiscovery
										// waits until it finishes, and multicastAddress cannot be
										// set to null partway through.
										synchronized (stateLock) {
											DatagramSocket socket = createSocket();
											if (discovering && socket != null) {
												// Builds the SSDP alive message: LOCATION carries
												// the description URL and USN is "uuid:" plus the
												// udn plus the device type, so listeners can map the
												// announcement to the stored device.
												String msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nBOOTID.UPNP.ORG: 1\r\nCONFIGID.UPNP.ORG: 1\r\nSERVER: Posix/200809.0 UPnP/1.1 umi/1.0\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: "  + device.descriptionUrl + "\r\nNTS: ssdp:alive\r\nNT: urn:schemas-upnp-org:device:UmiSystem:1\r\nUSN: uuid:" + device.udn + "::urn:schemas-upnp-org:device:UmiSystem:1\r\n\r\n";
												DatagramPacket packet = new DatagramPacket(msg.getBytes(),msg.length(), multicastAddress, 1900); 
												try {
													socket.send(packet);//发送数据
													Log.i(logTag, "DeviceDiscoveryHelper===============Send Alive. UMI System Device Added   device.mUUID=" + device.udn);
												} catch (Exception e) {
												} finally {
													if (socket != null) {
														// The socket is opened fresh for each announcement
														// and closed right after, so no socket outlives one
														// send.
														socket.close();
													}
												}
											}
										}
									}
								}).start();
							}
							// Reached after both good and bad answers, so while discovering the
							// device is fetched and, when it answers, announced again roughly
							// every 500 ms plus the request time, until the timeout.
							synchronized (stateLock) {
								if (discovering) {
									handler.removeMessages(1);
									handler.sendMessageDelayed(handler.obtainMessage(1, device), 500);
								}
							}
						}
					});
				}
				break;
			// Timeout for the whole session; it was queued with AppConfig.requestTimeoutMs when
			// the discovery started.
			case 2:
			//下面的 case 检测扫描是否超时，超时则停止扫描
				handler.removeMessages(2);
				// Drops the pending probe so no new fetch starts once the session has timed out.
				handler.removeMessages(1);
				stopDiscovery();
	    		break;
			}
		}
	};
	
	/**
	 * Keeps the context for Wi-Fi, database and address lookups; a null argument leaves the field
	 * null.
	 */
	public DeviceDiscoveryHelper(Context context) {
		if (context != null) {
			this.context = context;
		}
	}
	
	
	/**
	 * The caller must hold stateLock and must have seen discovering false, or a second multicast
	 * lock would be acquired. discovering becomes true even when the address lookup throws, and
	 * later sends then fail inside their own catch.
	 */
	private void prepareNetwork() {
		if (context!=null) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Taken from the WifiManager system service; it is held until stopDiscovery releases
			// it.
			multicastLock = wifiManager.createMulticastLock("DeviceDiscoveryHelper");
			multicastLock.acquire();
			try {
				multicastAddress = InetAddress.getByName(AppConfig.ssdpAddress);
				InetAddress.getByName(AppConfig.ssdpAddress);
				try {
	        		ServerSocket tempSock = new ServerSocket(0);// 端口号为0表示由系统分配
	        		tempSock.getLocalPort();
	        		tempSock.close();
				} catch (Exception e) {
					Log.i(logTag, "DeviceDiscoveryHelper======================can not set port");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			discovering = true;
		}
	}
	
	/**
	 * Safe to call more than once: only the first call after prepareNetwork removes both message
	 * types, drops the address and releases the multicast lock. Every discoverBy method calls it
	 * first, so a new search cancels the previous one.
	 */
	public void stopDiscovery() {
		synchronized (stateLock) {
			if (discovering) {
				discovering = false;
		    	// Message 2 is removed as well, so a stale timeout cannot end a session that
		    	// starts later.
		    	if (handler != null) {
		    		handler.removeMessages(2);
		    		handler.removeMessages(1);
		    	}
				multicastAddress = null;
		    	if (multicastLock != null) {
					multicastLock.release();
		    	}
				multicastLock = null;
			}
		}
	}
	
	/**
	 * Finds the first history entry for the current SSID whose udn equals uuid and starts a timed
	 * session for it. A null uuid, no Wi-Fi, an empty SSID or no matching history returns without
	 * opening a session.
	 */
	public void discoverByUuid(String uuid) {
		stopDiscovery();
		if (uuid == null) {
			return;
		}
		if (!DensityUtils.isWifiConnected(context)) {
			return;
		}
		String ssid = DensityUtils.getWifiSsid(context);
		if (ssid == null || ssid.isEmpty()) {
			return;
		}
		// The database is opened only to read the history and is closed straight away; the list is
		// used afterwards.
		DatabaseManager databaseManager = new DatabaseManager(context);
    	ArrayList<SoundDevice> devices = databaseManager.getDeviceHistoryBySsid(ssid);
    	databaseManager.close();
    	if (devices == null || devices.size() <= 0) {
    		return;
    	}
    	// The loop stops at the first match, so duplicate udn entries never start more than one
    	// session.
    	for (SoundDevice device : devices) {
    		if (device == null || !uuid.equals(device.udn)) {
    			continue;
    		}
    		synchronized (stateLock) {
        		// stopDiscovery ran above, so this normally opens a fresh session unless another
        		// thread opened one in between.
        		if (!discovering) {
        			prepareNetwork();
        		}
        	}
    		// Restarts the session timeout counting from now.
    		handler.removeMessages(2);
    		handler.sendEmptyMessageDelayed(2, AppConfig.requestTimeoutMs);
    		//开始搜索设备
    		if (device.serialNumber.startsWith("newDevice") && "newDevice".equals(device.name)) {
    			final String loctionFormat = "http://%s:9999/" + device.udn + "/Upnp/device.xml";
    			// With a null callback, each hit is announced directly by discoverNewDevices
    			// instead of being reported.
    			discoverNewDevices(context, device.udn, loctionFormat, DensityUtils.getLocalIpAddress(context), null);
    		} else {
    			handler.removeMessages(1);
    			handler.sendMessage(handler.obtainMessage(1, device));
    		}
			break;
    	}
	}

	/**
	 * Same flow as discoverByUuid, but it matches devices whose serialNumber ends with the given
	 * text; for example, "A1B2" matches serial "XYZA1B2".
	 */
	public void discoverByAddress(String address) {
		stopDiscovery();
		if (address == null) {
			return;
		}
		if (!DensityUtils.isWifiConnected(context)) {
			return;
		}
		String ssid = DensityUtils.getWifiSsid(context);
		if (ssid == null || ssid.isEmpty()) {
			return;
		}
		DatabaseManager databaseManager = new DatabaseManager(context);
    	ArrayList<SoundDevice> devices = databaseManager.getDeviceHistoryBySsid(ssid);
    	databaseManager.close();
    	if (devices == null || devices.size() <= 0) {
    		return;
    	}
    	for (final SoundDevice device : devices) {
    		if (device == null || device.serialNumber == null || !device.serialNumber.endsWith(address)) {
    			continue;
    		}
    		synchronized (stateLock) {
        		if (!discovering) {
        			prepareNetwork();
        		}
        	}
    		handler.removeMessages(2);
    		handler.sendEmptyMessageDelayed(2, AppConfig.requestTimeoutMs);
    		//开始搜索设备
    		if (device.serialNumber.startsWith("newDevice") && "newDevice".equals(device.name)) {
    			// A placeholder device is scanned after a 5000 ms delay posted on the handler,
    			// still inside the timeout started above.
    			handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
		    			// The stored description URL is used as the format string; any %s in it
		    			// receives each candidate IP.
		    			discoverNewDevices(context, device.udn, device.descriptionUrl, DensityUtils.getLocalIpAddress(context), null);
					}
				}, 5000);
    		} else {
    			handler.removeMessages(1);
    			handler.sendMessage(handler.obtainMessage(1, device));
    		}
			break;
    	}
	}

	/**
	 * Same flow, but it matches on an exact stored ip and always goes straight to the message 1
	 * probe with no subnet scan.
	 */
	public void discoverByIp(String ip) {
		stopDiscovery();
		if (ip == null) {
			return;
		}
		if (!DensityUtils.isWifiConnected(context)) {
			return;
		}
		String ssid = DensityUtils.getWifiSsid(context);
		if (ssid == null || ssid.isEmpty()) {
			return;
		}
		DatabaseManager databaseManager = new DatabaseManager(context);
    	ArrayList<SoundDevice> devices = databaseManager.getDeviceHistoryBySsid(ssid);
    	databaseManager.close();
    	if (devices == null || devices.size() <= 0) {
    		return;
    	}
    	for (SoundDevice device : devices) {
    		if (device == null || device.ip == null || !device.ip.equals(ip)) {
    			continue;
    		}
    		synchronized (stateLock) {
        		if (!discovering) {
        			prepareNetwork();
        		}
        	}
    		handler.removeMessages(2);
    		handler.sendEmptyMessageDelayed(2, AppConfig.requestTimeoutMs);
    		//开始搜索设备
			handler.removeMessages(1);
			handler.sendMessage(handler.obtainMessage(1, device));
    		break;
    	}
	}

	
	/**
	 * Loop flag for scanSubnetForDevices: set when the scan thread starts, cleared when it ends or
	 * by stopHistoryDiscovery.
	 */
	private volatile boolean historyRunning = false;
	/**
	 * A one-shot, static announcement that shares nothing with the instance session: it has its
	 * own thread, multicast lock and socket, and all are released when the thread ends.
	 */
	public static void discoverHistoryDevices(final Context context) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("The Multicast Lock 3");
				multicastLock.acquire();
				DatagramSocket socket = null;
				try {
					final InetAddress groupAddress = InetAddress.getByName(AppConfig.ssdpAddress);
					int port = 0;
					try {
		        		ServerSocket tempSock = new ServerSocket(0);// 端口号为0表示由系统分配
		        		port = tempSock.getLocalPort();
		        		tempSock.close();
					} catch (Exception e) {
						Log.i(logTag, "======================can not set port");
					}
					// Binds to the port number just freed by the ServerSocket; if that probe
					// failed, port stays 0 and the system picks a port.
					socket = new DatagramSocket(port);
					socket.setReuseAddress(true);
					// The 5000 ms timeout affects only receives; this socket is used only for
					// sending.
					socket.setSoTimeout(5000);
					if (DensityUtils.isWifiConnected(context)) {
						String ssid = DensityUtils.getWifiSsid(context);
						if (ssid != null && !ssid.isEmpty()) {
							DatabaseManager databaseManager = new DatabaseManager(context);
					    	ArrayList<SoundDevice> devices = databaseManager.getDeviceHistoryBySsid(ssid);
					    	if (devices != null && devices.size() > 0) {
						    	for (final SoundDevice device : devices) {
						    		if (device == null || device.descriptionUrl == null || device.descriptionUrl.isEmpty()) {
						    			continue;
						    		}
									if (!device.descriptionUrl.startsWith("http://")) {
										continue;
									}
									// SyncHttpClient blocks this thread until the answer or the
									// 2000 ms timeout, so the send in onSuccess happens before the
									// finally block closes the socket.
									SyncHttpClient client = new SyncHttpClient();
									client.setTimeout(2000);
									// A final copy of the socket so the anonymous handler can use
									// it.
									final DatagramSocket sendSocket = socket;
									client.get(device.descriptionUrl, new TextHttpResponseHandler() {
										
										@Override
										public void onFailure(int arg0, Header[] arg1,
												String arg2, Throwable arg3) {
											Log.i(logTag, "startDeviceHistoryDiscovery===============onFailure()   s=" + arg2);
										}
										
										@Override
										public void onSuccess(int arg0, Header[] arg1, String arg2) {
											if (arg0 == 200 && arg2 != null && !arg2.isEmpty()) {
												Log.i(logTag, "startDeviceHistoryDiscovery===============onSuccess()  device.mLocationUrl=" + device.descriptionUrl);
												String msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nBOOTID.UPNP.ORG: 1\r\nCONFIGID.UPNP.ORG: 1\r\nSERVER: Posix/200809.0 UPnP/1.1 umi/1.0\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: "  + device.descriptionUrl + "\r\nNTS: ssdp:alive\r\nNT: urn:schemas-upnp-org:device:UmiSystem:1\r\nUSN: uuid:" + device.udn + "::urn:schemas-upnp-org:device:UmiSystem:1\r\n\r\n";
												DatagramPacket packet = new DatagramPacket(msg.getBytes(),msg.length(), groupAddress, 1900); 
												try {
													sendSocket.send(packet);//发送数据
													Log.i(logTag, "startDeviceHistoryDiscovery===============Send Alive. UMI System Device Added   device.mUUID=" + device.udn);
												} catch (Exception e) {
												}
											}
										}
									});
									// The loop ends after the first device with an http
									// description URL has been requested, whether or not that
									// request succeeded.
									break;
						    	}
					    	}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(logTag, "startDeviceHistoryDiscovery=   Exception");
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				// The lock is released only after the try block and its finally block have
				// finished and the socket is closed.
				multicastLock.release();
			}
			
		}).start();
	}

	
	/**
	 * Lets discoverNewDevices report each responding location instead of announcing it itself, and
	 * signals when the range is used up.
	 */
	public interface LocationCallback {
		void onDeviceLocation(String uuid, String location);
		void onFinished();
	}
	
	/**
	 * 扫描IP段，尝试获取设备
	 * **/
	public void discoverNewDevices(final Context context , final String uuid, final String loctionFormat, final String localIpAddress, final LocationCallback callback) {
		new Thread(new Runnable() {
			
			// Set by a successful probe; it ends the loop at its next check, but probes already
			// posted keep running.
			private boolean found = false;
			@Override
			public void run() {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("The Multicast Lock 4");
				multicastLock.acquire();
				found = false;
				try {
					// Needs Wi-Fi, a format and a local address; any of them missing skips the
					// scan but still releases the lock.
					if (DensityUtils.isWifiConnected(context) && loctionFormat != null && localIpAddress != null) {
					String[] ipSection = localIpAddress.split("\\.");
					if (ipSection != null && ipSection.length == 4) {
						if (ipSection[3] != null && !ipSection[3].isEmpty()) {
							try {
								// A non-numeric last octet throws here and is caught below, which
								// ends the scan without onFinished.
								int start = Integer.parseInt(ipSection[3]);
								String prefix = null;
								int lastDotIndex = localIpAddress.lastIndexOf(".");
								if (lastDotIndex > 0) {
									// The prefix keeps the trailing dot, for example "192.168.1.",
									// so adding the octet gives a full address.
									prefix = localIpAddress.substring(0,lastDotIndex + 1);
								}
								if (start >= 0 && prefix != null) {
									int i = 1;
									while (!found) {
										boolean next = false;
										if (!(start - i < 0)) {
											next = true;
											final String ip = prefix + (start - i);
											final String locationUrl = String.format(loctionFormat, ip);
											// The request is started from the handler's thread
											// rather than this scanning thread.
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													Log.i(logTag, "startNewDeviceDiscovery=======locationUrl=" + locationUrl);
													
													AsyncHttpClient client = new AsyncHttpClient();
													client.get(locationUrl, new TextHttpResponseHandler() {
														
														@Override
														public void onFailure(int arg0, Header[] arg1,String arg2, Throwable arg3) {
															Log.i(logTag, "startNewDeviceDiscovery===============onFailure()   s=" + arg2 + ",throwable=" + arg3.getLocalizedMessage());
														}
														
														@Override
														public void onSuccess(int arg0, Header[] arg1, String arg2) {
															if (arg0 == 200 && arg2 != null && !arg2.isEmpty()) {
																Log.i(logTag, "startNewDeviceDiscovery===============onSuccess()  device.mLocationUrl=" + locationUrl);
																if (callback != null) {
																	callback.onDeviceLocation(uuid,locationUrl);
																} else {
																	new Thread(new Runnable() {
																		
																		@Override
																		public void run() {
																			// Announces the probed URL under the caller's uuid;
																			// unlike the handler path, this does not check
																			// discovering or take stateLock.
																			String msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nBOOTID.UPNP.ORG: 1\r\nCONFIGID.UPNP.ORG: 1\r\nSERVER: Posix/200809.0 UPnP/1.1 umi/1.0\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: "  + locationUrl + "\r\nNTS: ssdp:alive\r\nNT: urn:schemas-upnp-org:device:UmiSystem:1\r\nUSN: uuid:" + uuid + "::urn:schemas-upnp-org:device:UmiSystem:1\r\n\r\n";
																			// Returns null when binding fails; the announcement
																			// is then silently skipped.
																			DatagramSocket socket = createSocket();
																			if (socket != null) {
																				try {
																					// The group address is resolved again for each send
																					// because this path does not rely on
																					// multicastAddress.
																					InetAddress groupAddress = InetAddress.getByName(AppConfig.ssdpAddress);
																					DatagramPacket packet = new DatagramPacket(msg.getBytes(),msg.length(), groupAddress, 1900); 
																					socket.send(packet);//发送数据
																					Log.i(logTag, "startNewDeviceDiscovery===============Send Alive. UMI System Device Added   device.mUUID=" + uuid);
																				} catch (Exception e) {
																					e.printStackTrace();
																					Log.i(logTag, "startNewDeviceDiscovery===============e=" + e.getLocalizedMessage());
																				} finally {
																					if (socket != null) {
																						socket.close();
																					}
																				}
																			}
																		}
																	}).start();
																}
																// Stops the scan loop; onFinished is then not
																// called, because the loop exits through its own
																// condition.
																found = true;
															}
														}
													});
												}
											});
										}
										// Octets above 255 are skipped; the lower side may still
										// be in range, which keeps the loop going.
										if (!(start + i > 255 ) ) {
											next = true;
											final String ip = prefix + (start + i);
											final String locationUrl = String.format(loctionFormat, ip);
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													
													Log.i(logTag, "startNewDeviceDiscovery=======locationUrl=" + locationUrl);
													
													AsyncHttpClient client = new AsyncHttpClient();
													client.get(locationUrl, new TextHttpResponseHandler() {
														
														@Override
														public void onFailure(int arg0, Header[] arg1,String arg2, Throwable arg3) {
															Log.i(logTag, "startNewDeviceDiscovery===============onFailure()   s=" + arg2 + ",throwable=" + arg3.getLocalizedMessage());
														}
														
														@Override
														public void onSuccess(int arg0, Header[] arg1, String arg2) {
															if (arg0 == 200 && arg2 != null && !arg2.isEmpty()) {
																Log.i(logTag, "startNewDeviceDiscovery===============onSuccess()  device.mLocationUrl=" + locationUrl);
																if (callback != null) {
																	callback.onDeviceLocation(uuid,locationUrl);
																} else {
																	new Thread(new Runnable() {
																		
																		@Override
																		public void run() {
																			String msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nBOOTID.UPNP.ORG: 1\r\nCONFIGID.UPNP.ORG: 1\r\nSERVER: Posix/200809.0 UPnP/1.1 umi/1.0\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: "  + locationUrl + "\r\nNTS: ssdp:alive\r\nNT: urn:schemas-upnp-org:device:UmiSystem:1\r\nUSN: uuid:" + uuid + "::urn:schemas-upnp-org:device:UmiSystem:1\r\n\r\n";
																			DatagramSocket socket = createSocket();
																			if (socket != null) {
																				try {
																					InetAddress groupAddress = InetAddress.getByName(AppConfig.ssdpAddress);
																					DatagramPacket packet = new DatagramPacket(msg.getBytes(),msg.length(), groupAddress, 1900); 
																					socket.send(packet);//发送数据
																					Log.i(logTag, "startNewDeviceDiscovery===============Send Alive. UMI System Device Added   device.mUUID=" + uuid);
																				} catch (Exception e) {
																					e.printStackTrace();
																					Log.i(logTag, "startNewDeviceDiscovery===============e=" + e.getLocalizedMessage());
																				} finally {
																					if (socket != null) {
																						socket.close();
																					}
																				}
																			}
																		}
																	}).start();
																}
																found = true;
															}
														}
													});
												}
											});
										}
										// next is false only when both sides are out of range,
										// meaning the whole last-octet range has been covered.
										if (!next) {
											if (callback != null) {
												callback.onFinished();
											}
											break;
										} else {
											try {
												// A 100 ms gap between steps limits how fast
												// requests are posted.
												Thread.sleep(100);
											} catch (Exception e) {
											}
											i = i + 1;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(logTag, "startNewDeviceDiscovery=   Exception");
				}
				multicastLock.release();
			}
			
		}).start();
	}
	
	/**
	 * Returns a UDP socket, or null on failure; the caller must close it. It asks the system for a
	 * free TCP port, closes that socket, then binds UDP to the same number, falling back to 0 (any
	 * port) if the probe threw.
	 */
	private DatagramSocket createSocket() {
		DatagramSocket socket = null;
		try {
			int port = 0;
			try {
        		ServerSocket tempSock = new ServerSocket(0);// 端口号为0表示由系统分配
        		port = tempSock.getLocalPort();
        		tempSock.close();
			} catch (Exception e) {
				Log.i(logTag, "======================can not set port");
			}
			socket = new DatagramSocket(port);
			socket.setReuseAddress(true);
			socket.setSoTimeout(5000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return socket;
	}
	
	/**
	 * Only clears the flag; scanSubnetForDevices stops at its next loop check, after the step in
	 * progress.
	 */
	public void stopHistoryDiscovery() {
		historyRunning = false;
	}
	
	/**
	 * Loop flag for scanPortSubnet, set when its thread starts and cleared by stopPortScan or when
	 * the scan ends.
	 */
	private volatile boolean checkingExists = false;
	/**
     * 同ip段内扫描检测设备是否存在
     * **/
	public void scanSubnetForDevices(Context context, ArrayList<SoundDevice> devices, DeviceCallback callback) {
		if (context == null) {
			return;
		}
		if (devices == null || devices.size() <= 0) {
			return;
		}
		new Thread(new Runnable() {
			
			// The first %s takes the candidate IP and the second takes the device udn.
			private String urlFormat = "http://%s:9999/%s/Upnp/device.xml";
			@Override
			public void run() {
				// The local address comes from the helper's own context field; the Wi-Fi check
				// uses the argument.
				String localIpAddress = DensityUtils.getLocalIpAddress(DeviceDiscoveryHelper.this.context);
				if (!DensityUtils.isWifiConnected(context)) {
					return;
				}
				if (localIpAddress == null || localIpAddress.isEmpty()) {
					return;
				}
				historyRunning = true;
				try {
					String[] ipSection = localIpAddress.split("\\.");
					if (ipSection != null && ipSection.length == 4) {
						if (ipSection[3] != null && !ipSection[3].isEmpty()) {
							try {
								int start = Integer.parseInt(ipSection[3]);
								String prefix = null;
								int lastDotIndex = localIpAddress.lastIndexOf(".");
								if (lastDotIndex > 0) {
									prefix = localIpAddress.substring(0,lastDotIndex + 1);
								}
								if (start >= 0 && prefix != null) {
									int i = 1;
									// Each step waits for every check in turn, so one step can
									// take up to 2000 ms times the device count times two sides.
									while (historyRunning) {
										boolean next = false;
										if (!(start - i < 0)) {
											next = true;
											String ip = prefix + (start - i);
											for (SoundDevice device:devices) {
												if (device != null) {
													device.ip = ip;
													device.descriptionUrl = String.format(urlFormat, ip, device.udn);
													checkDeviceExists(device, callback);
												}
											}
										}
										if (!(start + i > 255 )) {
											next = true;
											String ip = prefix + (start + i);
											for (SoundDevice device:devices) {
												if (device != null) {
													device.ip = ip;
													device.descriptionUrl = String.format(urlFormat, ip, device.udn);
													checkDeviceExists(device, callback);
												}
											}
										}
										// onFinished fires only when the range is used up, not
										// when the loop stops because historyRunning was cleared.
										if (!next) {
											if (callback != null) {
												callback.onFinished();
											}
											break;
										} else {
											try {
												Thread.sleep(50);
											} catch (Exception e) {
											}
											i = i + 1;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Cleared on every exit, including after exceptions, so a later scan starts from a
				// known state.
				historyRunning = false;
			}
			
		}).start();
	}
	
	/**
	 * onDeviceFound is called from the scanning thread, once for each responding address.
	 */
	public static interface DeviceCallback {
		void onDeviceFound(SoundDevice device);
		void onFinished();
	}
	
	/**
	 * Blocks the calling thread for up to 2000 ms; the callback, when there is one, runs before
	 * this method returns.
	 */
	private void checkDeviceExists(SoundDevice device, DeviceCallback callback) {
		if (device == null) {
			return;
		}
		SyncHttpClient client = new SyncHttpClient();
		client.setTimeout(2000);
		// A final alias so the anonymous handler can report the same device object.
		final SoundDevice print = device;
		client.get(device.descriptionUrl, new TextHttpResponseHandler() {
			
			@Override
			public void onFailure(int arg0, Header[] arg1,
					String arg2, Throwable arg3) {
			}
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				Log.i(logTag, "checkDeviceExist===============onSuccess()  device.mLocationUrl=" +print.descriptionUrl);
				// Only HTTP 200 with a non-empty body counts as found; failures are ignored
				// without logging.
				if (arg0 == 200 && arg2 != null && !arg2.isEmpty()) {
					if (callback != null) {
						callback.onDeviceFound(print);
					}
				}
			}
		});
	}
	
	/**
	 * 快速检测设备是否存在
	 * **/
	public void scanPortSubnet(Context context, DeviceCallback callback) {
		if (context == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String localIpAddress = DensityUtils.getLocalIpAddress(DeviceDiscoveryHelper.this.context);
				if (!DensityUtils.isWifiConnected(context)) {
					return;
				}
				if (localIpAddress == null || localIpAddress.isEmpty()) {
					return;
				}
				// stopPortScan clears this flag to end the loop after the step in progress.
				checkingExists = true;
				try {
					String[] ipSection = localIpAddress.split("\\.");
					if (ipSection != null && ipSection.length == 4) {
						if (ipSection[3] != null && !ipSection[3].isEmpty()) {
							try {
								int start = Integer.parseInt(ipSection[3]);
								String prefix = null;
								int lastDotIndex = localIpAddress.lastIndexOf(".");
								if (lastDotIndex > 0) {
									prefix = localIpAddress.substring(0,lastDotIndex + 1);
								}
								if (start >= 0 && prefix != null) {
									int i = 1;
									while (checkingExists) {
										boolean next = false;
										if (!(start - i < 0)) {
											next = true;
											String ip = prefix + (start - i);
											Socket client = null;
											try {
												client = new Socket();
												// Waits up to 1000 ms; a refused or timed-out
												// connect throws and is ignored, so each side of a
												// step can cost up to a second.
												client.connect(new InetSocketAddress(ip, 9999), 1000);
												if (callback != null) {
													// The reported device has only ip set; nothing
													// confirms it is a sound device beyond an open port
													// 9999.
													SoundDevice device = new SoundDevice();
													device.ip = ip;
													callback.onDeviceFound(device);
												}
											} catch (Exception e) {
											} finally {
												// The probe socket is closed whether or not the
												// connect succeeded.
												if (client != null) {
													try {
														client.close();
													} catch (Exception e) {}
												}
											}
										}
										if (!(start + i > 255 )) {
											next = true;
											String ip = prefix + (start + i);
											Socket client = null;
											try {
												client = new Socket();
												client.connect(new InetSocketAddress(ip, 9999), 1000);
												if (callback != null) {
													SoundDevice device = new SoundDevice();
													device.ip = ip;
													callback.onDeviceFound(device);
												}
											} catch (Exception e) {
											} finally {
												if (client != null) {
													try {
														client.close();
													} catch (Exception e) {}
												}
											}
										}
										// Both sides are out of range, so the scan ends and
										// reports onFinished.
										if (!next) {
											if (callback != null) {
												callback.onFinished();
											}
											break;
										} else {
											try {
												Thread.sleep(50);
											} catch (Exception e) {
											}
											i = i + 1;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Reset here so the flag reads false once the thread has ended, whatever the exit
				// path.
				checkingExists = false;
			}
		}).start();
	}
	
	/**
	 * Only clears the flag; the running scan stops at its next loop check.
	 */
	public void stopPortScan() {
		checkingExists = false;
	}

}
