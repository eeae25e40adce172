/*
 * Robolectric tests that drive JDSmartSDK against SmartService running in the same process. setUp
 * clears the SDK singleton by reflection and registers the service's binder for the SDK's bind
 * intent, so each test starts with a fresh, unconnected SDK. Each test calls init, idles the main
 * looper so the posted connection arrives, then checks what reaches the service and what comes
 * back through the listeners. Covered cases: connection reporting, login parsing and logging,
 * requests queued before connecting, stream values, the thread that sends key events, and
 * rebinding after binder death.
 */
package com.jd.tv.smarthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;

import com.jd.smartservicetwo.SmartService;
import com.jd.tv.smarthelper.bean.DeviceNotifyResult;
import com.jd.tv.smarthelper.bean.LoginResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JDSmartSDKTest {
    /**
     * Sets every field that LoginResult exposes. The token value is distinctive so that the log
     * check can search for it.
     */
    private static final String LOGIN_JSON = "{\"code\":0,\"userName\":\"tv user\",\"imageUrl\":\"http://img/1.png\","
            + "\"isLogin\":true,\"token\":\"secret-token\",\"feedId\":\"feed-7\",\"uId\":\"u-42\"}";
    /**
     * The component the service is registered under. It is passed back to onServiceDisconnected to
     * simulate the service going away.
     */
    private static final ComponentName COMPONENT =
            new ComponentName("jd.video.basecomponent", SmartService.class.getName());

    private Application application;
    private SmartService service;
    private JDSmartSDK sdk;

    @Before
    public void setUp() throws Exception {
        // Nulls the static singleton so that getInstance builds a new SDK. Without this, a
        // connection, queued requests or listeners from an earlier test would carry over. The
        // field name must match JDSmartSDK's field.
        Field instance = JDSmartSDK.class.getDeclaredField("jdSmartSDK");
        instance.setAccessible(true);
        instance.set(null, null);
        sdk = JDSmartSDK.getInstance();
        application = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(SmartService.class);
        Intent intent = new Intent("com.jd.smartservicetwo.remote_service").setPackage("jd.video.basecomponent");
        // Binding this intent (action plus package) now yields the service's binder. The SDK must
        // send the same action and package, or init finds no service.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, COMPONENT, service.onBind(intent));
    }

    /** init(context) without a listener, then the posted connection. */
    private void connect() {
        sdk.init(application);
        // The connection result is delivered through the main looper, so isConnect stays false
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sdk.isConnect());
    }

    @Test
    public void connectionIsReportedAndDisconnectUnregistersTheDeviceCallback() {
        List<Boolean> states = new ArrayList<>();
        sdk.init(application, states::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(true), states);
        assertTrue(sdk.isConnect());
        // Connecting registers exactly one device status callback. After the disconnect below, the
        // states list must read [true, false] and that callback must be unregistered again.
        assertEquals(1, service.callbacks.size());

        // Uses the first bound connection, the one the SDK's init created.
        shadowOf(application).getBoundServiceConnections().get(0).onServiceDisconnected(COMPONENT);
        assertEquals(Arrays.asList(true, false), states);
        assertFalse(sdk.isConnect());
        assertTrue(service.callbacks.isEmpty());
    }

    @Test
    public void loginJsonComesOutInLoginResultAndIsNotLogged() {
        service.loginData = LOGIN_JSON;
        connect();
        List<LoginResult> results = new ArrayList<>();
        sdk.getLoginData(results::add);
        LoginResult login = results.get(0);
        assertEquals(0, login.getCode());
        assertEquals("tv user", login.getUserName());
        assertEquals("http://img/1.png", login.getImageUrl());
        assertTrue(login.isLogin());
        assertEquals("secret-token", login.getToken());
        assertEquals("feed-7", login.getFeedId());
        assertEquals("u-42", login.getuId());

        // An unset login string yields a null LoginResult rather than an exception. The second
        // answer is appended, so the list holds two entries.
        service.loginData = null;
        sdk.getLoginData(results::add);
        assertEquals(2, results.size());
        assertNull(results.get(1));

        // Every log message is checked for the token, and at least one entry must carry the SDK's
        // tag.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("secret-token"));
            logged |= item.tag.equals("JDSmartSDK:JDSmartSDK");
        }
        assertTrue(logged);
    }

    @Test
    public void deviceControlAndTabDataReachTheServiceAndBack() {
        service.smartTabData = "smart-tabs";
        service.shoppingTabData = "shopping-tabs";
        connect();
        List<String> replies = new ArrayList<>();
        sdk.deviceControl("{\"volume\":5}", "session-1", replies::add);
        sdk.getSmartTabData(replies::add);
        sdk.getShoppingTabData(replies::add);
        assertEquals("{\"volume\":5}", service.deviceControlTv.get("session-1"));
        // The service answers deviceControl with "received:" plus the session id, so the reply
        // list keeps the request order.
        assertEquals(Arrays.asList("received:session-1", "smart-tabs", "shopping-tabs"), replies);
    }

    @Test
    public void requestsBeforeTheConnectionAreSentOnConnectAndTheLastOfAKindWins() {
        service.loginData = LOGIN_JSON;
        service.smartTabData = "smart-tabs";
        service.shoppingTabData = "shopping-tabs";
        List<Object> first = new ArrayList<>();
        List<Object> replies = new ArrayList<>();
        // Two login requests are made before connecting. Only the second is sent on connect, so
        // first stays empty and the replies begin with u-42.
        sdk.getLoginData(first::add);
        sdk.getLoginData(login -> replies.add(login.getuId()));
        sdk.deviceControl("{\"power\":\"off\"}", "session-2", replies::add);
        sdk.getSmartTabData(replies::add);
        sdk.getShoppingTabData(replies::add);
        assertTrue(replies.isEmpty());
        assertTrue(service.deviceControlTv.isEmpty());

        connect();
        assertTrue(first.isEmpty());
        assertEquals(Arrays.asList("u-42", "received:session-2", "smart-tabs", "shopping-tabs"), replies);
        assertEquals("{\"power\":\"off\"}", service.deviceControlTv.get("session-2"));
    }

    @Test
    public void streamValuesReachTheListenerOnlyWhileOneIsSet() throws Exception {
        connect();
        // A value sent before any listener is set is dropped, so results holds only stream-1.
        service.notifyDeviceOther("dropped", "0");
        List<DeviceNotifyResult> results = new ArrayList<>();
        sdk.setDeviceNotifyResultListener(results::add);
        service.notifyDeviceOther("stream-1", "42");
        assertEquals(1, results.size());
        assertEquals("stream-1", results.get(0).streamId);
        assertEquals("42", results.get(0).currentValue);
    }

    /** Records the key events that JDSmartSDK injects, which Robolectric would drop. */
    @Implements(Instrumentation.class)
    public static class KeyRecordingInstrumentation extends ShadowInstrumentation {
        /**
         * A static blocking queue lets the test thread wait, with a timeout, for events sent from
         * the SDK's pool threads. Because it outlives each test, it is cleared at its start.
         */
        static final BlockingQueue<String> SENT = new LinkedBlockingQueue<>();

        @Implementation
        protected void sendKeySync(KeyEvent event) {
            // Records action, key code and whether the call ran on the main looper, for example
            // "0:19 main=false" for a DPAD_UP key-down.
            SENT.add(event.getAction() + ":" + event.getKeyCode() + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    @Test
    @Config(shadows = KeyRecordingInstrumentation.class)
    public void deviceCodeBecomesKeyDownThenKeyUpFromAPoolThread() throws Exception {
        KeyRecordingInstrumentation.SENT.clear();
        connect();
        service.notifyDevice(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(KeyEvent.ACTION_DOWN + ":" + KeyEvent.KEYCODE_DPAD_UP + " main=false",
                KeyRecordingInstrumentation.SENT.poll(5, TimeUnit.SECONDS));
        // No key-up arrives yet, because it is held until the main looper advances 50 ms. After
        // that it is sent, again off the main thread.
        assertNull(KeyRecordingInstrumentation.SENT.poll(100, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(KeyEvent.ACTION_UP + ":" + KeyEvent.KEYCODE_DPAD_UP + " main=false",
                KeyRecordingInstrumentation.SENT.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void binderDeathDropsTheProxyAndBindsAgain() throws Exception {
        service.smartTabData = "smart-tabs";
        connect();
        // Fires the SDK's death recipient directly, as if the service process had died.
        Field recipient = JDSmartSDK.class.getDeclaredField("deathRecipient");
        recipient.setAccessible(true);
        ((IBinder.DeathRecipient) recipient.get(sdk)).binderDied();

        List<String> replies = new ArrayList<>();
        sdk.getSmartTabData(replies::add);
        // The proxy has been dropped, so the request gets no immediate answer. Idling lets the new
        // binding complete, and the waiting request is then answered once.
        assertTrue(replies.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("smart-tabs"), replies);
    }
}
