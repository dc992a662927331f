/*
 * Client-side proxy for a remote "Playlist" service, version 1, in domain "xiaomi-com", offering
 * eight remote actions. Each action can be called asynchronously through a begin/end pair or
 * blocking through a sync method. The constructor builds one Action descriptor per remote action
 * and declares its input and output parameters in a fixed order. Each beginX fills an Invocation
 * with arguments in that same order and passes it to the service, and the matching endX reads
 * outputs by position from the finished handle or throws its ProxyError. Each syncX creates a
 * small SyncProxyAction subclass whose completeRequest calls endX and keeps the outputs, waits on
 * it, then returns those outputs. The descriptors are shared by every call and are torn down only
 * by dispose.
 */
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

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
import org.solnonix.net.core.ParameterInt;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;

/**
 * Holds one Action descriptor per remote action as instance state. The parameter order declared in
 * the constructor is the contract that every input index in the beginX methods and every output
 * index in the endX methods relies on.
 */
public class CpProxyXiaomiComPlaylist1 extends CpProxy implements ICpProxyXiaomiComPlaylist1
{
    /**
     * Built once in the constructor and reused by every invocation of its action; dispose destroys
     * each of these, so no invocation should be started once dispose has run.
     */
    private Action iActionCreate;
    private Action iActionAddURI;
    private Action iActionSaveQueue;
    private Action iActionSyncQueue;
    private Action iActionReorder;
    private Action iActionRename;
    private Action iActionDelete;
    private Action iActionReorderPlaylists;

    public CpProxyXiaomiComPlaylist1(CpDevice aDevice)
    {
        // Names the remote service by domain, type and version 1 and binds the proxy to aDevice;
        // iService and iHandle, used below without being declared here, come from CpProxy.
        super("xiaomi-com", "Playlist", 1, aDevice);

        // This single list instance is passed to every string parameter of every action below and
        // is left empty here.
        List<String> allowedValues = new LinkedList<String>();


        // The positions declared here are reused by index: beginCreate sets inputs 0 to 3 and
        // endCreate reads outputs 0 to 3. Inserting or reordering a parameter shifts every later
        // index and can make the casts in beginCreate fail once the types no longer line up.
        iActionCreate = new Action("Create");
        iActionCreate.addInputParameter(new ParameterUint("InstanceID"));
        iActionCreate.addInputParameter(new ParameterString("Title", allowedValues));
        iActionCreate.addInputParameter(new ParameterString("EnqueuedURI", allowedValues));
        iActionCreate.addInputParameter(new ParameterString("EnqueuedURIMetaData", allowedValues));
        // The outputs are three unsigned values and one string, with the string at position 2, so
        // endCreate must read position 2 with getOutputString and the others with getOutputUint.
        iActionCreate.addOutputParameter(new ParameterUint("NumTracksAdded"));
        iActionCreate.addOutputParameter(new ParameterUint("NewLength"));
        iActionCreate.addOutputParameter(new ParameterString("AssignedObjectID", allowedValues));
        iActionCreate.addOutputParameter(new ParameterUint("NewUpdateID"));


        // AddURI takes two unsigned longs besides InstanceID, UpdateID at input 2 and AddAtIndex
        // at input 5. beginAddURI places aUpdateID and aAddAtIndex into exactly those slots, and
        // because both are long the compiler would not catch a swap.
        iActionAddURI = new Action("AddURI");
        iActionAddURI.addInputParameter(new ParameterUint("InstanceID"));
        iActionAddURI.addInputParameter(new ParameterString("ObjectID", allowedValues));
        iActionAddURI.addInputParameter(new ParameterUint("UpdateID"));
        iActionAddURI.addInputParameter(new ParameterString("EnqueuedURI", allowedValues));
        iActionAddURI.addInputParameter(new ParameterString("EnqueuedURIMetaData", allowedValues));
        iActionAddURI.addInputParameter(new ParameterUint("AddAtIndex"));
        iActionAddURI.addOutputParameter(new ParameterUint("NumTracksAdded"));
        iActionAddURI.addOutputParameter(new ParameterUint("NewLength"));
        iActionAddURI.addOutputParameter(new ParameterUint("NewUpdateID"));


        // SaveQueue declares a single string output, so syncSaveQueue and endSaveQueue return that
        // String directly instead of a container object.
        iActionSaveQueue = new Action("SaveQueue");
        iActionSaveQueue.addInputParameter(new ParameterUint("InstanceID"));
        iActionSaveQueue.addInputParameter(new ParameterString("Title", allowedValues));
        iActionSaveQueue.addInputParameter(new ParameterString("ObjectID", allowedValues));
        iActionSaveQueue.addOutputParameter(new ParameterString("AssignedObjectID", allowedValues));


        // SyncQueue has two string inputs, QueueObjectID at position 1 and PlaylistObjectID at
        // position 2, and one unsigned output that endSyncQueue reads at position 0.
        iActionSyncQueue = new Action("SyncQueue");
        iActionSyncQueue.addInputParameter(new ParameterUint("InstanceID"));
        iActionSyncQueue.addInputParameter(new ParameterString("QueueObjectID", allowedValues));
        iActionSyncQueue.addInputParameter(new ParameterString("PlaylistObjectID", allowedValues));
        iActionSyncQueue.addOutputParameter(new ParameterUint("NewPlaylistUpdateID"));


        iActionReorder = new Action("Reorder");
        iActionReorder.addInputParameter(new ParameterUint("InstanceID"));
        iActionReorder.addInputParameter(new ParameterString("ObjectID", allowedValues));
        iActionReorder.addInputParameter(new ParameterUint("UpdateID"));
        iActionReorder.addInputParameter(new ParameterString("TrackList", allowedValues));
        iActionReorder.addInputParameter(new ParameterString("NewPositionList", allowedValues));
        // LengthChange is declared signed (ParameterInt), unlike every other numeric output here,
        // so endReorder reads it with getOutputInt into an int that may be negative.
        iActionReorder.addOutputParameter(new ParameterInt("LengthChange"));
        iActionReorder.addOutputParameter(new ParameterUint("NewLength"));
        iActionReorder.addOutputParameter(new ParameterUint("NewUpdateID"));


        iActionRename = new Action("Rename");
        iActionRename.addInputParameter(new ParameterUint("InstanceID"));
        iActionRename.addInputParameter(new ParameterString("ObjectID", allowedValues));
        iActionRename.addInputParameter(new ParameterString("Title", allowedValues));
        iActionRename.addInputParameter(new ParameterUint("UpdateID"));
        iActionRename.addOutputParameter(new ParameterUint("NewUpdateID"));


        // Delete declares inputs only, so beginDelete adds no outputs and endDelete only checks
        // the handle for an error.
        iActionDelete = new Action("Delete");
        iActionDelete.addInputParameter(new ParameterUint("InstanceID"));
        iActionDelete.addInputParameter(new ParameterString("ObjectID", allowedValues));


        // ReorderPlaylists mirrors Reorder in shape, with its string list at input 3 under the
        // name Playlists and the same three outputs, including a signed LengthChange at position
        // 0.
        iActionReorderPlaylists = new Action("ReorderPlaylists");
        iActionReorderPlaylists.addInputParameter(new ParameterUint("InstanceID"));
        iActionReorderPlaylists.addInputParameter(new ParameterString("ObjectID", allowedValues));
        iActionReorderPlaylists.addInputParameter(new ParameterUint("UpdateID"));
        iActionReorderPlaylists.addInputParameter(new ParameterString("Playlists", allowedValues));
        iActionReorderPlaylists.addInputParameter(new ParameterString("NewPositionList", allowedValues));
        iActionReorderPlaylists.addOutputParameter(new ParameterInt("LengthChange"));
        iActionReorderPlaylists.addOutputParameter(new ParameterUint("NewLength"));
        iActionReorderPlaylists.addOutputParameter(new ParameterUint("NewUpdateID"));

    }
    
   // synchronous version of action Create
    public Create syncCreate(long aInstanceID, String aTitle, String aEnqueuedURI, String aEnqueuedURIMetaData)
    {
        // The helper's listener is handed to beginCreate. The helper's result fields are filled by
        // its completeRequest through endCreate, so they are read only after waitToComplete and
        // reportError have both returned.
        SyncCreateXiaomiComPlaylist1 sync = new SyncCreateXiaomiComPlaylist1(this);
        beginCreate(aInstanceID, aTitle, aEnqueuedURI, aEnqueuedURIMetaData, sync.getListener());
        sync.waitToComplete();
        sync.reportError();

        return new Create(sync.getNumTracksAdded(), sync.getNewLength(), sync.getAssignedObjectID(), sync.getNewUpdateID());
    }

    // asynchronous version of action Create
    public void beginCreate(long aInstanceID, String aTitle, String aEnqueuedURI, String aEnqueuedURIMetaData, ICpProxyListener aListener)
    {
        // The invocation is tied to aListener. In syncCreate this is the sync helper's listener,
        // which lets the helper finish the call through endCreate.
        Invocation invocation = iService.getInvocation(iActionCreate, aListener);
        
        // Each argument wraps the parameter at the same index the constructor declared. The cast
        // must match that declared type: unsigned at 0 and string at 1 to 3.
        invocation.addInput(new ArgumentUint((ParameterUint) iActionCreate.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString) iActionCreate.getInputParameter(1), aTitle));
        invocation.addInput(new ArgumentString((ParameterString) iActionCreate.getInputParameter(2), aEnqueuedURI));
        invocation.addInput(new ArgumentString((ParameterString) iActionCreate.getInputParameter(3), aEnqueuedURIMetaData));
        
        // Output slots are added in declaration order with no values, so endCreate can read them
        // back at indexes 0 to 3.
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionCreate.getOutputParameter(0)));
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionCreate.getOutputParameter(1)));
        invocation.addOutput(new ArgumentString((ParameterString) iActionCreate.getOutputParameter(2)));
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionCreate.getOutputParameter(3)));
        
        // No handle is returned here; the outcome reaches the caller only through aListener,
        // followed by a call to endCreate with the handle.
        iService.invokeAction(invocation);
    }

    public Create endCreate(long aAsyncHandle)
    {
        // A non-null ProxyError marks a failed remote call. It is thrown as is, and since no
        // throws clause is declared it must be unchecked, so no outputs are read from a failed
        // handle.
        ProxyError e = Invocation.error(aAsyncHandle);
        if (e != null)
        {
            throw e;
        }
        
        // Positions follow beginCreate: 0 is tracks added, 1 the new length, 2 the assigned object
        // id as a string, and 3 the new update id.
        long numTracksAdded = Invocation.getOutputUint(aAsyncHandle, 0);
        long newLength = Invocation.getOutputUint(aAsyncHandle, 1);
        String assignedObjectID = Invocation.getOutputString(aAsyncHandle, 2);
        long newUpdateID = Invocation.getOutputUint(aAsyncHandle, 3);
        
        return new Create(numTracksAdded, newLength, assignedObjectID, newUpdateID);
    }
    
   // synchronous version of action AddURI
    public AddURI syncAddURI(long aInstanceID, String aObjectID, long aUpdateID, String aEnqueuedURI, String aEnqueuedURIMetaData, long aAddAtIndex)
    {
        // Blocks in the same order as syncCreate: begin with the helper's listener, wait, report
        // an error, and only then copy the three values the helper collected through endAddURI.
        SyncAddURIXiaomiComPlaylist1 sync = new SyncAddURIXiaomiComPlaylist1(this);
        beginAddURI(aInstanceID, aObjectID, aUpdateID, aEnqueuedURI, aEnqueuedURIMetaData, aAddAtIndex, sync.getListener());
        sync.waitToComplete();
        sync.reportError();

        return new AddURI(sync.getNumTracksAdded(), sync.getNewLength(), sync.getNewUpdateID());
    }

    // asynchronous version of action AddURI
    public void beginAddURI(long aInstanceID, String aObjectID, long aUpdateID, String aEnqueuedURI, String aEnqueuedURIMetaData, long aAddAtIndex, ICpProxyListener aListener)
    {
        // aListener receives the completion. The six inputs below must be added in the
        // constructor's order: instance, object id, update id, URI, metadata and index.
        Invocation invocation = iService.getInvocation(iActionAddURI, aListener);
        
        invocation.addInput(new ArgumentUint((ParameterUint) iActionAddURI.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString) iActionAddURI.getInputParameter(1), aObjectID));
        invocation.addInput(new ArgumentUint((ParameterUint) iActionAddURI.getInputParameter(2), aUpdateID));
        invocation.addInput(new ArgumentString((ParameterString) iActionAddURI.getInputParameter(3), aEnqueuedURI));
        invocation.addInput(new ArgumentString((ParameterString) iActionAddURI.getInputParameter(4), aEnqueuedURIMetaData));
        // AddAtIndex fills the last input slot, 5, and is cast to ParameterUint like InstanceID
        // and UpdateID.
        invocation.addInput(new ArgumentUint((ParameterUint) iActionAddURI.getInputParameter(5), aAddAtIndex));
        
        // All three AddURI outputs are unsigned, so every slot uses ArgumentUint and endAddURI
        // reads each one with getOutputUint.
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionAddURI.getOutputParameter(0)));
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionAddURI.getOutputParameter(1)));
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionAddURI.getOutputParameter(2)));
        
        iService.invokeAction(invocation);
    }

    public AddURI endAddURI(long aAsyncHandle)
    {
        // Throws the recorded ProxyError before any output is touched, so a failed call never
        // yields an AddURI container.
        ProxyError e = Invocation.error(aAsyncHandle);
        if (e != null)
        {
            throw e;
        }
        
        // Indexes match the three addOutput calls in beginAddURI: 0 tracks added, 1 new length, 2
        // new update id.
        long numTracksAdded = Invocation.getOutputUint(aAsyncHandle, 0);
        long newLength = Invocation.getOutputUint(aAsyncHandle, 1);
        long newUpdateID = Invocation.getOutputUint(aAsyncHandle, 2);
        
        return new AddURI(numTracksAdded, newLength, newUpdateID);
    }
    
   // synchronous version of action SaveQueue
    public String syncSaveQueue(long aInstanceID, String aTitle, String aObjectID)
    {
        // Returns the single output directly as a String. The value comes from the helper, which
        // stores what endSaveQueue returned when its completeRequest ran.
        SyncSaveQueueXiaomiComPlaylist1 sync = new SyncSaveQueueXiaomiComPlaylist1(this);
        beginSaveQueue(aInstanceID, aTitle, aObjectID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();

        return sync.getAssignedObjectID();
    }

    // asynchronous version of action SaveQueue
    public void beginSaveQueue(long aInstanceID, String aTitle, String aObjectID, ICpProxyListener aListener)
    {
        // SaveQueue sends an unsigned instance id and two strings, Title at 1 and ObjectID at 2,
        // and expects one string output at 0.
        Invocation invocation = iService.getInvocation(iActionSaveQueue, aListener);
        
        invocation.addInput(new ArgumentUint((ParameterUint) iActionSaveQueue.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString) iActionSaveQueue.getInputParameter(1), aTitle));
        invocation.addInput(new ArgumentString((ParameterString) iActionSaveQueue.getInputParameter(2), aObjectID));
        
        invocation.addOutput(new ArgumentString((ParameterString) iActionSaveQueue.getOutputParameter(0)));
        
        iService.invokeAction(invocation);
    }

    public String endSaveQueue(long aAsyncHandle)
    {
        // On error the ProxyError propagates; otherwise the single string output at index 0 is
        // returned.
        ProxyError e = Invocation.error(aAsyncHandle);
        if (e != null)
        {
            throw e;
        }
        
        String assignedObjectID = Invocation.getOutputString(aAsyncHandle, 0);
        
        return assignedObjectID;
    }
    
   // synchronous version of action SyncQueue
    public long syncSyncQueue(long aInstanceID, String aQueueObjectID, String aPlaylistObjectID)
    {
        // Same blocking sequence as the other sync methods. The one unsigned output is returned as
        // a long taken from the helper after the wait.
        SyncSyncQueueXiaomiComPlaylist1 sync = new SyncSyncQueueXiaomiComPlaylist1(this);
        beginSyncQueue(aInstanceID, aQueueObjectID, aPlaylistObjectID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();

        return sync.getNewPlaylistUpdateID();
    }

    // asynchronous version of action SyncQueue
    public void beginSyncQueue(long aInstanceID, String aQueueObjectID, String aPlaylistObjectID, ICpProxyListener aListener)
    {
        // QueueObjectID goes into input 1 and PlaylistObjectID into input 2; both are strings, so
        // a swap would not be caught at compile time.
        Invocation invocation = iService.getInvocation(iActionSyncQueue, aListener);
        
        invocation.addInput(new ArgumentUint((ParameterUint) iActionSyncQueue.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString) iActionSyncQueue.getInputParameter(1), aQueueObjectID));
        invocation.addInput(new ArgumentString((ParameterString) iActionSyncQueue.getInputParameter(2), aPlaylistObjectID));
        
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionSyncQueue.getOutputParameter(0)));
        
        iService.invokeAction(invocation);
    }

    public long endSyncQueue(long aAsyncHandle)
    {
        // A failed handle throws here; otherwise output 0 is the new playlist update id.
        ProxyError e = Invocation.error(aAsyncHandle);
        if (e != null)
        {
            throw e;
        }
        
        long newPlaylistUpdateID = Invocation.getOutputUint(aAsyncHandle, 0);
        
        return newPlaylistUpdateID;
    }
    
   // synchronous version of action Reorder
    public Reorder syncReorder(long aInstanceID, String aObjectID, long aUpdateID, String aTrackList, String aNewPositionList)
    {
        // Blocks, then packs the helper's signed length change together with the two unsigned
        // values into a new Reorder.
        SyncReorderXiaomiComPlaylist1 sync = new SyncReorderXiaomiComPlaylist1(this);
        beginReorder(aInstanceID, aObjectID, aUpdateID, aTrackList, aNewPositionList, sync.getListener());
        sync.waitToComplete();
        sync.reportError();

        return new Reorder(sync.getLengthChange(), sync.getNewLength(), sync.getNewUpdateID());
    }

    // asynchronous version of action Reorder
    public void beginReorder(long aInstanceID, String aObjectID, long aUpdateID, String aTrackList, String aNewPositionList, ICpProxyListener aListener)
    {
        // Reorder sends two string lists, TrackList at 3 and NewPositionList at 4, next to the
        // object id and update id; the service interprets their format.
        Invocation invocation = iService.getInvocation(iActionReorder, aListener);
        
        invocation.addInput(new ArgumentUint((ParameterUint) iActionReorder.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString) iActionReorder.getInputParameter(1), aObjectID));
        invocation.addInput(new ArgumentUint((ParameterUint) iActionReorder.getInputParameter(2), aUpdateID));
        invocation.addInput(new ArgumentString((ParameterString) iActionReorder.getInputParameter(3), aTrackList));
        invocation.addInput(new ArgumentString((ParameterString) iActionReorder.getInputParameter(4), aNewPositionList));
        
        // Output 0 is the signed LengthChange, so it uses ArgumentInt and ParameterInt, while
        // outputs 1 and 2 stay unsigned.
        invocation.addOutput(new ArgumentInt((ParameterInt) iActionReorder.getOutputParameter(0)));
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionReorder.getOutputParameter(1)));
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionReorder.getOutputParameter(2)));
        
        iService.invokeAction(invocation);
    }

    public Reorder endReorder(long aAsyncHandle)
    {
        // Errors are thrown before reading, so getOutputInt is never called on a failed handle.
        ProxyError e = Invocation.error(aAsyncHandle);
        if (e != null)
        {
            throw e;
        }
        
        // getOutputInt at 0 matches the ArgumentInt slot; reading it with getOutputUint would not
        // match the type declared for that slot.
        int lengthChange = Invocation.getOutputInt(aAsyncHandle, 0);
        long newLength = Invocation.getOutputUint(aAsyncHandle, 1);
        long newUpdateID = Invocation.getOutputUint(aAsyncHandle, 2);
        
        return new Reorder(lengthChange, newLength, newUpdateID);
    }
    
   // synchronous version of action Rename
    public long syncRename(long aInstanceID, String aObjectID, String aTitle, long aUpdateID)
    {
        // Rename has one unsigned output, returned as a long after the helper has been filled by
        // endRename.
        SyncRenameXiaomiComPlaylist1 sync = new SyncRenameXiaomiComPlaylist1(this);
        beginRename(aInstanceID, aObjectID, aTitle, aUpdateID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();

        return sync.getNewUpdateID();
    }

    // asynchronous version of action Rename
    public void beginRename(long aInstanceID, String aObjectID, String aTitle, long aUpdateID, ICpProxyListener aListener)
    {
        // Inputs keep the constructor's order: instance id at 0, object id at 1, new title at 2
        // and expected update id at 3. The two strings are adjacent and could be swapped silently.
        Invocation invocation = iService.getInvocation(iActionRename, aListener);
        
        invocation.addInput(new ArgumentUint((ParameterUint) iActionRename.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString) iActionRename.getInputParameter(1), aObjectID));
        invocation.addInput(new ArgumentString((ParameterString) iActionRename.getInputParameter(2), aTitle));
        invocation.addInput(new ArgumentUint((ParameterUint) iActionRename.getInputParameter(3), aUpdateID));
        
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionRename.getOutputParameter(0)));
        
        iService.invokeAction(invocation);
    }

    public long endRename(long aAsyncHandle)
    {
        // Throws on a failed call; otherwise the single unsigned output at 0 is the new update id.
        ProxyError e = Invocation.error(aAsyncHandle);
        if (e != null)
        {
            throw e;
        }
        
        long newUpdateID = Invocation.getOutputUint(aAsyncHandle, 0);
        
        return newUpdateID;
    }
    
   // synchronous version of action Delete
    public void syncDelete(long aInstanceID, String aObjectID)
    {
        // Delete yields no outputs, so this method's only observable effects are blocking until
        // completion and reportError.
        SyncDeleteXiaomiComPlaylist1 sync = new SyncDeleteXiaomiComPlaylist1(this);
        beginDelete(aInstanceID, aObjectID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();

    }

    // asynchronous version of action Delete
    public void beginDelete(long aInstanceID, String aObjectID, ICpProxyListener aListener)
    {
        // Only two inputs are set and no output slots are added, matching the Delete descriptor
        // built in the constructor.
        Invocation invocation = iService.getInvocation(iActionDelete, aListener);
        
        invocation.addInput(new ArgumentUint((ParameterUint) iActionDelete.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString) iActionDelete.getInputParameter(1), aObjectID));
        
        iService.invokeAction(invocation);
    }

    public void endDelete(long aAsyncHandle)
    {
        // The only work is surfacing a recorded ProxyError; a successful handle leaves nothing to
        // read.
        ProxyError e = Invocation.error(aAsyncHandle);
        if (e != null)
        {
            throw e;
        }
        
    }
    
   // synchronous version of action ReorderPlaylists
    public ReorderPlaylists syncReorderPlaylists(long aInstanceID, String aObjectID, long aUpdateID, String aPlaylists, String aNewPositionList)
    {
        // Blocks like syncReorder and builds a ReorderPlaylists from the helper's three copied
        // outputs after waitToComplete and reportError return.
        SyncReorderPlaylistsXiaomiComPlaylist1 sync = new SyncReorderPlaylistsXiaomiComPlaylist1(this);
        beginReorderPlaylists(aInstanceID, aObjectID, aUpdateID, aPlaylists, aNewPositionList, sync.getListener());
        sync.waitToComplete();
        sync.reportError();

        return new ReorderPlaylists(sync.getLengthChange(), sync.getNewLength(), sync.getNewUpdateID());
    }

    // asynchronous version of action ReorderPlaylists
    public void beginReorderPlaylists(long aInstanceID, String aObjectID, long aUpdateID, String aPlaylists, String aNewPositionList, ICpProxyListener aListener)
    {
        // The five inputs and three outputs follow the ReorderPlaylists descriptor, with
        // aPlaylists in slot 3 and aNewPositionList in slot 4.
        Invocation invocation = iService.getInvocation(iActionReorderPlaylists, aListener);
        
        invocation.addInput(new ArgumentUint((ParameterUint) iActionReorderPlaylists.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString) iActionReorderPlaylists.getInputParameter(1), aObjectID));
        invocation.addInput(new ArgumentUint((ParameterUint) iActionReorderPlaylists.getInputParameter(2), aUpdateID));
        invocation.addInput(new ArgumentString((ParameterString) iActionReorderPlaylists.getInputParameter(3), aPlaylists));
        invocation.addInput(new ArgumentString((ParameterString) iActionReorderPlaylists.getInputParameter(4), aNewPositionList));
        
        // Slot 0 is signed, as in Reorder, and the other two slots are unsigned.
        invocation.addOutput(new ArgumentInt((ParameterInt) iActionReorderPlaylists.getOutputParameter(0)));
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionReorderPlaylists.getOutputParameter(1)));
        invocation.addOutput(new ArgumentUint((ParameterUint) iActionReorderPlaylists.getOutputParameter(2)));
        
        iService.invokeAction(invocation);
    }

    public ReorderPlaylists endReorderPlaylists(long aAsyncHandle)
    {
        // Throws the call's ProxyError, if any, before any output is read.
        ProxyError e = Invocation.error(aAsyncHandle);
        if (e != null)
        {
            throw e;
        }
        
        // Reads the signed change at 0, then the new length at 1 and the new update id at 2, in
        // the order beginReorderPlaylists added them.
        int lengthChange = Invocation.getOutputInt(aAsyncHandle, 0);
        long newLength = Invocation.getOutputUint(aAsyncHandle, 1);
        long newUpdateID = Invocation.getOutputUint(aAsyncHandle, 2);
        
        return new ReorderPlaylists(lengthChange, newLength, newUpdateID);
    }
    

    /**
     * Releases the proxy and all eight action descriptors at most once. For example, a first call
     * with a nonzero iHandle disposes everything and sets iHandle to 0, and any later call returns
     * at once.
     */
    public void dispose()
    {
        // Locking on this makes two concurrent dispose calls run one after the other, so only one
        // of them can get past the iHandle check.
        synchronized (this)
        {
            // A zero handle means dispose has already run; returning here keeps disposeProxy and
            // the destroy calls from being repeated.
            if (iHandle == 0)
                return;
                
            // The proxy is disposed and its handle cleared before the descriptors are destroyed,
            // and the handle is zeroed while the lock is still held.
            disposeProxy();
            iHandle = 0;

            // Each of the eight descriptors built in the constructor is destroyed here; an action
            // added to the constructor needs a matching destroy call.
            iActionCreate.destroy();
            iActionAddURI.destroy();
            iActionSaveQueue.destroy();
            iActionSyncQueue.destroy();
            iActionReorder.destroy();
            iActionRename.destroy();
            iActionDelete.destroy();
            iActionReorderPlaylists.destroy();
        }
    }

    
    /**
    * Container for arguments to endCreate method of CpProxyXiaomiComPlaylist1.
    */
    public class Create
    {
        private long iNumTracksAdded;
        private long iNewLength;
        private String iAssignedObjectID;
        private long iNewUpdateID;    

        /**
         * Create is a non-static inner class, so it is bound to a proxy instance. Inside the
         * proxy, new Create(...) uses this; code outside would need proxy.new Create(...).
         */
        public Create(long aNumTracksAdded, long aNewLength, String aAssignedObjectID, long aNewUpdateID)
        {
            iNumTracksAdded = aNumTracksAdded;
            iNewLength = aNewLength;
            iAssignedObjectID = aAssignedObjectID;
            iNewUpdateID = aNewUpdateID;    
        }

        // argument NumTracksAdded
        public long getNumTracksAdded()
        {
            return iNumTracksAdded;
        }

        // argument NewLength
        public long getNewLength()
        {
            return iNewLength;
        }

        // argument AssignedObjectID
        public String getAssignedObjectID()
        {
            return iAssignedObjectID;
        }

        // argument NewUpdateID
        public long getNewUpdateID()
        {
            return iNewUpdateID;
        }
    
    }
    
    /**
    * Container for arguments to endAddURI method of CpProxyXiaomiComPlaylist1.
    */
    public class AddURI
    {
        private long iNumTracksAdded;
        private long iNewLength;
        private long iNewUpdateID;    

        /**
         * Stores the three unsigned AddURI outputs unchanged; values are held as long, as read by
         * getOutputUint.
         */
        public AddURI(long aNumTracksAdded, long aNewLength, long aNewUpdateID)
        {
            iNumTracksAdded = aNumTracksAdded;
            iNewLength = aNewLength;
            iNewUpdateID = aNewUpdateID;    
        }

        // argument NumTracksAdded
        public long getNumTracksAdded()
        {
            return iNumTracksAdded;
        }

        // argument NewLength
        public long getNewLength()
        {
            return iNewLength;
        }

        // argument NewUpdateID
        public long getNewUpdateID()
        {
            return iNewUpdateID;
        }
    
    }
    
    /**
    * Container for arguments to endReorder method of CpProxyXiaomiComPlaylist1.
    */
    public class Reorder
    {
        private int iLengthChange;
        private long iNewLength;
        private long iNewUpdateID;    

        /**
         * aLengthChange is the signed output and may be negative, while the length and update id
         * are unsigned values held in long.
         */
        public Reorder(int aLengthChange, long aNewLength, long aNewUpdateID)
        {
            iLengthChange = aLengthChange;
            iNewLength = aNewLength;
            iNewUpdateID = aNewUpdateID;    
        }

        // argument LengthChange
        public int getLengthChange()
        {
            return iLengthChange;
        }

        // argument NewLength
        public long getNewLength()
        {
            return iNewLength;
        }

        // argument NewUpdateID
        public long getNewUpdateID()
        {
            return iNewUpdateID;
        }
    
    }
    
    /**
    * Container for arguments to endReorderPlaylists method of CpProxyXiaomiComPlaylist1.
    */
    public class ReorderPlaylists
    {
        private int iLengthChange;
        private long iNewLength;
        private long iNewUpdateID;    

        /**
         * Same layout as Reorder: a signed change plus unsigned length and update id, copied
         * unchanged from endReorderPlaylists.
         */
        public ReorderPlaylists(int aLengthChange, long aNewLength, long aNewUpdateID)
        {
            iLengthChange = aLengthChange;
            iNewLength = aNewLength;
            iNewUpdateID = aNewUpdateID;    
        }

        // argument LengthChange
        public int getLengthChange()
        {
            return iLengthChange;
        }

        // argument NewLength
        public long getNewLength()
        {
            return iNewLength;
        }

        // argument NewUpdateID
        public long getNewUpdateID()
        {
            return iNewUpdateID;
        }
    
    }
    
    
}

/**
 * Package-private view of the proxy that exposes only the blocking calls and dispose; the
 * begin/end pairs are reachable only through the class itself.
 */
interface ICpProxyXiaomiComPlaylist1
{
    CpProxyXiaomiComPlaylist1.Create syncCreate(long aInstanceID, String aTitle, String aEnqueuedURI, String aEnqueuedURIMetaData);
    CpProxyXiaomiComPlaylist1.AddURI syncAddURI(long aInstanceID, String aObjectID, long aUpdateID, String aEnqueuedURI, String aEnqueuedURIMetaData, long aAddAtIndex);
    String syncSaveQueue(long aInstanceID, String aTitle, String aObjectID);
    long syncSyncQueue(long aInstanceID, String aQueueObjectID, String aPlaylistObjectID);
    CpProxyXiaomiComPlaylist1.Reorder syncReorder(long aInstanceID, String aObjectID, long aUpdateID, String aTrackList, String aNewPositionList);
    long syncRename(long aInstanceID, String aObjectID, String aTitle, long aUpdateID);
    void syncDelete(long aInstanceID, String aObjectID);
    CpProxyXiaomiComPlaylist1.ReorderPlaylists syncReorderPlaylists(long aInstanceID, String aObjectID, long aUpdateID, String aPlaylists, String aNewPositionList);
    void dispose();
}

/**
 * Sync helper for Create. completeRequest finishes the call through endCreate and copies the four
 * outputs into fields, which syncCreate then reads through the getters.
 */
class SyncCreateXiaomiComPlaylist1 extends SyncProxyAction
{
    private CpProxyXiaomiComPlaylist1 iService;
    private long iNumTracksAdded;
    private long iNewLength;
    private String iAssignedObjectID;
    private long iNewUpdateID;

    public SyncCreateXiaomiComPlaylist1(CpProxyXiaomiComPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    public long getNumTracksAdded() { return iNumTracksAdded; }
    public long getNewLength() { return iNewLength; }
    public String getAssignedObjectID() { return iAssignedObjectID; }
    public long getNewUpdateID() { return iNewUpdateID; }
    /**
     * Takes the completed handle and calls endCreate. If that throws a ProxyError, none of the
     * fields below are assigned and they keep their defaults.
     */
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyXiaomiComPlaylist1.Create result = iService.endCreate(aAsyncHandle);
        iNumTracksAdded = result.getNumTracksAdded();
        iNewLength = result.getNewLength();
        iAssignedObjectID = result.getAssignedObjectID();
        iNewUpdateID = result.getNewUpdateID();
    }
}

/**
 * Sync helper for AddURI; it holds the proxy so completeRequest can call endAddURI and keep the
 * three unsigned results.
 */
class SyncAddURIXiaomiComPlaylist1 extends SyncProxyAction
{
    private CpProxyXiaomiComPlaylist1 iService;
    private long iNumTracksAdded;
    private long iNewLength;
    private long iNewUpdateID;

    public SyncAddURIXiaomiComPlaylist1(CpProxyXiaomiComPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    public long getNumTracksAdded() { return iNumTracksAdded; }
    public long getNewLength() { return iNewLength; }
    public long getNewUpdateID() { return iNewUpdateID; }
    /**
     * Copies the outputs from the AddURI container; a ProxyError from endAddURI stops it before
     * any field is set.
     */
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyXiaomiComPlaylist1.AddURI result = iService.endAddURI(aAsyncHandle);
        iNumTracksAdded = result.getNumTracksAdded();
        iNewLength = result.getNewLength();
        iNewUpdateID = result.getNewUpdateID();
    }
}

/**
 * Sync helper for SaveQueue that keeps only the returned object id string.
 */
class SyncSaveQueueXiaomiComPlaylist1 extends SyncProxyAction
{
    private CpProxyXiaomiComPlaylist1 iService;
    private String iAssignedObjectID;

    public SyncSaveQueueXiaomiComPlaylist1(CpProxyXiaomiComPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    public String getAssignedObjectID() { return iAssignedObjectID; }
    /**
     * Stores endSaveQueue's result directly, because that action has a single output.
     */
    protected void completeRequest(long aAsyncHandle)
    {
        iAssignedObjectID = iService.endSaveQueue(aAsyncHandle);
    }
}

/**
 * Sync helper for SyncQueue that keeps the single unsigned update id.
 */
class SyncSyncQueueXiaomiComPlaylist1 extends SyncProxyAction
{
    private CpProxyXiaomiComPlaylist1 iService;
    private long iNewPlaylistUpdateID;

    public SyncSyncQueueXiaomiComPlaylist1(CpProxyXiaomiComPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    public long getNewPlaylistUpdateID() { return iNewPlaylistUpdateID; }
    /**
     * Stores the value from endSyncQueue; the field stays 0 if that call throws.
     */
    protected void completeRequest(long aAsyncHandle)
    {
        iNewPlaylistUpdateID = iService.endSyncQueue(aAsyncHandle);
    }
}

/**
 * Sync helper for Reorder. It keeps the signed length change as an int and the other two outputs
 * as long.
 */
class SyncReorderXiaomiComPlaylist1 extends SyncProxyAction
{
    private CpProxyXiaomiComPlaylist1 iService;
    private int iLengthChange;
    private long iNewLength;
    private long iNewUpdateID;

    public SyncReorderXiaomiComPlaylist1(CpProxyXiaomiComPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    public int getLengthChange() { return iLengthChange; }
    public long getNewLength() { return iNewLength; }
    public long getNewUpdateID() { return iNewUpdateID; }
    /**
     * Unpacks the Reorder container into fields so syncReorder can rebuild a new container from
     * the getters.
     */
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyXiaomiComPlaylist1.Reorder result = iService.endReorder(aAsyncHandle);
        iLengthChange = result.getLengthChange();
        iNewLength = result.getNewLength();
        iNewUpdateID = result.getNewUpdateID();
    }
}

/**
 * Sync helper for Rename that keeps only the new update id.
 */
class SyncRenameXiaomiComPlaylist1 extends SyncProxyAction
{
    private CpProxyXiaomiComPlaylist1 iService;
    private long iNewUpdateID;

    public SyncRenameXiaomiComPlaylist1(CpProxyXiaomiComPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    public long getNewUpdateID() { return iNewUpdateID; }
    /**
     * Stores endRename's single result; a thrown ProxyError leaves it at 0.
     */
    protected void completeRequest(long aAsyncHandle)
    {
        iNewUpdateID = iService.endRename(aAsyncHandle);
    }
}

/**
 * Sync helper for Delete with no result fields, since the action has no outputs.
 */
class SyncDeleteXiaomiComPlaylist1 extends SyncProxyAction
{
    private CpProxyXiaomiComPlaylist1 iService;

    public SyncDeleteXiaomiComPlaylist1(CpProxyXiaomiComPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    /**
     * Calls endDelete only to raise a recorded error; there is nothing to store.
     */
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endDelete(aAsyncHandle);
    }
}

/**
 * Sync helper for ReorderPlaylists, shaped like the Reorder helper with a signed length change.
 */
class SyncReorderPlaylistsXiaomiComPlaylist1 extends SyncProxyAction
{
    private CpProxyXiaomiComPlaylist1 iService;
    private int iLengthChange;
    private long iNewLength;
    private long iNewUpdateID;

    public SyncReorderPlaylistsXiaomiComPlaylist1(CpProxyXiaomiComPlaylist1 aProxy)
    {
        iService = aProxy;
    }
    public int getLengthChange() { return iLengthChange; }
    public long getNewLength() { return iNewLength; }
    public long getNewUpdateID() { return iNewUpdateID; }
    /**
     * Copies the three outputs from endReorderPlaylists; none are set if that call throws.
     */
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyXiaomiComPlaylist1.ReorderPlaylists result = iService.endReorderPlaylists(aAsyncHandle);
        iLengthChange = result.getLengthChange();
        iNewLength = result.getNewLength();
        iNewUpdateID = result.getNewUpdateID();
    }
}
