/*
 * Runs the HTTP server's lifecycle as a process-wide singleton and advertises the server over mDNS
 * with JmDNS. init creates the worker pool, the connection acceptor and the server on port 9905,
 * and prepares a Wi-Fi multicast lock. start2 starts the server and acceptor, acquires the
 * multicast lock, launches background advertising and then sets running. stop reverses all of this
 * and drops the objects, so init must run again before a later start2. The lock field serialises
 * start2, stop, isRunning and the advertising thread around the running flag.
 */
package com.mi.umi.controlpoint.httpserver;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.mi.umi.controlpoint.AppConfig;
import com.mi.umi.controlpoint.utils.DensityUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class HttpServerManager {

    private static HttpServerManager instance = null;
    private Context context = null;
    private boolean running = false;
    /**
     * A zero-length array used only as a monitor.
     */
    private byte[] lock = new byte[0];
    private HttpServerThreadPool threadPool = null;
    private ConnectionAcceptor connectionAcceptor = null;
    private HttpServer server = null;
    private WifiManager.MulticastLock multicastLock = null;

    /**
     * jmdns is set by the advertising thread and cleared in unregisterService2. A non-null value
     * marks an active advertisement.
     */
    private JmDNS jmdns = null;
    private ServiceInfo serviceInfo = null;
    private NsdManager.RegistrationListener nsdListener = null;

    private HttpServerManager() {
    }

    /**
     * The instance is created on the first call, and all callers then share its state.
     */
    public static HttpServerManager getInstance() {
        if (instance == null) {
            instance = new HttpServerManager();
        }

        return instance;
    }

    /**
     * The pool constructor starts its worker threads immediately, so the workers exist before
     * start2 is called.
     */
    public void init(Context context) {
        this.context = context;
        StreamHolder.setStream(null);
        this.threadPool = new HttpServerThreadPool(this.context, 10);
        this.connectionAcceptor = new ConnectionAcceptor(this.threadPool);
        this.server = new HttpServer(threadPool, 9905);

        WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // This lock is held while running because Wi-Fi usually filters incoming multicast
        // packets, which mDNS depends on.
        this.multicastLock = wm.createMulticastLock("multicast.mdns");
    }

    /**
     * Any exception skips the remaining steps and leaves running false. Steps already done, such
     * as server.start(), stay in effect.
     */
    public void start2() {
        synchronized (this.lock) {
            try {
                this.server.start();
                this.connectionAcceptor.start();
                if (this.multicastLock != null) {
                    this.multicastLock.acquire();
                }
                // The thread started here needs this.lock, so it proceeds only after this block
                // exits. By then running is already true.
                this.registerService();
                this.running = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * running is cleared first, so an advertising thread still waiting for the lock sees false and
     * advertises nothing.
     */
    public void stop() {
        synchronized (this.lock) {
            this.running = false;
            this.unregisterService2();
            if (this.multicastLock != null) {
                // Releasing an unheld MulticastLock throws, which is why isHeld is checked first.
                if (this.multicastLock.isHeld()) {
                    this.multicastLock.release();
                }
                this.multicastLock = null;
            }
            if (this.server != null) {
                this.server.shutdown();
            }

            this.server = null;
            if (this.connectionAcceptor != null) {
                this.connectionAcceptor.shutdown();
            }

            this.connectionAcceptor = null;
            this.threadPool = null;
        }
    }

    public boolean isRunning() {
        synchronized (this.lock) {
            return this.running;
        }
    }

    private void registerService() {
        try {
            ServerSocket ss = new ServerSocket(0);
            ss.getLocalPort();
            ss.close();
        } catch (Exception e) {
            Log.i("HttpServer", "======================can not set port");
        }
        Log.i("HttpServer", "Version=========SDK_INT=======" + Build.VERSION.SDK_INT);

        // The JmDNS setup and its network work run on this separate thread, so start2's caller is
        // not blocked.
        new Thread() {
            public void run() {
                if (Build.VERSION.SDK_INT > 0) {
                    synchronized (HttpServerManager.this.lock) {
                    // The jmdns == null test stops a repeated start2 from creating a second JmDNS
                    // instance while one is active.
                    if (HttpServerManager.this.running && jmdns == null) {
                        try {
                            String localIP = DensityUtils.getLocalIpAddress(context);
                            // When there is no local IP, jmdns stays null and nothing is
                            // advertised.
                            if (localIP != null) {
                                jmdns = JmDNS.create(InetAddress.getByName(localIP), AppConfig.manufacturer);
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (jmdns != null) {
                            jmdns.registerServiceType("_http._tcp.local");
                            // The service name and TXT entries come from AppConfig.manufacturer.
                            // Port 9905 matches the HttpServer created in init.
                            String dvNm = "airmedia ON " + AppConfig.manufacturer;
                            HashMap<String, String> m = new HashMap<String, String>();
                            m.put("DvTy", "airmedia");
                            m.put("DvNm", dvNm);
                            m.put("HostName", AppConfig.manufacturer + ".local");
                            m.put("prov", "1");
                            try {
                                serviceInfo = ServiceInfo.create("_http._tcp.local", dvNm, 9905, 0, 0, m);
                                jmdns.registerService(serviceInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.i("HttpServer", "==================================registerService   1");

                        }
                    }
                    }

                } else {
                    NsdServiceInfo serviceInfo = new NsdServiceInfo();
                    serviceInfo.setServiceName(AppConfig.manufacturer);
                    serviceInfo.setServiceType("_http._tcp.local");
                    serviceInfo.setPort(9905);
                    nsdListener = new NsdManager.RegistrationListener() {

                        @Override
                        public void onUnregistrationFailed(NsdServiceInfo arg0, int errorCode) {
                            Log.i("HttpServer", "===============================Unregistration Failed,error=" + errorCode);
                        }

                        @Override
                        public void onServiceUnregistered(NsdServiceInfo arg0) {
                            Log.i("HttpServer", "===============================Service Unregistered");
                        }

                        @Override
                        public void onServiceRegistered(NsdServiceInfo arg0) {
                            Log.i("HttpServer", "===============================Service Registered");
                        }

                        @Override
                        public void onRegistrationFailed(NsdServiceInfo arg0, int errorCode) {
                            Log.i("HttpServer", "===============================Service Failed,error=" + errorCode);
                        }
                    };

                    NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

                    try {
                        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, nsdListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i("HttpServer", "==================================registerService   2");
                }
            }
        }.start();
    }

    /**
     * Called from stop while the lock is held. Resetting jmdns to null lets the next start2 create
     * a fresh instance.
     */
    private void unregisterService2() {
        if (Build.VERSION.SDK_INT > 0) {
            if (null != jmdns) {
                if (serviceInfo != null) {
                    jmdns.unregisterService(serviceInfo);
                }
                jmdns.unregisterAllServices();
                try {
                    jmdns.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                jmdns = null;
            }
        } else {
            if (nsdListener != null) {
                NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
                nsdManager.unregisterService(nsdListener);
            }
        }
    }

}
