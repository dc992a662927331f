// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

import java.net.Inet4Address;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stack. Discovery is in process: devices enabled in this JVM (DvDevice) are what the control
 * point finds, so nothing goes on the network. Actions and events run on the library's threads.
 */
public class Library {
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> daemon(r, "UpnpEvents"));
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> daemon(r, "UpnpWorker"));
    private static volatile int sTimeoutMs = 5000;
    private static volatile int sDebugLevel;
    private static volatile IMessageListener sLog;
    private InitParams iParams;
    private boolean iSuspended;

    private static Thread daemon(Runnable r, String aName) {
        Thread t = new Thread(r, aName);
        t.setDaemon(true);
        return t;
    }
    /** Runs device list callbacks and events one after another, in order. */
    public static void post(Runnable r) { EVENTS.execute(r); }
    /** Runs action invocations and the providers answering them. */
    public static void work(Runnable r) { WORKERS.execute(r); }
    /** How long an invocation waits for the provider's answer. */
    public static int timeoutMs() { return sTimeoutMs; }
    public static void log(String aMessage) {
        IMessageListener l = sLog;
        if (l != null && sDebugLevel != 0) l.message(aMessage);
    }

    public void initialise(InitParams aParams) throws LibraryException {
        if (iParams != null) throw new LibraryException("already initialised");
        iParams = aParams;
        sTimeoutMs = aParams.iTcpConnectTimeoutMs;
        sLog = aParams.iLogOutput;
        // the adapters present now count as added, as they would when the library first sees them
        if (aParams.iSubnetAdded != null) {
            SubnetList list = new SubnetList();
            for (int i = 0; i < list.size(); i++) aParams.iSubnetAdded.notifyChange(list.getSubnet(i));
            list.destroy();
        }
    }
    public void setDebugLevel(int aLevel) { sDebugLevel = aLevel; }
    public ControlPointStack startCp(Inet4Address aSubnet) {
        log("startCp on " + aSubnet);
        return new ControlPointStack();
    }
    public void setCurrentSubnet(NetworkAdapter aAdapter) { log("current subnet " + aAdapter.getFullName()); }
    public void notifySuspended() { iSuspended = true; log("suspended"); }
    public void notifyResumed() { if (iSuspended) log("resumed"); iSuspended = false; }
    public void close() {
        if (iParams != null && sLog == iParams.iLogOutput) sLog = null;
        iParams = null;
    }
}
