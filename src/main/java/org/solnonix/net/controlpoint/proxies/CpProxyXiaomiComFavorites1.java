/*
 * Wraps three remote actions of a device's Favorites service (version 1): adding an entry,
 * removing entries, and asking whether a URI is a favorite. The constructor builds each Action's
 * parameter list once. Each begin method fills an Invocation with arguments matched to those
 * parameters by index and sends it, and the matching end method reads the error and outputs from
 * the completion handle by the same indices. Each sync method joins the two through a per-call
 * helper: it passes the helper's listener to begin, waits, calls reportError and returns what the
 * helper stored.
 */
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentBool;
import org.solnonix.net.controlpoint.ArgumentInt;
import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.ArgumentUint;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterInt;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;

public class CpProxyXiaomiComFavorites1 extends CpProxy implements ICpProxyXiaomiComFavorites1
{
    /**
     * The three action descriptions are built once in the constructor and reused by every
     * invocation; their parameter order defines the indices that the begin and end methods use.
     */
    private Action iActionAdd;
    private Action iActionRemove;
    private Action iActionIsFavorite;

    public CpProxyXiaomiComFavorites1(CpDevice aDevice)
    {
        // The domain, service name and version passed to the superclass name the remote service of
        // aDevice that this proxy addresses.
        super("xiaomi-com", "Favorites", 1, aDevice);
        // One list instance is shared by every string parameter of every action below, and nothing
        // adds to it here.
        List<String> allowedValues = new LinkedList<String>();

        // Input order here fixes indices 0 to 4, which beginAdd casts and fills, and output order
        // fixes indices 0 to 2, which endAdd reads. Inserting or reordering a parameter shifts
        // those indices, so a cast fails or a value is sent under the wrong name.
        iActionAdd = new Action("Add");
        iActionAdd.addInputParameter(new ParameterUint("InstanceID"));
        iActionAdd.addInputParameter(new ParameterString("ObjectID", allowedValues));
        iActionAdd.addInputParameter(new ParameterUint("UpdateID"));
        iActionAdd.addInputParameter(new ParameterString("EnqueuedURI", allowedValues));
        iActionAdd.addInputParameter(new ParameterString("EnqueuedURIMetaData", allowedValues));
        iActionAdd.addOutputParameter(new ParameterUint("NumTracksAdded"));
        iActionAdd.addOutputParameter(new ParameterUint("NewLength"));
        iActionAdd.addOutputParameter(new ParameterUint("NewUpdateID"));

        iActionRemove = new Action("Remove");
        iActionRemove.addInputParameter(new ParameterUint("InstanceID"));
        iActionRemove.addInputParameter(new ParameterString("ObjectID", allowedValues));
        iActionRemove.addInputParameter(new ParameterUint("UpdateID"));
        iActionRemove.addInputParameter(new ParameterString("TrackList", allowedValues));
        // LengthChange is the only signed output in this file; it is declared as ParameterInt and
        // read with getOutputInt into an int rather than a long.
        iActionRemove.addOutputParameter(new ParameterInt("LengthChange"));
        iActionRemove.addOutputParameter(new ParameterUint("NewLength"));
        iActionRemove.addOutputParameter(new ParameterUint("NewUpdateID"));

        // IsFavorite takes a ParentObjectID rather than an ObjectID and returns a single boolean
        // at output index 0.
        iActionIsFavorite = new Action("IsFavorite");
        iActionIsFavorite.addInputParameter(new ParameterUint("InstanceID"));
        iActionIsFavorite.addInputParameter(new ParameterString("ParentObjectID", allowedValues));
        iActionIsFavorite.addInputParameter(new ParameterString("URI", allowedValues));
        iActionIsFavorite.addOutputParameter(new ParameterBool("Favorite"));
    }
    /**
     * Blocking form of Add. The helper's listener goes to beginAdd, waitToComplete blocks until
     * the invocation finishes, and reportError runs before any output is read. The returned Add is
     * built from the fields the helper's completeRequest copied out of endAdd.
     */
    public Add syncAdd(long aInstanceID, String aObjectID, long aUpdateID, String aEnqueuedURI, String aEnqueuedURIMetaData)
    {
        SyncAddXiaomiComFavorites1 sync = new SyncAddXiaomiComFavorites1(this);
        beginAdd(aInstanceID, aObjectID, aUpdateID, aEnqueuedURI, aEnqueuedURIMetaData, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new Add(sync.getNumTracksAdded(), sync.getNewLength(), sync.getNewUpdateID());
    }

    /**
     * Asynchronous form: it returns once the invocation is handed to invokeAction, and the
     * completion handle delivered through aListener is what endAdd reads.
     */
    public void beginAdd(long aInstanceID, String aObjectID, long aUpdateID, String aEnqueuedURI, String aEnqueuedURIMetaData, ICpProxyListener aListener)
    {
        // Each call gets fresh Argument objects bound to the shared Parameter objects. The output
        // arguments carry no value; they only reserve typed slots 0 to 2.
        Invocation invocation = iService.getInvocation(iActionAdd, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionAdd.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionAdd.getInputParameter(1), aObjectID));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionAdd.getInputParameter(2), aUpdateID));
        invocation.addInput(new ArgumentString((ParameterString)iActionAdd.getInputParameter(3), aEnqueuedURI));
        invocation.addInput(new ArgumentString((ParameterString)iActionAdd.getInputParameter(4), aEnqueuedURIMetaData));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionAdd.getOutputParameter(0)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionAdd.getOutputParameter(1)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionAdd.getOutputParameter(2)));
        iService.invokeAction(invocation);
    }
    public Add endAdd(long aAsyncHandle)
    {
        // The error is checked before any output is read, so a failed call throws. ProxyError is
        // thrown with no throws clause, so it is unchecked and callers are not forced to catch it.
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        // Indices 0, 1 and 2 follow the addOutputParameter order in the constructor:
        // NumTracksAdded, NewLength, NewUpdateID.
        long numTracksAdded = Invocation.getOutputUint(aAsyncHandle, 0);
        long newLength = Invocation.getOutputUint(aAsyncHandle, 1);
        long newUpdateID = Invocation.getOutputUint(aAsyncHandle, 2);
        return new Add(numTracksAdded, newLength, newUpdateID);
    }

    /**
     * Same begin, wait, report and read sequence as syncAdd, returning a Remove built from the
     * helper's stored fields.
     */
    public Remove syncRemove(long aInstanceID, String aObjectID, long aUpdateID, String aTrackList)
    {
        SyncRemoveXiaomiComFavorites1 sync = new SyncRemoveXiaomiComFavorites1(this);
        beginRemove(aInstanceID, aObjectID, aUpdateID, aTrackList, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new Remove(sync.getLengthChange(), sync.getNewLength(), sync.getNewUpdateID());
    }

    /**
     * TrackList is sent as one string at index 3; its format is not interpreted here.
     */
    public void beginRemove(long aInstanceID, String aObjectID, long aUpdateID, String aTrackList, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionRemove, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionRemove.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionRemove.getInputParameter(1), aObjectID));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionRemove.getInputParameter(2), aUpdateID));
        invocation.addInput(new ArgumentString((ParameterString)iActionRemove.getInputParameter(3), aTrackList));
        invocation.addOutput(new ArgumentInt((ParameterInt)iActionRemove.getOutputParameter(0)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionRemove.getOutputParameter(1)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionRemove.getOutputParameter(2)));
        iService.invokeAction(invocation);
    }
    public Remove endRemove(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        // Output 0 is read as a signed int, matching the ArgumentInt added in beginRemove; outputs
        // 1 and 2 are unsigned and read as long.
        int lengthChange = Invocation.getOutputInt(aAsyncHandle, 0);
        long newLength = Invocation.getOutputUint(aAsyncHandle, 1);
        long newUpdateID = Invocation.getOutputUint(aAsyncHandle, 2);
        return new Remove(lengthChange, newLength, newUpdateID);
    }

    /**
     * Returns the boolean the helper stored from endIsFavorite, after the wait and the error
     * report.
     */
    public boolean syncIsFavorite(long aInstanceID, String aParentObjectID, String aURI)
    {
        SyncIsFavoriteXiaomiComFavorites1 sync = new SyncIsFavoriteXiaomiComFavorites1(this);
        beginIsFavorite(aInstanceID, aParentObjectID, aURI, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getFavorite();
    }

    /**
     * Three inputs at indices 0 to 2 and one boolean output at index 0.
     */
    public void beginIsFavorite(long aInstanceID, String aParentObjectID, String aURI, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionIsFavorite, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionIsFavorite.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionIsFavorite.getInputParameter(1), aParentObjectID));
        invocation.addInput(new ArgumentString((ParameterString)iActionIsFavorite.getInputParameter(2), aURI));
        invocation.addOutput(new ArgumentBool((ParameterBool)iActionIsFavorite.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }
    public boolean endIsFavorite(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        boolean favorite = Invocation.getOutputBool(aAsyncHandle, 0);
        return favorite;
    }

    /**
     * Locking on this makes concurrent dispose calls run one after another. The first call
     * releases the proxy through disposeProxy and sets iHandle to 0, so any later call returns at
     * the check and the actions are not destroyed twice.
     */
    public void dispose()
    {
        synchronized (this)
        {
            if (iHandle == 0)
                return;
            disposeProxy();
            iHandle = 0;
            iActionAdd.destroy();
            iActionRemove.destroy();
            iActionIsFavorite.destroy();
        }
    }
    /**
     * Immutable holder for Add's three outputs. As an inner class, each instance keeps a reference
     * to the proxy that created it, and outside code needs a proxy instance to construct one.
     */
    public class Add
    {
        private long iNumTracksAdded;
        private long iNewLength;
        private long iNewUpdateID;

        public Add(long aNumTracksAdded, long aNewLength, long aNewUpdateID)
        {
            iNumTracksAdded = aNumTracksAdded;
            iNewLength = aNewLength;
            iNewUpdateID = aNewUpdateID;
        }
        public long getNumTracksAdded() { return iNumTracksAdded; }
        public long getNewLength() { return iNewLength; }
        public long getNewUpdateID() { return iNewUpdateID; }
    }
    /**
     * Holds Remove's outputs; iLengthChange is signed, while the length and update id are unsigned
     * values stored as long.
     */
    public class Remove
    {
        private int iLengthChange;
        private long iNewLength;
        private long iNewUpdateID;

        public Remove(int aLengthChange, long aNewLength, long aNewUpdateID)
        {
            iLengthChange = aLengthChange;
            iNewLength = aNewLength;
            iNewUpdateID = aNewUpdateID;
        }
        public int getLengthChange() { return iLengthChange; }
        public long getNewLength() { return iNewLength; }
        public long getNewUpdateID() { return iNewUpdateID; }
    }
}

/**
 * Lists only the blocking operations and dispose; the begin and end methods are public on the
 * class but not part of this interface.
 */
interface ICpProxyXiaomiComFavorites1
{
    CpProxyXiaomiComFavorites1.Add syncAdd(long aInstanceID, String aObjectID, long aUpdateID, String aEnqueuedURI, String aEnqueuedURIMetaData);
    CpProxyXiaomiComFavorites1.Remove syncRemove(long aInstanceID, String aObjectID, long aUpdateID, String aTrackList);
    boolean syncIsFavorite(long aInstanceID, String aParentObjectID, String aURI);
    void dispose();
}

/**
 * Per-call helper for syncAdd. When completeRequest is given the completion handle, it runs endAdd
 * and copies the three outputs into fields that syncAdd reads after waitToComplete. If endAdd
 * throws, the fields keep their zero defaults.
 */
class SyncAddXiaomiComFavorites1 extends SyncProxyAction
{
    /**
     * Holds the owning proxy, not the service object that the proxy's begin methods use under the
     * same name.
     */
    private CpProxyXiaomiComFavorites1 iService;
    private long iNumTracksAdded;
    private long iNewLength;
    private long iNewUpdateID;

    public SyncAddXiaomiComFavorites1(CpProxyXiaomiComFavorites1 aProxy)
    {
        iService = aProxy;
    }
    public long getNumTracksAdded() { return iNumTracksAdded; }
    public long getNewLength() { return iNewLength; }
    public long getNewUpdateID() { return iNewUpdateID; }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyXiaomiComFavorites1.Add result = iService.endAdd(aAsyncHandle);
        iNumTracksAdded = result.getNumTracksAdded();
        iNewLength = result.getNewLength();
        iNewUpdateID = result.getNewUpdateID();
    }
}

/**
 * Helper for syncRemove; it follows the same pattern as the Add helper, with iLengthChange kept as
 * a signed int.
 */
class SyncRemoveXiaomiComFavorites1 extends SyncProxyAction
{
    private CpProxyXiaomiComFavorites1 iService;
    private int iLengthChange;
    private long iNewLength;
    private long iNewUpdateID;

    public SyncRemoveXiaomiComFavorites1(CpProxyXiaomiComFavorites1 aProxy)
    {
        iService = aProxy;
    }
    public int getLengthChange() { return iLengthChange; }
    public long getNewLength() { return iNewLength; }
    public long getNewUpdateID() { return iNewUpdateID; }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyXiaomiComFavorites1.Remove result = iService.endRemove(aAsyncHandle);
        iLengthChange = result.getLengthChange();
        iNewLength = result.getNewLength();
        iNewUpdateID = result.getNewUpdateID();
    }
}

/**
 * Helper for syncIsFavorite; iFavorite stays false unless endIsFavorite returns normally.
 */
class SyncIsFavoriteXiaomiComFavorites1 extends SyncProxyAction
{
    private CpProxyXiaomiComFavorites1 iService;
    private boolean iFavorite;

    public SyncIsFavoriteXiaomiComFavorites1(CpProxyXiaomiComFavorites1 aProxy)
    {
        iService = aProxy;
    }
    public boolean getFavorite() { return iFavorite; }
    protected void completeRequest(long aAsyncHandle)
    {
        iFavorite = iService.endIsFavorite(aAsyncHandle);
    }
}
