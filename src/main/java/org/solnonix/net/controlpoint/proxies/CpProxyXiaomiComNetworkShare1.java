/*
 * Client proxy for a device's NetworkShare service (version 1), with six actions: listing hosts,
 * adding or removing a host, changing a password, scanning at once and scheduling a scan. Every
 * action has a begin, an end and a blocking sync method. Begin packs arguments in parameter order
 * and sends the invocation, end checks the handle for an error and reads outputs by index, and
 * sync joins them through a helper whose completeRequest calls end. A string property, LastChange,
 * is registered with the base proxy. Its changes go to a replaceable listener under iPropertyLock,
 * and reads go through the inherited property read lock.
 */
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentBool;
import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.PropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.PropertyString;

public class CpProxyXiaomiComNetworkShare1 extends CpProxy implements ICpProxyXiaomiComNetworkShare1
{
    private Action iActionFind;
    private Action iActionAdd;
    private Action iActionRemove;
    private Action iActionChangePassword;
    private Action iActionScanNow;
    private Action iActionScheduledScan;
    /**
     * Listener that lastChangePropertyChanged reports to; it starts as a plain
     * PropertyChangeListener instance, so it is not null before setPropertyLastChangeChanged is
     * called.
     */
    private IPropertyChangeListener iLastChangeChanged;
    private PropertyString iLastChange;
    /**
     * Guards iLastChangeChanged, so a listener swap and a change report do not interleave.
     */
    private Object iPropertyLock;

    public CpProxyXiaomiComNetworkShare1(CpDevice aDevice)
    {
        super("xiaomi-com", "NetworkShare", 1, aDevice);
        // Shared by every string parameter below; nothing adds to it here.
        List<String> allowedValues = new LinkedList<String>();

        // Find has no inputs; its one output, a string at index 0, is what endFind returns.
        iActionFind = new Action("Find");
        iActionFind.addOutputParameter(new ParameterString("Hosts", allowedValues));

        iActionAdd = new Action("Add");
        iActionAdd.addInputParameter(new ParameterString("Host", allowedValues));
        iActionAdd.addInputParameter(new ParameterString("Username", allowedValues));
        iActionAdd.addInputParameter(new ParameterString("Password", allowedValues));
        // Add and ChangePassword have the same inputs (Host, Username and Password at indices 0 to
        // 2) and one boolean output; their begin and end methods differ only in which Action they
        // use.
        iActionAdd.addOutputParameter(new ParameterBool("Success"));

        // Remove, ScanNow and ScheduledScan declare no outputs, so their end methods only check
        // for an error.
        iActionRemove = new Action("Remove");
        iActionRemove.addInputParameter(new ParameterString("Host", allowedValues));

        iActionChangePassword = new Action("ChangePassword");
        iActionChangePassword.addInputParameter(new ParameterString("Host", allowedValues));
        iActionChangePassword.addInputParameter(new ParameterString("Username", allowedValues));
        iActionChangePassword.addInputParameter(new ParameterString("Password", allowedValues));
        iActionChangePassword.addOutputParameter(new ParameterBool("Success"));

        iActionScanNow = new Action("ScanNow");

        iActionScheduledScan = new Action("ScheduledScan");
        iActionScheduledScan.addInputParameter(new ParameterString("When", allowedValues));
        // Enable is a boolean input at index 1, paired with the ArgumentBool built in
        // beginScheduledScan.
        iActionScheduledScan.addInputParameter(new ParameterBool("Enable"));

        iLastChangeChanged = new PropertyChangeListener();
        // The property gets its own anonymous listener that forwards each change to
        // lastChangePropertyChanged. That method reports to whatever listener iLastChangeChanged
        // holds at that moment, so callers can replace their listener without re-creating the
        // property.
        iLastChange = new PropertyString("LastChange", new PropertyChangeListener() {
            public void notifyChange()
            {
                lastChangePropertyChanged();
            }
        });
        // Registers iLastChange with the base proxy; dispose destroys it along with the actions.
        addProperty(iLastChange);

        iPropertyLock = new Object();
    }
    /**
     * Blocking Find: returns the Hosts string stored by the helper after the wait and after
     * reportError. This method does not split or parse it.
     */
    public String syncFind()
    {
        SyncFindXiaomiComNetworkShare1 sync = new SyncFindXiaomiComNetworkShare1(this);
        beginFind(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getHosts();
    }

    /**
     * There are no inputs to add; only the output slot for Hosts is reserved.
     */
    public void beginFind(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionFind, aListener);
        invocation.addOutput(new ArgumentString((ParameterString)iActionFind.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }
    public String endFind(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        String hosts = Invocation.getOutputString(aAsyncHandle, 0);
        return hosts;
    }

    /**
     * Sends host, username and password as string arguments at indices 0 to 2 and returns the
     * Success flag the helper stored from endAdd.
     */
    public boolean syncAdd(String aHost, String aUsername, String aPassword)
    {
        SyncAddXiaomiComNetworkShare1 sync = new SyncAddXiaomiComNetworkShare1(this);
        beginAdd(aHost, aUsername, aPassword, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getSuccess();
    }

    public void beginAdd(String aHost, String aUsername, String aPassword, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionAdd, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionAdd.getInputParameter(0), aHost));
        invocation.addInput(new ArgumentString((ParameterString)iActionAdd.getInputParameter(1), aUsername));
        invocation.addInput(new ArgumentString((ParameterString)iActionAdd.getInputParameter(2), aPassword));
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionAdd.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }
    public boolean endAdd(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        boolean success = Invocation.getOutputBool(aAsyncHandle, 0);
        return success;
    }

    /**
     * Nothing is returned, so a failure surfaces only through reportError.
     */
    public void syncRemove(String aHost)
    {
        SyncRemoveXiaomiComNetworkShare1 sync = new SyncRemoveXiaomiComNetworkShare1(this);
        beginRemove(aHost, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    public void beginRemove(String aHost, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionRemove, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionRemove.getInputParameter(0), aHost));
        iService.invokeAction(invocation);
    }
    /**
     * With no outputs, the only work is turning an error on the handle into a thrown ProxyError,
     * which is unchecked since no throws clause declares it.
     */
    public void endRemove(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    public boolean syncChangePassword(String aHost, String aUsername, String aPassword)
    {
        SyncChangePasswordXiaomiComNetworkShare1 sync = new SyncChangePasswordXiaomiComNetworkShare1(this);
        beginChangePassword(aHost, aUsername, aPassword, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getSuccess();
    }

    public void beginChangePassword(String aHost, String aUsername, String aPassword, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionChangePassword, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionChangePassword.getInputParameter(0), aHost));
        invocation.addInput(new ArgumentString((ParameterString)iActionChangePassword.getInputParameter(1), aUsername));
        invocation.addInput(new ArgumentString((ParameterString)iActionChangePassword.getInputParameter(2), aPassword));
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionChangePassword.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }
    public boolean endChangePassword(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        boolean success = Invocation.getOutputBool(aAsyncHandle, 0);
        return success;
    }

    public void syncScanNow()
    {
        SyncScanNowXiaomiComNetworkShare1 sync = new SyncScanNowXiaomiComNetworkShare1(this);
        beginScanNow(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * ScanNow takes no arguments, so the invocation is sent as obtained.
     */
    public void beginScanNow(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionScanNow, aListener);
        iService.invokeAction(invocation);
    }
    public void endScanNow(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    public void syncScheduledScan(String aWhen, boolean aEnable)
    {
        SyncScheduledScanXiaomiComNetworkShare1 sync = new SyncScheduledScanXiaomiComNetworkShare1(this);
        beginScheduledScan(aWhen, aEnable, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * When goes as a string at index 0 and Enable as a boolean at index 1; the string's format is
     * not checked here.
     */
    public void beginScheduledScan(String aWhen, boolean aEnable, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionScheduledScan, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionScheduledScan.getInputParameter(0), aWhen));
        invocation.addInput(new ArgumentBool((ParameterBool)iActionScheduledScan.getInputParameter(1), aEnable));
        iService.invokeAction(invocation);
    }
    public void endScheduledScan(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    /**
     * Replaces the listener that receives LastChange notifications. Taking iPropertyLock makes the
     * swap wait for any report in progress, so each report uses either the old or the new
     * listener.
     */
    public void setPropertyLastChangeChanged(IPropertyChangeListener aIPropertyChangeListener)
    {
        synchronized (iPropertyLock)
        {
            iLastChangeChanged = aIPropertyChangeListener;
        }
    }
    /**
     * Runs on each LastChange change through the anonymous listener from the constructor, and
     * passes the current listener to the inherited reportEvent while holding iPropertyLock.
     */
    private void lastChangePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iLastChangeChanged);
        }
    }
    /**
     * Reads the current LastChange value between the inherited propertyReadLock and
     * propertyReadUnlock calls.
     */
    public String getPropertyLastChange()
    {
        propertyReadLock();
        String val = iLastChange.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * The first call releases the proxy, sets iHandle to 0, and destroys all six actions and the
     * LastChange property. The synchronized block and the zero check make any later call return
     * without touching them.
     */
    public void dispose()
    {
        synchronized (this)
        {
            if (iHandle == 0)
                return;
            disposeProxy();
            iHandle = 0;
            iActionFind.destroy();
            iActionAdd.destroy();
            iActionRemove.destroy();
            iActionChangePassword.destroy();
            iActionScanNow.destroy();
            iActionScheduledScan.destroy();
            iLastChange.destroy();
        }
    }
}

/**
 * Lists only the blocking calls and dispose; property access and the begin and end methods are
 * reached through the class.
 */
interface ICpProxyXiaomiComNetworkShare1
{
    String syncFind();
    boolean syncAdd(String aHost, String aUsername, String aPassword);
    void syncRemove(String aHost);
    boolean syncChangePassword(String aHost, String aUsername, String aPassword);
    void syncScanNow();
    void syncScheduledScan(String aWhen, boolean aEnable);
    void dispose();
}

/**
 * Helper for syncFind: completeRequest stores endFind's string in iHosts, which stays null if
 * endFind throws.
 */
class SyncFindXiaomiComNetworkShare1 extends SyncProxyAction
{
    /**
     * The owning proxy, distinct from the service object named iService inside the proxy.
     */
    private CpProxyXiaomiComNetworkShare1 iService;
    private String iHosts;

    public SyncFindXiaomiComNetworkShare1(CpProxyXiaomiComNetworkShare1 aProxy)
    {
        iService = aProxy;
    }
    public String getHosts() { return iHosts; }
    protected void completeRequest(long aAsyncHandle)
    {
        iHosts = iService.endFind(aAsyncHandle);
    }
}

/**
 * Helper for syncAdd; iSuccess stays false unless endAdd returns normally.
 */
class SyncAddXiaomiComNetworkShare1 extends SyncProxyAction
{
    private CpProxyXiaomiComNetworkShare1 iService;
    private boolean iSuccess;

    public SyncAddXiaomiComNetworkShare1(CpProxyXiaomiComNetworkShare1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getSuccess() { return iSuccess; }
    protected void completeRequest(long aAsyncHandle)
    {
        iSuccess = iService.endAdd(aAsyncHandle);
    }
}

/**
 * Helper for syncRemove; it stores nothing, and completeRequest just calls endRemove, whose only
 * work is the error check.
 */
class SyncRemoveXiaomiComNetworkShare1 extends SyncProxyAction
{
    private CpProxyXiaomiComNetworkShare1 iService;

    public SyncRemoveXiaomiComNetworkShare1(CpProxyXiaomiComNetworkShare1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endRemove(aAsyncHandle);
    }
}

/**
 * Helper for syncChangePassword, storing the Success flag returned by endChangePassword.
 */
class SyncChangePasswordXiaomiComNetworkShare1 extends SyncProxyAction
{
    private CpProxyXiaomiComNetworkShare1 iService;
    private boolean iSuccess;

    public SyncChangePasswordXiaomiComNetworkShare1(CpProxyXiaomiComNetworkShare1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getSuccess() { return iSuccess; }
    protected void completeRequest(long aAsyncHandle)
    {
        iSuccess = iService.endChangePassword(aAsyncHandle);
    }
}

/**
 * Helper for syncScanNow; completeRequest only runs the error check in endScanNow.
 */
class SyncScanNowXiaomiComNetworkShare1 extends SyncProxyAction
{
    private CpProxyXiaomiComNetworkShare1 iService;

    public SyncScanNowXiaomiComNetworkShare1(CpProxyXiaomiComNetworkShare1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endScanNow(aAsyncHandle);
    }
}

/**
 * Helper for syncScheduledScan, with no stored result.
 */
class SyncScheduledScanXiaomiComNetworkShare1 extends SyncProxyAction
{
    private CpProxyXiaomiComNetworkShare1 iService;

    public SyncScheduledScanXiaomiComNetworkShare1(CpProxyXiaomiComNetworkShare1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endScheduledScan(aAsyncHandle);
    }
}
