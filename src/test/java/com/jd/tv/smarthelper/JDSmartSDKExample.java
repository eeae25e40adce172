package com.jd.tv.smarthelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.jd.smartservicetwo.SmartService;
import com.jd.tv.smarthelper.bean.LoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The SDK used as an app would use it, against the stand-in service:
 * mvn -q test -Dtest=JDSmartSDKExample
 */
@RunWith(RobolectricTestRunner.class)
public class JDSmartSDKExample {

    /**
     * The host side is set up before the SDK is touched, so the SDK's bind request finds a service
     * to connect to.
     */
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out; // the SDK's own log lines, JLog's among them
        // The host's part: the service app, installed and answering the SDK's intent.
        Application context = RuntimeEnvironment.getApplication();
        SmartService service = Robolectric.setupService(SmartService.class);
        service.loginData = "{\"code\":200,\"userName\":\"living room\",\"imageUrl\":\"http://example.com/a.png\","
                + "\"isLogin\":true,\"token\":\"t-123\",\"feedId\":\"f-9\",\"uId\":\"u-1\"}";
        service.smartTabData = "[\"lights\",\"curtains\"]";
        service.shoppingTabData = "{\"tabs\":[\"deals\"]}";
        // Robolectric only connects bindings registered here, so the action and package must match
        // the intent the SDK binds with. Otherwise the SDK never connects and the calls below are
        // never sent.
        Intent intent = new Intent("com.jd.smartservicetwo.remote_service").setPackage("jd.video.basecomponent");
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("jd.video.basecomponent", SmartService.class.getName()), service.onBind(intent));

        // The app's part.
        JDSmartSDK sdk = JDSmartSDK.getInstance();
        // This is called before init on purpose: the SDK holds the request and sends it once
        // connected, so its line prints after "connected".
        sdk.getLoginData((LoginResult login) -> System.out.println("login: code=" + login.getCode()
                + " userName=" + login.getUserName() + " imageUrl=" + login.getImageUrl()
                + " isLogin=" + login.isLogin() + " token=" + login.getToken()
                + " feedId=" + login.getFeedId() + " uId=" + login.getuId()));
        sdk.init(context, connected -> System.out.println("connected: " + connected));
        // init posts the connection to the main looper, and nothing connects until that looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        sdk.deviceControl("{\"device\":\"lamp\",\"power\":\"on\"}", "session-1",
                reply -> System.out.println("deviceControl reply: " + reply));
        sdk.getSmartTabData(data -> System.out.println("smart tab data: " + data));
        sdk.getShoppingTabData(data -> System.out.println("shopping tab data: " + data));
        // The listener is set only after connecting, and a stream value sent while none is set is
        // dropped.
        sdk.setDeviceNotifyResultListener(result -> System.out.println(
                "device notify: streamId=" + result.streamId + " currentValue=" + result.currentValue));

        // The TV's devices: a key code, sent on as a key press, and a stream value.
        service.notifyDevice(KeyEvent.KEYCODE_DPAD_CENTER);
        // The key up goes out only once 50 ms of main-looper time have passed after the key down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        service.notifyDeviceOther("temperature", "21.5");
        Thread.sleep(200); // the key events go out from the SDK's pool threads
        System.out.println("service received: " + service.deviceControlTv);
    }
}
