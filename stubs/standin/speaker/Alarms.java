// Stand-in of the network speaker (a device, served by no registry), built on the UPnP stack replacement.
package standin.speaker;

import java.util.Map;
import java.util.TreeMap;

import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderXiaomiComAlarmClock1;

/** The speaker's alarms, kept as the Alarm elements that ListAlarms returns; each change raises AlarmListVersion. */
final class Alarms extends DvProviderXiaomiComAlarmClock1 {
    /**
     * Alarms are only stored and listed here; none ever rings at its StartTime, whereas the
     * speaker's alarm clock rings them.
     */
    private final Map<Long, String> iAlarms = new TreeMap<Long, String>();
    private final Object iLock;
    private long iNextId = 1, iVersion;

    Alarms(DvDevice aDevice, Object aLock) {
        super(aDevice);
        iLock = aLock;
        enablePropertyAlarmListVersion();
        setPropertyAlarmListVersion("0");
        enableActionCreateAlarm();
        enableActionUpdateAlarm();
        enableActionDestroyAlarm();
        enableActionListAlarms();
    }
    private void put(long aID, String aStartTime, String aDuration, long aRepeat, boolean aEnabled, String aProgramURI, String aProgramMetaData, String aPlayMode, long aVolume) {
        iAlarms.put(aID, "<Alarm ID=\"" + aID + "\" StartTime=\"" + DvDevice.escape(aStartTime) + "\" Duration=\"" + DvDevice.escape(aDuration)
                + "\" Repeat=\"" + aRepeat + "\" Enabled=\"" + (aEnabled ? 1 : 0) + "\" ProgramURI=\"" + DvDevice.escape(aProgramURI)
                + "\" ProgramMetaData=\"" + DvDevice.escape(aProgramMetaData) + "\" PlayMode=\"" + DvDevice.escape(aPlayMode) + "\" Volume=\"" + aVolume + "\"/>");
        setPropertyAlarmListVersion(String.valueOf(++iVersion));
    }
    /** Drops every alarm (a reset). */
    void clear() {
        iAlarms.clear();
        setPropertyAlarmListVersion(String.valueOf(++iVersion));
    }
    private void known(long aID) { if (!iAlarms.containsKey(aID)) throw new ActionError(701, "No such object"); }

    @Override
    protected long createAlarm(IDvInvocation aInvocation, String aStartTime, String aDuration, long aRepeat, boolean aEnabled, String aProgramURI, String aProgramMetaData, String aPlayMode, long aVolume) {
        synchronized (iLock) {
            long id = iNextId++;
            put(id, aStartTime, aDuration, aRepeat, aEnabled, aProgramURI, aProgramMetaData, aPlayMode, aVolume);
            return id;
        }
    }
    @Override
    protected void updateAlarm(IDvInvocation aInvocation, long aID, String aStartTime, String aDuration, long aRepeat, boolean aEnabled, String aProgramURI, String aProgramMetaData, String aPlayMode, long aVolume) {
        synchronized (iLock) {
            known(aID);
            put(aID, aStartTime, aDuration, aRepeat, aEnabled, aProgramURI, aProgramMetaData, aPlayMode, aVolume);
        }
    }
    @Override
    protected void destroyAlarm(IDvInvocation aInvocation, long aID) {
        synchronized (iLock) {
            known(aID);
            iAlarms.remove(aID);
            setPropertyAlarmListVersion(String.valueOf(++iVersion));
        }
    }
    @Override
    protected ListAlarms listAlarms(IDvInvocation aInvocation) {
        synchronized (iLock) {
            return new ListAlarms("<AlarmList>" + String.join("", iAlarms.values()) + "</AlarmList>", getPropertyAlarmListVersion());
        }
    }
}
