// Replacement of a library proxy of the UPnP stack org.solnonix.net (served by no registry), in the form of its generated proxies.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.ArgumentUint;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.PropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.SyncProxyAction;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/**
 * Proxy for ContentDirectory version 1 under schemas-upnp-org: Browse, plus the evented SystemUpdateID,
 * ContainerUpdateIDs and TransferIDs.
 */
public class CpProxyUpnpOrgContentDirectory1 extends CpProxy implements ICpProxyUpnpOrgContentDirectory1
{
    private Action iActionBrowse;
    private IPropertyChangeListener iSystemUpdateIDChanged;
    private PropertyUint iSystemUpdateID;
    private IPropertyChangeListener iContainerUpdateIDsChanged;
    private PropertyString iContainerUpdateIDs;
    private IPropertyChangeListener iTransferIDsChanged;
    private PropertyString iTransferIDs;
    private Object iPropertyLock;

    public CpProxyUpnpOrgContentDirectory1(CpDevice aDevice)
    {
        super("schemas-upnp-org", "ContentDirectory", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionBrowse = new Action("Browse");
        iActionBrowse.addInputParameter(new ParameterString("ObjectID", allowedValues));
        iActionBrowse.addInputParameter(new ParameterString("BrowseFlag", allowedValues));
        iActionBrowse.addInputParameter(new ParameterString("Filter", allowedValues));
        iActionBrowse.addInputParameter(new ParameterUint("StartingIndex"));
        iActionBrowse.addInputParameter(new ParameterUint("RequestedCount"));
        iActionBrowse.addInputParameter(new ParameterString("SortCriteria", allowedValues));
        iActionBrowse.addOutputParameter(new ParameterString("Result", allowedValues));
        iActionBrowse.addOutputParameter(new ParameterUint("NumberReturned"));
        iActionBrowse.addOutputParameter(new ParameterUint("TotalMatches"));
        iActionBrowse.addOutputParameter(new ParameterUint("UpdateID"));

        iSystemUpdateIDChanged = new PropertyChangeListener();
        iSystemUpdateID = new PropertyUint("SystemUpdateID", new PropertyChangeListener() {
            public void notifyChange()
            {
                systemUpdateIDPropertyChanged();
            }
        });
        addProperty(iSystemUpdateID);

        iContainerUpdateIDsChanged = new PropertyChangeListener();
        iContainerUpdateIDs = new PropertyString("ContainerUpdateIDs", new PropertyChangeListener() {
            public void notifyChange()
            {
                containerUpdateIDsPropertyChanged();
            }
        });
        addProperty(iContainerUpdateIDs);

        iTransferIDsChanged = new PropertyChangeListener();
        iTransferIDs = new PropertyString("TransferIDs", new PropertyChangeListener() {
            public void notifyChange()
            {
                transferIDsPropertyChanged();
            }
        });
        addProperty(iTransferIDs);

        iPropertyLock = new Object();
    }

    public Browse syncBrowse(String aObjectID, String aBrowseFlag, String aFilter, long aStartingIndex, long aRequestedCount, String aSortCriteria)
    {
        SyncBrowseUpnpOrgContentDirectory1 sync = new SyncBrowseUpnpOrgContentDirectory1(this);
        beginBrowse(aObjectID, aBrowseFlag, aFilter, aStartingIndex, aRequestedCount, aSortCriteria, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new Browse(sync.getResult(), sync.getNumberReturned(), sync.getTotalMatches(), sync.getUpdateID());
    }

    public void beginBrowse(String aObjectID, String aBrowseFlag, String aFilter, long aStartingIndex, long aRequestedCount, String aSortCriteria, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionBrowse, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionBrowse.getInputParameter(0), aObjectID));
        invocation.addInput(new ArgumentString((ParameterString)iActionBrowse.getInputParameter(1), aBrowseFlag));
        invocation.addInput(new ArgumentString((ParameterString)iActionBrowse.getInputParameter(2), aFilter));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionBrowse.getInputParameter(3), aStartingIndex));
        invocation.addInput(new ArgumentUint((ParameterUint)iActionBrowse.getInputParameter(4), aRequestedCount));
        invocation.addInput(new ArgumentString((ParameterString)iActionBrowse.getInputParameter(5), aSortCriteria));
        invocation.addOutput(new ArgumentString((ParameterString)iActionBrowse.getOutputParameter(0)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionBrowse.getOutputParameter(1)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionBrowse.getOutputParameter(2)));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionBrowse.getOutputParameter(3)));
        iService.invokeAction(invocation);
    }

    public Browse endBrowse(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        String result = Invocation.getOutputString(aAsyncHandle, 0);
        long numberReturned = Invocation.getOutputUint(aAsyncHandle, 1);
        long totalMatches = Invocation.getOutputUint(aAsyncHandle, 2);
        long updateID = Invocation.getOutputUint(aAsyncHandle, 3);
        return new Browse(result, numberReturned, totalMatches, updateID);
    }

    public void setPropertySystemUpdateIDChanged(IPropertyChangeListener aSystemUpdateIDChanged)
    {
        synchronized (iPropertyLock)
        {
            iSystemUpdateIDChanged = aSystemUpdateIDChanged;
        }
    }

    private void systemUpdateIDPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iSystemUpdateIDChanged);
        }
    }

    public long getPropertySystemUpdateID()
    {
        propertyReadLock();
        long val = iSystemUpdateID.getValue();
        propertyReadUnlock();
        return val;
    }

    public void setPropertyContainerUpdateIDsChanged(IPropertyChangeListener aContainerUpdateIDsChanged)
    {
        synchronized (iPropertyLock)
        {
            iContainerUpdateIDsChanged = aContainerUpdateIDsChanged;
        }
    }

    private void containerUpdateIDsPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iContainerUpdateIDsChanged);
        }
    }

    public String getPropertyContainerUpdateIDs()
    {
        propertyReadLock();
        String val = iContainerUpdateIDs.getValue();
        propertyReadUnlock();
        return val;
    }

    public void setPropertyTransferIDsChanged(IPropertyChangeListener aTransferIDsChanged)
    {
        synchronized (iPropertyLock)
        {
            iTransferIDsChanged = aTransferIDsChanged;
        }
    }

    private void transferIDsPropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iTransferIDsChanged);
        }
    }

    public String getPropertyTransferIDs()
    {
        propertyReadLock();
        String val = iTransferIDs.getValue();
        propertyReadUnlock();
        return val;
    }

    public void dispose()
    {
        synchronized (this)
        {
            if (iHandle == 0)
                return;
            disposeProxy();
            iHandle = 0;
            iActionBrowse.destroy();
            iSystemUpdateID.destroy();
            iContainerUpdateIDs.destroy();
            iTransferIDs.destroy();
        }
    }

    public class Browse
    {
        private String iResult;
        private long iNumberReturned;
        private long iTotalMatches;
        private long iUpdateID;

        public Browse(String aResult, long aNumberReturned, long aTotalMatches, long aUpdateID)
        {
            iResult = aResult;
            iNumberReturned = aNumberReturned;
            iTotalMatches = aTotalMatches;
            iUpdateID = aUpdateID;
        }
        public String getResult() { return iResult; }
        public long getNumberReturned() { return iNumberReturned; }
        public long getTotalMatches() { return iTotalMatches; }
        public long getUpdateID() { return iUpdateID; }
    }
}

interface ICpProxyUpnpOrgContentDirectory1
{
    CpProxyUpnpOrgContentDirectory1.Browse syncBrowse(String aObjectID, String aBrowseFlag, String aFilter, long aStartingIndex, long aRequestedCount, String aSortCriteria);
    void dispose();
}

class SyncBrowseUpnpOrgContentDirectory1 extends SyncProxyAction
{
    private CpProxyUpnpOrgContentDirectory1 iService;
    private String iResult;
    private long iNumberReturned;
    private long iTotalMatches;
    private long iUpdateID;

    public SyncBrowseUpnpOrgContentDirectory1(CpProxyUpnpOrgContentDirectory1 aProxy)
    {
        iService = aProxy;
    }
    public String getResult() { return iResult; }
    public long getNumberReturned() { return iNumberReturned; }
    public long getTotalMatches() { return iTotalMatches; }
    public long getUpdateID() { return iUpdateID; }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyUpnpOrgContentDirectory1.Browse result = iService.endBrowse(aAsyncHandle);
        iResult = result.getResult();
        iNumberReturned = result.getNumberReturned();
        iTotalMatches = result.getTotalMatches();
        iUpdateID = result.getUpdateID();
    }
}
