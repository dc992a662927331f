// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.Library;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocationListener;

/**
 * One call of an action. Its handle names it to the provider (DvInvocation) and to the proxy's
 * end method, which reads the error and outputs while the completion callback runs.
 */
public class Invocation {
    private static final Map<Long, Invocation> sTable = new ConcurrentHashMap<Long, Invocation>();
    private static final AtomicLong sNext = new AtomicLong();
    private final long iHandle = sNext.incrementAndGet();
    private final CpService iService;
    private final Action iAction;
    private final ICpProxyListener iListener;
    private final List<Argument> iInputs = new ArrayList<Argument>(), iOutputs = new ArrayList<Argument>();
    private final CountDownLatch iDone = new CountDownLatch(1);
    private ProxyError iError;

    Invocation(CpService aService, Action aAction, ICpProxyListener aListener) { iService = aService; iAction = aAction; iListener = aListener; }
    public void addInput(Argument aArgument) { iInputs.add(aArgument); }
    public void addOutput(Argument aArgument) { iOutputs.add(aArgument); }

    public static Invocation get(long aHandle) { return sTable.get(aHandle); }
    public String getActionName() { return iAction.getName(); }
    public Argument findInput(String aName) {
        for (Argument a : iInputs) if (a.getParameter().getName().equals(aName)) return a;
        return null;
    }
    /** An output written by the provider; ignored once the call has completed. */
    public synchronized void setOutput(String aName, Object aValue) {
        if (iDone.getCount() == 0) return;
        for (Argument a : iOutputs) if (a.getParameter().getName().equals(aName)) a.setObject(aValue);
    }
    /** Ends the call, with null on success; only the first completion counts. */
    public synchronized void complete(ProxyError aError) {
        if (iDone.getCount() == 0) return;
        iError = aError;
        iDone.countDown();
    }

    void run() {
        sTable.put(iHandle, this);
        DvProvider provider = iService.provider();
        final IDvInvocationListener l = provider == null ? null : provider.getActionListener(iAction.getName());
        if (provider != null && l == null) complete(new ProxyError(401, "Invalid Action"));
        if (l != null) Library.work(new Runnable() { public void run() { l.actionInvoked(iHandle); } });
        try {
            // no answer from a device that is gone, or from a provider that never writes one
            if (!iDone.await(Library.timeoutMs(), TimeUnit.MILLISECONDS)) complete(new ProxyError(2, "Connection timed out"));
        } catch (InterruptedException e) {
            complete(new ProxyError(2, "Connection timed out"));
        }
        try {
            iListener.callbackAsyncComplete(iHandle);
        } finally {
            sTable.remove(iHandle);
        }
    }

    private static Argument output(long aHandle, int aIndex) { return sTable.get(aHandle).iOutputs.get(aIndex); }
    public static ProxyError error(long aHandle) { return sTable.get(aHandle).iError; }
    public static long getOutputUint(long aHandle, int aIndex) { return ((ArgumentUint) output(aHandle, aIndex)).getValue(); }
    public static int getOutputInt(long aHandle, int aIndex) { return ((ArgumentInt) output(aHandle, aIndex)).getValue(); }
    public static boolean getOutputBool(long aHandle, int aIndex) { return ((ArgumentBool) output(aHandle, aIndex)).getValue(); }
    public static String getOutputString(long aHandle, int aIndex) { return ((ArgumentString) output(aHandle, aIndex)).getValue(); }
}
