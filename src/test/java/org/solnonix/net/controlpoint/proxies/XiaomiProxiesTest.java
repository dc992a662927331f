/*
 * Starts a SpeakerStandIn under a random UDN and waits for it to be discovered over UPnP, keeping
 * it as the root device that every test uses. The tests then call the alarm-clock and
 * system-properties proxies against that device. They check three things: a created alarm appears
 * in the list XML, a SetString arrives through the LastChange event and reads back, and destroying
 * an unknown alarm raises ProxyError 701.
 */
package org.solnonix.net.controlpoint.proxies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpDeviceListUpnpDeviceType;
import org.solnonix.net.controlpoint.ICpDeviceListListener;
import org.solnonix.net.controlpoint.ProxyError;

import standin.speaker.SpeakerStandIn;

public class XiaomiProxiesTest {
    private static SpeakerStandIn speaker;
    private static CpDevice root;

    @BeforeClass
    public static void findSpeaker() throws Exception {
        // The random UDN lets the discovery listener below pick out this instance from any other
        // matching device on the network.
        speaker = SpeakerStandIn.start(UUID.randomUUID().toString(), 0);
        final CountDownLatch found = new CountDownLatch(1);
        new CpDeviceListUpnpDeviceType("upnp.org", "UmiSystem", 1, new ICpDeviceListListener() {
            public void deviceAdded(CpDevice device) {
                if (device.getUdn().equals(speaker.getUdn())) {
                    root = device;
                    found.countDown();
                }
            }
            public void deviceRemoved(CpDevice device) { }
        });
        // If the device is not found within 5 seconds, class setup fails, so no test ever runs
        // with a null root.
        assertTrue(found.await(5, TimeUnit.SECONDS));
    }

    @AfterClass
    public static void stopSpeaker() { speaker.stop(); }

    @Test
    public void createdAlarmComesBackInTheList() {
        CpProxyXiaomiComAlarmClock1 alarms = new CpProxyXiaomiComAlarmClock1(root);
        long id = alarms.syncCreateAlarm("07:30:00", "00:15:00", 62, true, "x-mi://sys/playlist?id=1", "", "NORMAL", 35);
        CpProxyXiaomiComAlarmClock1.ListAlarms list = alarms.syncListAlarms();
        assertTrue(list.getCurrentAlarmList().contains("<Alarm ID=\"" + id + "\" StartTime=\"07:30:00\" Duration=\"00:15:00\" Repeat=\"62\" Enabled=\"1\""));
        // Version "1" holds only because no other test here changes the alarm list of the speaker
        // started for this class.
        assertEquals("1", list.getCurrentAlarmListVersion());
        alarms.dispose();
    }

    @Test
    public void setStringReachesTheLastChangeListener() throws Exception {
        final CpProxyXiaomiComSystemProperties1 props = new CpProxyXiaomiComSystemProperties1(root);
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // The callback reads the proxy's current LastChange value when notified and queues it for
        // the test thread.
        props.setPropertyLastChangeChanged(() -> events.add(props.getPropertyLastChange()));
        props.subscribe();
        props.syncSetString("DeviceName", "Kitchen");
        String event;
        // Earlier events, such as the one sent on subscribe, are skipped until one names Kitchen;
        // a 5-second timeout yields null and fails the assertNotNull.
        do {
            event = events.poll(5, TimeUnit.SECONDS);
        } while (event != null && !event.contains("<SystemProperty Name=\"DeviceName\" Value=\"Kitchen\"/>"));
        assertNotNull(event);
        assertEquals("Kitchen", props.syncGetString("DeviceName"));
        props.dispose();
    }

    @Test
    public void destroyingAnUnknownAlarmThrowsProxyError() {
        try {
            new CpProxyXiaomiComAlarmClock1(root).syncDestroyAlarm(4711);
            fail();
        } catch (ProxyError e) {
            // The code and message come from the speaker's error reply.
            assertEquals(701, e.getErrorCode());
            assertEquals("No such object", e.getMessage());
        }
    }
}
