package com.mi.umi.controlpoint;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.mi.umi.controlpoint.data.aidl.ConnectTask;
import com.mi.umi.controlpoint.data.aidl.SoundDevice;

import java.time.Duration;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.speaker.SpeakerStandIn;

/**
 * The host's part (what Android does): the speaker stand-in, Wi-Fi on loopback, MiSoundActivity
 * launched (its pages are where the cache reports) and the service that bindService hands out;
 * then the binding and the connect by udn as the activity and its connect page make them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpeakerHost {
    protected SpeakerStandIn speaker;
    protected MiSoundManager mgr;
    protected SoundDevice device;
    private ServiceController<MiSoundService> service;
    private ActivityController<MiSoundActivity> activity;

    @Before
    public void launch() throws Exception {
        speaker = SpeakerStandIn.start();
        Host.phone();
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MiSoundActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the activity's own bind got no service (its connect page, reading as hidden under Robolectric,
        // would restart discovery every 5 s); the service starts now and is bound as the activity binds it
        service = Robolectric.buildService(MiSoundService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MiSoundService.class), service.get().onBind(null));
        mgr = MiSoundManager.getInstance();
        AtomicReference<Boolean> bound = new AtomicReference<Boolean>();
        mgr.bindMiSoundService2(activity.get(), new MiSoundManager.OnServiceConnectionListener() {
            public void onServiceDisconnected2() { }
            public void onServiceConnected2() { bound.set(true); }
        });
        await(bound::get);
        mgr.skipNext();
        mgr.notifyConnectionState();
        mgr.setCacheEnabled(false);
        connect(SpeakerStandIn.UDN);
        device = await(() -> activity.get().getSoundContext().soundDevice);
    }

    @After
    public void release() {
        // the activity stays: its teardown ends the service's process, which is this JVM here
        mgr.unbindMiSoundService2(activity.get());
        MiSoundManager.getServiceName();
        service.destroy();
        if (speaker != null) speaker.stop();
    }

    /** Pumps the main looper (its clock keeps pace) while the app's threads work, until the value is there. */
    protected static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 15000;
        T v;
        while (((v = value.get()) == null || Boolean.FALSE.equals(v)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", v != null && !Boolean.FALSE.equals(v));
        return v;
    }
    protected static void until(Supplier<Boolean> condition) { await(condition); }
    /** The answer of a manager call that reports through a callback. */
    protected static <T> T result(Consumer<Consumer<T>> call) {
        AtomicReference<T> r = new AtomicReference<T>();
        call.accept(r::set);
        return await(r::get);
    }
    protected static String str(Consumer<MiSoundManager.OnStringResultListener> call) { return result(r -> call.accept(r::accept)); }
    protected static long num(Consumer<MiSoundManager.OnLongResultListener> call) { return result(r -> call.accept(r::accept)); }
    @SuppressWarnings("unchecked")
    protected static <T> T res(Consumer<MiSoundManager.OnResultListener> call) { return result(r -> call.accept(p -> r.accept((T) p))); }

    /** What a connect listener hears: the device connected, "timeout" or "disconnected". */
    protected static class Connects extends CopyOnWriteArrayList<Object> implements MiSoundManager.OnConnectListener {
        public void onReconnectAttempt() { }
        public void onConnectToSoundDeviceTimeout(ConnectTask task) { add("timeout"); }
        public void onConnectToSoundDevice(ConnectTask task, SoundDevice device, String upgradeState) { add(device); }
        public void onDisconnectFromSoundDevice(String udn, int status) { add("disconnected"); }
        public void onTryReconnectFailed() { }
        public void onConnectCanceled(ConnectTask task) { }
    }
    /** Connects by udn as the connect page and the device menu do; returns what the connect listener hears. */
    protected Connects connect(String udn) {
        Connects heard = new Connects();
        mgr.addConnectListener(heard);
        ConnectTask task = new ConnectTask();
        task.connected = true;
        task.port = 2;
        task.host = udn;
        task.timeout = System.currentTimeMillis();
        mgr.connect(task, true);
        return heard;
    }
}
