// Replacement of a library proxy of the UPnP stack org.solnonix.net (served by no registry), in the form of its generated proxies.
package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentInt;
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
import org.solnonix.net.core.ParameterInt;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.ParameterUint;
import org.solnonix.net.core.PropertyString;

/**
 * Proxy for AVTransport version 1 under schemas-upnp-org: the actions the app calls, each with sync, begin and end
 * forms, plus the evented LastChange string.
 */
public class CpProxyUpnpOrgAVTransport1 extends CpProxy implements ICpProxyUpnpOrgAVTransport1
{
    /**
     * Only these twelve actions are built, unlike the library's generated AVTransport 1 proxy,
     * which also offers the service's other actions, such as GetDeviceCapabilities and
     * GetCurrentTransportActions.
     */
    private Action iActionSetAVTransportURI;
    private Action iActionGetMediaInfo;
    private Action iActionGetTransportInfo;
    private Action iActionGetPositionInfo;
    private Action iActionGetTransportSettings;
    private Action iActionPlay;
    private Action iActionPause;
    private Action iActionStop;
    private Action iActionNext;
    private Action iActionPrevious;
    private Action iActionSeek;
    private Action iActionSetPlayMode;
    private IPropertyChangeListener iLastChangeChanged;
    private PropertyString iLastChange;
    private Object iPropertyLock;

    public CpProxyUpnpOrgAVTransport1(CpDevice aDevice)
    {
        super("schemas-upnp-org", "AVTransport", 1, aDevice);
        // Nothing is ever added to this list, so every string parameter below carries no allowed
        // values. In the library's generated constructor the list is filled before some parameters
        // are built (for example Unit and NewPlayMode) and then cleared.
        List<String> allowedValues = new LinkedList<String>();

        iActionSetAVTransportURI = new Action("SetAVTransportURI");
        iActionSetAVTransportURI.addInputParameter(new ParameterUint("InstanceID"));
        iActionSetAVTransportURI.addInputParameter(new ParameterString("CurrentURI", allowedValues));
        iActionSetAVTransportURI.addInputParameter(new ParameterString("CurrentURIMetaData", allowedValues));

        iActionGetMediaInfo = new Action("GetMediaInfo");
        iActionGetMediaInfo.addInputParameter(new ParameterUint("InstanceID"));
        iActionGetMediaInfo.addOutputParameter(new ParameterUint("NrTracks"));
        iActionGetMediaInfo.addOutputParameter(new ParameterString("MediaDuration", allowedValues));
        iActionGetMediaInfo.addOutputParameter(new ParameterString("CurrentURI", allowedValues));
        iActionGetMediaInfo.addOutputParameter(new ParameterString("CurrentURIMetaData", allowedValues));
        iActionGetMediaInfo.addOutputParameter(new ParameterString("NextURI", allowedValues));
        iActionGetMediaInfo.addOutputParameter(new ParameterString("NextURIMetaData", allowedValues));
        iActionGetMediaInfo.addOutputParameter(new ParameterString("PlayMedium", allowedValues));
        iActionGetMediaInfo.addOutputParameter(new ParameterString("RecordMedium", allowedValues));
        iActionGetMediaInfo.addOutputParameter(new ParameterString("WriteStatus", allowedValues));

        iActionGetTransportInfo = new Action("GetTransportInfo");
        iActionGetTransportInfo.addInputParameter(new ParameterUint("InstanceID"));
        iActionGetTransportInfo.addOutputParameter(new ParameterString("CurrentTransportState", allowedValues));
        iActionGetTransportInfo.addOutputParameter(new ParameterString("CurrentTransportStatus", allowedValues));
        iActionGetTransportInfo.addOutputParameter(new ParameterString("CurrentSpeed", allowedValues));

        iActionGetPositionInfo = new Action("GetPositionInfo");
        iActionGetPositionInfo.addInputParameter(new ParameterUint("InstanceID"));
        iActionGetPositionInfo.addOutputParameter(new ParameterUint("Track"));
        iActionGetPositionInfo.addOutputParameter(new ParameterString("TrackDuration", allowedValues));
        iActionGetPositionInfo.addOutputParameter(new ParameterString("TrackMetaData", allowedValues));
        iActionGetPositionInfo.addOutputParameter(new ParameterString("TrackURI", allowedValues));
        iActionGetPositionInfo.addOutputParameter(new ParameterString("RelTime", allowedValues));
        iActionGetPositionInfo.addOutputParameter(new ParameterString("AbsTime", allowedValues));
        iActionGetPositionInfo.addOutputParameter(new ParameterInt("RelCount"));
        iActionGetPositionInfo.addOutputParameter(new ParameterInt("AbsCount"));

        iActionGetTransportSettings = new Action("GetTransportSettings");
        iActionGetTransportSettings.addInputParameter(new ParameterUint("InstanceID"));
        iActionGetTransportSettings.addOutputParameter(new ParameterString("PlayMode", allowedValues));
        iActionGetTransportSettings.addOutputParameter(new ParameterString("RecQualityMode", allowedValues));

        iActionPlay = new Action("Play");
        iActionPlay.addInputParameter(new ParameterUint("InstanceID"));
        iActionPlay.addInputParameter(new ParameterString("Speed", allowedValues));

        iActionPause = new Action("Pause");
        iActionPause.addInputParameter(new ParameterUint("InstanceID"));

        iActionStop = new Action("Stop");
        iActionStop.addInputParameter(new ParameterUint("InstanceID"));

        iActionNext = new Action("Next");
        iActionNext.addInputParameter(new ParameterUint("InstanceID"));

        iActionPrevious = new Action("Previous");
        iActionPrevious.addInputParameter(new ParameterUint("InstanceID"));

        iActionSeek = new Action("Seek");
        iActionSeek.addInputParameter(new ParameterUint("InstanceID"));
        iActionSeek.addInputParameter(new ParameterString("Unit", allowedValues));
        iActionSeek.addInputParameter(new ParameterString("Target", allowedValues));

        iActionSetPlayMode = new Action("SetPlayMode");
        iActionSetPlayMode.addInputParameter(new ParameterUint("InstanceID"));
        iActionSetPlayMode.addInputParameter(new ParameterString("NewPlayMode", allowedValues));

        iLastChangeChanged = new PropertyChangeListener();
        iLastChange = new PropertyString("LastChange", new PropertyChangeListener() {
            public void notifyChange()
            {
                lastChangePropertyChanged();
            }
        });
        addProperty(iLastChange);

        iPropertyLock = new Object();
    }

    public void syncSetAVTransportURI(long aInstanceID, String aCurrentURI, String aCurrentURIMetaData)
    {
        SyncSetAVTransportURIUpnpOrgAVTransport1 sync = new SyncSetAVTransportURIUpnpOrgAVTransport1(this);
        beginSetAVTransportURI(aInstanceID, aCurrentURI, aCurrentURIMetaData, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    public void beginSetAVTransportURI(long aInstanceID, String aCurrentURI, String aCurrentURIMetaData, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetAVTransportURI, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetAVTransportURI.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetAVTransportURI.getInputParameter(1), aCurrentURI));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetAVTransportURI.getInputParameter(2), aCurrentURIMetaData));
        iService.invokeAction(invocation);
    }

    public void endSetAVTransportURI(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    public GetMediaInfo syncGetMediaInfo(long aInstanceID)
    {
        SyncGetMediaInfoUpnpOrgAVTransport1 sync = new SyncGetMediaInfoUpnpOrgAVTransport1(this);
        beginGetMediaInfo(aInstanceID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new GetMediaInfo(sync.getNrTracks(), sync.getMediaDuration(), sync.getCurrentURI(), sync.getCurrentURIMetaData(), sync.getNextURI(), sync.getNextURIMetaData(), sync.getPlayMedium(), sync.getRecordMedium(), sync.getWriteStatus());
    }

    public void beginGetMediaInfo(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetMediaInfo, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetMediaInfo.getInputParameter(0), aInstanceID));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionGetMediaInfo.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetMediaInfo.getOutputParameter(1)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetMediaInfo.getOutputParameter(2)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetMediaInfo.getOutputParameter(3)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetMediaInfo.getOutputParameter(4)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetMediaInfo.getOutputParameter(5)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetMediaInfo.getOutputParameter(6)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetMediaInfo.getOutputParameter(7)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetMediaInfo.getOutputParameter(8)));
        iService.invokeAction(invocation);
    }

    public GetMediaInfo endGetMediaInfo(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        long nrTracks = Invocation.getOutputUint(aAsyncHandle, 0);
        String mediaDuration = Invocation.getOutputString(aAsyncHandle, 1);
        String currentURI = Invocation.getOutputString(aAsyncHandle, 2);
        String currentURIMetaData = Invocation.getOutputString(aAsyncHandle, 3);
        String nextURI = Invocation.getOutputString(aAsyncHandle, 4);
        String nextURIMetaData = Invocation.getOutputString(aAsyncHandle, 5);
        String playMedium = Invocation.getOutputString(aAsyncHandle, 6);
        String recordMedium = Invocation.getOutputString(aAsyncHandle, 7);
        String writeStatus = Invocation.getOutputString(aAsyncHandle, 8);
        return new GetMediaInfo(nrTracks, mediaDuration, currentURI, currentURIMetaData, nextURI, nextURIMetaData, playMedium, recordMedium, writeStatus);
    }

    public GetTransportInfo syncGetTransportInfo(long aInstanceID)
    {
        SyncGetTransportInfoUpnpOrgAVTransport1 sync = new SyncGetTransportInfoUpnpOrgAVTransport1(this);
        beginGetTransportInfo(aInstanceID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new GetTransportInfo(sync.getCurrentTransportState(), sync.getCurrentTransportStatus(), sync.getCurrentSpeed());
    }

    public void beginGetTransportInfo(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetTransportInfo, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetTransportInfo.getInputParameter(0), aInstanceID));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTransportInfo.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTransportInfo.getOutputParameter(1)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTransportInfo.getOutputParameter(2)));
        iService.invokeAction(invocation);
    }

    public GetTransportInfo endGetTransportInfo(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        String currentTransportState = Invocation.getOutputString(aAsyncHandle, 0);
        String currentTransportStatus = Invocation.getOutputString(aAsyncHandle, 1);
        String currentSpeed = Invocation.getOutputString(aAsyncHandle, 2);
        return new GetTransportInfo(currentTransportState, currentTransportStatus, currentSpeed);
    }

    public GetPositionInfo syncGetPositionInfo(long aInstanceID)
    {
        SyncGetPositionInfoUpnpOrgAVTransport1 sync = new SyncGetPositionInfoUpnpOrgAVTransport1(this);
        beginGetPositionInfo(aInstanceID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new GetPositionInfo(sync.getTrack(), sync.getTrackDuration(), sync.getTrackMetaData(), sync.getTrackURI(), sync.getRelTime(), sync.getAbsTime(), sync.getRelCount(), sync.getAbsCount());
    }

    public void beginGetPositionInfo(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetPositionInfo, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetPositionInfo.getInputParameter(0), aInstanceID));
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionGetPositionInfo.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPositionInfo.getOutputParameter(1)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPositionInfo.getOutputParameter(2)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPositionInfo.getOutputParameter(3)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPositionInfo.getOutputParameter(4)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPositionInfo.getOutputParameter(5)));
        invocation.addOutput(new ArgumentInt((ParameterInt)iActionGetPositionInfo.getOutputParameter(6)));
        invocation.addOutput(new ArgumentInt((ParameterInt)iActionGetPositionInfo.getOutputParameter(7)));
        iService.invokeAction(invocation);
    }

    public GetPositionInfo endGetPositionInfo(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        long track = Invocation.getOutputUint(aAsyncHandle, 0);
        String trackDuration = Invocation.getOutputString(aAsyncHandle, 1);
        String trackMetaData = Invocation.getOutputString(aAsyncHandle, 2);
        String trackURI = Invocation.getOutputString(aAsyncHandle, 3);
        String relTime = Invocation.getOutputString(aAsyncHandle, 4);
        String absTime = Invocation.getOutputString(aAsyncHandle, 5);
        int relCount = Invocation.getOutputInt(aAsyncHandle, 6);
        int absCount = Invocation.getOutputInt(aAsyncHandle, 7);
        return new GetPositionInfo(track, trackDuration, trackMetaData, trackURI, relTime, absTime, relCount, absCount);
    }

    public GetTransportSettings syncGetTransportSettings(long aInstanceID)
    {
        SyncGetTransportSettingsUpnpOrgAVTransport1 sync = new SyncGetTransportSettingsUpnpOrgAVTransport1(this);
        beginGetTransportSettings(aInstanceID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return new GetTransportSettings(sync.getPlayMode(), sync.getRecQualityMode());
    }

    public void beginGetTransportSettings(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetTransportSettings, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetTransportSettings.getInputParameter(0), aInstanceID));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTransportSettings.getOutputParameter(0)));
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetTransportSettings.getOutputParameter(1)));
        iService.invokeAction(invocation);
    }

    public GetTransportSettings endGetTransportSettings(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
        String playMode = Invocation.getOutputString(aAsyncHandle, 0);
        String recQualityMode = Invocation.getOutputString(aAsyncHandle, 1);
        return new GetTransportSettings(playMode, recQualityMode);
    }

    public void syncPlay(long aInstanceID, String aSpeed)
    {
        SyncPlayUpnpOrgAVTransport1 sync = new SyncPlayUpnpOrgAVTransport1(this);
        beginPlay(aInstanceID, aSpeed, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    public void beginPlay(long aInstanceID, String aSpeed, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPlay, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPlay.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionPlay.getInputParameter(1), aSpeed));
        iService.invokeAction(invocation);
    }

    public void endPlay(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    public void syncPause(long aInstanceID)
    {
        SyncPauseUpnpOrgAVTransport1 sync = new SyncPauseUpnpOrgAVTransport1(this);
        beginPause(aInstanceID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    public void beginPause(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPause, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPause.getInputParameter(0), aInstanceID));
        iService.invokeAction(invocation);
    }

    public void endPause(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    public void syncStop(long aInstanceID)
    {
        SyncStopUpnpOrgAVTransport1 sync = new SyncStopUpnpOrgAVTransport1(this);
        beginStop(aInstanceID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    public void beginStop(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionStop, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionStop.getInputParameter(0), aInstanceID));
        iService.invokeAction(invocation);
    }

    public void endStop(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    public void syncNext(long aInstanceID)
    {
        SyncNextUpnpOrgAVTransport1 sync = new SyncNextUpnpOrgAVTransport1(this);
        beginNext(aInstanceID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    public void beginNext(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionNext, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionNext.getInputParameter(0), aInstanceID));
        iService.invokeAction(invocation);
    }

    public void endNext(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    public void syncPrevious(long aInstanceID)
    {
        SyncPreviousUpnpOrgAVTransport1 sync = new SyncPreviousUpnpOrgAVTransport1(this);
        beginPrevious(aInstanceID, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    public void beginPrevious(long aInstanceID, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionPrevious, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionPrevious.getInputParameter(0), aInstanceID));
        iService.invokeAction(invocation);
    }

    public void endPrevious(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    public void syncSeek(long aInstanceID, String aUnit, String aTarget)
    {
        SyncSeekUpnpOrgAVTransport1 sync = new SyncSeekUpnpOrgAVTransport1(this);
        beginSeek(aInstanceID, aUnit, aTarget, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    public void beginSeek(long aInstanceID, String aUnit, String aTarget, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSeek, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSeek.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionSeek.getInputParameter(1), aUnit));
        invocation.addInput(new ArgumentString((ParameterString)iActionSeek.getInputParameter(2), aTarget));
        iService.invokeAction(invocation);
    }

    public void endSeek(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    public void syncSetPlayMode(long aInstanceID, String aNewPlayMode)
    {
        SyncSetPlayModeUpnpOrgAVTransport1 sync = new SyncSetPlayModeUpnpOrgAVTransport1(this);
        beginSetPlayMode(aInstanceID, aNewPlayMode, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    public void beginSetPlayMode(long aInstanceID, String aNewPlayMode, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetPlayMode, aListener);
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetPlayMode.getInputParameter(0), aInstanceID));
        invocation.addInput(new ArgumentString((ParameterString)iActionSetPlayMode.getInputParameter(1), aNewPlayMode));
        iService.invokeAction(invocation);
    }

    public void endSetPlayMode(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
            throw error;
    }

    public void setPropertyLastChangeChanged(IPropertyChangeListener aLastChangeChanged)
    {
        synchronized (iPropertyLock)
        {
            iLastChangeChanged = aLastChangeChanged;
        }
    }

    private void lastChangePropertyChanged()
    {
        synchronized (iPropertyLock)
        {
            reportEvent(iLastChangeChanged);
        }
    }

    public String getPropertyLastChange()
    {
        propertyReadLock();
        String val = iLastChange.getValue();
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
            iActionSetAVTransportURI.destroy();
            iActionGetMediaInfo.destroy();
            iActionGetTransportInfo.destroy();
            iActionGetPositionInfo.destroy();
            iActionGetTransportSettings.destroy();
            iActionPlay.destroy();
            iActionPause.destroy();
            iActionStop.destroy();
            iActionNext.destroy();
            iActionPrevious.destroy();
            iActionSeek.destroy();
            iActionSetPlayMode.destroy();
            iLastChange.destroy();
        }
    }

    public class GetMediaInfo
    {
        private long iNrTracks;
        private String iMediaDuration;
        private String iCurrentURI;
        private String iCurrentURIMetaData;
        private String iNextURI;
        private String iNextURIMetaData;
        private String iPlayMedium;
        private String iRecordMedium;
        private String iWriteStatus;

        public GetMediaInfo(long aNrTracks, String aMediaDuration, String aCurrentURI, String aCurrentURIMetaData, String aNextURI, String aNextURIMetaData, String aPlayMedium, String aRecordMedium, String aWriteStatus)
        {
            iNrTracks = aNrTracks;
            iMediaDuration = aMediaDuration;
            iCurrentURI = aCurrentURI;
            iCurrentURIMetaData = aCurrentURIMetaData;
            iNextURI = aNextURI;
            iNextURIMetaData = aNextURIMetaData;
            iPlayMedium = aPlayMedium;
            iRecordMedium = aRecordMedium;
            iWriteStatus = aWriteStatus;
        }
        public long getNrTracks() { return iNrTracks; }
        public String getMediaDuration() { return iMediaDuration; }
        public String getCurrentURI() { return iCurrentURI; }
        public String getCurrentURIMetaData() { return iCurrentURIMetaData; }
        public String getNextURI() { return iNextURI; }
        public String getNextURIMetaData() { return iNextURIMetaData; }
        public String getPlayMedium() { return iPlayMedium; }
        public String getRecordMedium() { return iRecordMedium; }
        public String getWriteStatus() { return iWriteStatus; }
    }

    public class GetTransportInfo
    {
        private String iCurrentTransportState;
        private String iCurrentTransportStatus;
        private String iCurrentSpeed;

        public GetTransportInfo(String aCurrentTransportState, String aCurrentTransportStatus, String aCurrentSpeed)
        {
            iCurrentTransportState = aCurrentTransportState;
            iCurrentTransportStatus = aCurrentTransportStatus;
            iCurrentSpeed = aCurrentSpeed;
        }
        public String getCurrentTransportState() { return iCurrentTransportState; }
        public String getCurrentTransportStatus() { return iCurrentTransportStatus; }
        public String getCurrentSpeed() { return iCurrentSpeed; }
    }

    public class GetPositionInfo
    {
        private long iTrack;
        private String iTrackDuration;
        private String iTrackMetaData;
        private String iTrackURI;
        private String iRelTime;
        private String iAbsTime;
        private int iRelCount;
        private int iAbsCount;

        public GetPositionInfo(long aTrack, String aTrackDuration, String aTrackMetaData, String aTrackURI, String aRelTime, String aAbsTime, int aRelCount, int aAbsCount)
        {
            iTrack = aTrack;
            iTrackDuration = aTrackDuration;
            iTrackMetaData = aTrackMetaData;
            iTrackURI = aTrackURI;
            iRelTime = aRelTime;
            iAbsTime = aAbsTime;
            iRelCount = aRelCount;
            iAbsCount = aAbsCount;
        }
        public long getTrack() { return iTrack; }
        public String getTrackDuration() { return iTrackDuration; }
        public String getTrackMetaData() { return iTrackMetaData; }
        public String getTrackURI() { return iTrackURI; }
        public String getRelTime() { return iRelTime; }
        public String getAbsTime() { return iAbsTime; }
        public int getRelCount() { return iRelCount; }
        public int getAbsCount() { return iAbsCount; }
    }

    public class GetTransportSettings
    {
        private String iPlayMode;
        private String iRecQualityMode;

        public GetTransportSettings(String aPlayMode, String aRecQualityMode)
        {
            iPlayMode = aPlayMode;
            iRecQualityMode = aRecQualityMode;
        }
        public String getPlayMode() { return iPlayMode; }
        public String getRecQualityMode() { return iRecQualityMode; }
    }
}

interface ICpProxyUpnpOrgAVTransport1
{
    void syncSetAVTransportURI(long aInstanceID, String aCurrentURI, String aCurrentURIMetaData);
    CpProxyUpnpOrgAVTransport1.GetMediaInfo syncGetMediaInfo(long aInstanceID);
    CpProxyUpnpOrgAVTransport1.GetTransportInfo syncGetTransportInfo(long aInstanceID);
    CpProxyUpnpOrgAVTransport1.GetPositionInfo syncGetPositionInfo(long aInstanceID);
    CpProxyUpnpOrgAVTransport1.GetTransportSettings syncGetTransportSettings(long aInstanceID);
    void syncPlay(long aInstanceID, String aSpeed);
    void syncPause(long aInstanceID);
    void syncStop(long aInstanceID);
    void syncNext(long aInstanceID);
    void syncPrevious(long aInstanceID);
    void syncSeek(long aInstanceID, String aUnit, String aTarget);
    void syncSetPlayMode(long aInstanceID, String aNewPlayMode);
    void dispose();
}

class SyncSetAVTransportURIUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncSetAVTransportURIUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetAVTransportURI(aAsyncHandle);
    }
}

class SyncGetMediaInfoUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;
    private long iNrTracks;
    private String iMediaDuration;
    private String iCurrentURI;
    private String iCurrentURIMetaData;
    private String iNextURI;
    private String iNextURIMetaData;
    private String iPlayMedium;
    private String iRecordMedium;
    private String iWriteStatus;

    public SyncGetMediaInfoUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    public long getNrTracks() { return iNrTracks; }
    public String getMediaDuration() { return iMediaDuration; }
    public String getCurrentURI() { return iCurrentURI; }
    public String getCurrentURIMetaData() { return iCurrentURIMetaData; }
    public String getNextURI() { return iNextURI; }
    public String getNextURIMetaData() { return iNextURIMetaData; }
    public String getPlayMedium() { return iPlayMedium; }
    public String getRecordMedium() { return iRecordMedium; }
    public String getWriteStatus() { return iWriteStatus; }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyUpnpOrgAVTransport1.GetMediaInfo result = iService.endGetMediaInfo(aAsyncHandle);
        iNrTracks = result.getNrTracks();
        iMediaDuration = result.getMediaDuration();
        iCurrentURI = result.getCurrentURI();
        iCurrentURIMetaData = result.getCurrentURIMetaData();
        iNextURI = result.getNextURI();
        iNextURIMetaData = result.getNextURIMetaData();
        iPlayMedium = result.getPlayMedium();
        iRecordMedium = result.getRecordMedium();
        iWriteStatus = result.getWriteStatus();
    }
}

class SyncGetTransportInfoUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;
    private String iCurrentTransportState;
    private String iCurrentTransportStatus;
    private String iCurrentSpeed;

    public SyncGetTransportInfoUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    public String getCurrentTransportState() { return iCurrentTransportState; }
    public String getCurrentTransportStatus() { return iCurrentTransportStatus; }
    public String getCurrentSpeed() { return iCurrentSpeed; }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyUpnpOrgAVTransport1.GetTransportInfo result = iService.endGetTransportInfo(aAsyncHandle);
        iCurrentTransportState = result.getCurrentTransportState();
        iCurrentTransportStatus = result.getCurrentTransportStatus();
        iCurrentSpeed = result.getCurrentSpeed();
    }
}

class SyncGetPositionInfoUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;
    private long iTrack;
    private String iTrackDuration;
    private String iTrackMetaData;
    private String iTrackURI;
    private String iRelTime;
    private String iAbsTime;
    private int iRelCount;
    private int iAbsCount;

    public SyncGetPositionInfoUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    public long getTrack() { return iTrack; }
    public String getTrackDuration() { return iTrackDuration; }
    public String getTrackMetaData() { return iTrackMetaData; }
    public String getTrackURI() { return iTrackURI; }
    public String getRelTime() { return iRelTime; }
    public String getAbsTime() { return iAbsTime; }
    public int getRelCount() { return iRelCount; }
    public int getAbsCount() { return iAbsCount; }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyUpnpOrgAVTransport1.GetPositionInfo result = iService.endGetPositionInfo(aAsyncHandle);
        iTrack = result.getTrack();
        iTrackDuration = result.getTrackDuration();
        iTrackMetaData = result.getTrackMetaData();
        iTrackURI = result.getTrackURI();
        iRelTime = result.getRelTime();
        iAbsTime = result.getAbsTime();
        iRelCount = result.getRelCount();
        iAbsCount = result.getAbsCount();
    }
}

class SyncGetTransportSettingsUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;
    private String iPlayMode;
    private String iRecQualityMode;

    public SyncGetTransportSettingsUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    public String getPlayMode() { return iPlayMode; }
    public String getRecQualityMode() { return iRecQualityMode; }
    protected void completeRequest(long aAsyncHandle)
    {
        CpProxyUpnpOrgAVTransport1.GetTransportSettings result = iService.endGetTransportSettings(aAsyncHandle);
        iPlayMode = result.getPlayMode();
        iRecQualityMode = result.getRecQualityMode();
    }
}

class SyncPlayUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncPlayUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endPlay(aAsyncHandle);
    }
}

class SyncPauseUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncPauseUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endPause(aAsyncHandle);
    }
}

class SyncStopUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncStopUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endStop(aAsyncHandle);
    }
}

class SyncNextUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncNextUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endNext(aAsyncHandle);
    }
}

class SyncPreviousUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncPreviousUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endPrevious(aAsyncHandle);
    }
}

class SyncSeekUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncSeekUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSeek(aAsyncHandle);
    }
}

class SyncSetPlayModeUpnpOrgAVTransport1 extends SyncProxyAction
{
    private CpProxyUpnpOrgAVTransport1 iService;

    public SyncSetPlayModeUpnpOrgAVTransport1(CpProxyUpnpOrgAVTransport1 aProxy)
    {
        iService = aProxy;
    }
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endSetPlayMode(aAsyncHandle);
    }
}
