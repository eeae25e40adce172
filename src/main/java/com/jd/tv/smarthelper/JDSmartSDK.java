/*
 * Wraps a remote AIDL service behind one process-wide instance. `init` binds the service. Each
 * request method either calls the remote proxy at once or, while the proxy is still null, stores
 * its arguments and sets a pending flag. When the connection arrives, `onServiceConnected` sets
 * the proxy and tells the `IConnect` listener. It then replays each pending request once, clears
 * its flag, and registers a device-status callback. That callback turns numeric codes into
 * simulated key presses and forwards stream/value pairs to the notify listener. If the binder
 * dies, the proxy is cleared and the service is bound again.
 */
package com.jd.tv.smarthelper;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.jd.smartservicetwo.DeviceStatusCallback;
import com.jd.smartservicetwo.ISmartManager;
import com.jd.smartservicetwo.LoginCallBack;
import com.jd.smartservicetwo.NetworkCallback;
import com.jd.tv.smarthelper.bean.DeviceNotifyResult;
import com.jd.tv.smarthelper.bean.LoginResult;
import com.jd.tv.smarthelper.interf.IConnect;
import com.jd.tv.smarthelper.interf.IResult;
import com.jd.tv.smarthelper.utils.JLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 对符智能助力包裹sdk
 */
public class JDSmartSDK {
    private static final String TAG = JDSmartSDK.class.getSimpleName();

    /**
     * Null until the first connection and again after `binderDied`; every request method reads
     * null as the signal to defer itself instead of calling out.
     */
    private ISmartManager iSmartManager;

    /**
     * Created lazily by `getInstance`, so all callers share the same connection and
     * pending-request state.
     */
    private static JDSmartSDK jdSmartSDK;
    /**
     * The application context, kept so `binderDied` can bind again without holding on to a
     * caller's Activity.
     */
    private Context mContext;
    /**
     * Set true once the proxy is in place and false on `onServiceDisconnected`; each change is
     * passed to `mIConnect` if one was given.
     */
    private boolean isConnect = false;
    private IConnect mIConnect;

    /**
     * Each flag and the result fields after it hold at most one deferred request of its kind. A
     * second call made before connecting overwrites the first one's callback, so only the last
     * caller is answered.
     */
    private boolean getLoginData = false;
    private IResult loginDataResult;

    private boolean deviceControl = false;
    private String deviceControlTv;
    /**
     * Kept with `deviceControlTv` so the replay sends the same pair that was passed in. Only the
     * session id is reset after the replay.
     */
    private String mSessionId;
    private IResult deviceControlResult;

    private boolean getSmartTabData = false;
    private IResult SmartTabDataResult;

    private boolean getShoppingTabData = false;
    private IResult ShoppingTabDataResult;

    /**
     * Stored so the same stub that was registered can be unregistered on disconnect.
     */
    private DeviceStatusCallback deviceStatusCallback;
    /**
     * May be set at any time because it is read on each notification; while it is null, stream
     * notifications are only logged.
     */
    private IResult<DeviceNotifyResult> deviceNotifyResult;

    /**
     * The queue is unbounded, so the pool keeps its five core threads and a burst of device codes
     * waits for one of them; no key task is rejected.
     */
    private static ExecutorService executorService = new ThreadPoolExecutor(5, 10,
            10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Private, so the shared instance from `getInstance` is the only way in.
     */
    private JDSmartSDK() {

    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static JDSmartSDK getInstance() {
        if (jdSmartSDK == null) {
            synchronized (JDSmartSDK.class) {
                if (jdSmartSDK == null) {
                    jdSmartSDK = new JDSmartSDK();
                }
            }
        }
        return jdSmartSDK;
    }

    public boolean isConnect() {
        return isConnect;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // The application context outlives any Activity passed in, so the shared instance can keep
        // it.
        mContext = context.getApplicationContext();
        bindAIDL(mContext);
    }

    public void init(Context context, IConnect iConnect) {
        mContext = context.getApplicationContext();
        // Stored before binding so the very first connect result reaches this listener.
        mIConnect = iConnect;
        bindAIDL(mContext);
    }

    public void setDeviceNotifyResultListener(IResult<DeviceNotifyResult> iResult) {
        deviceNotifyResult = iResult;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        // Android delivers these callbacks on the main thread.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // 做linkToDeath处理， 检测binderDied回调。取消注册等
            try {
                // Lets `deathRecipient` see the remote process die and rebind. If linking fails it
                // is only logged, and the connection goes on without that watch.
                iBinder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Under the lock that the requests check the proxy with, so a request either sees the
            // proxy or is stored before the replay below reads the flags.
            synchronized (JDSmartSDK.this) {
                iSmartManager = ISmartManager.Stub.asInterface(iBinder);
            }
            JLog.e(TAG, "aidl绑定成功=========" + iSmartManager);
            // Set after the proxy is in place and before the replays, so the listener and the
            // replayed calls see a live connection.
            isConnect = true;
            if (mIConnect != null) {
                mIConnect.callBack(isConnect);
            }
            // Replays run in this order: login, device control, smart tab, shopping tab. Each one
            // calls the public method again, which now finds the proxy set and goes straight to
            // the remote call. For example, `getLoginData(r)` made before binding sets
            // `getLoginData` to true, and here `r` gets its answer and the flag goes back to
            // false.
            if (getLoginData) {
                getLoginData(loginDataResult);
                getLoginData = false;
            }
            if (deviceControl) {
                deviceControl(deviceControlTv, mSessionId, deviceControlResult);
                deviceControl = false;
                mSessionId = null;
            }
            if (getSmartTabData) {
                getSmartTabData(SmartTabDataResult);
                getSmartTabData = false;
            }
            if (getShoppingTabData) {
                getShoppingTabData(ShoppingTabDataResult);
                getShoppingTabData = false;
            }
            // A new stub is made on every connect and registered after the replays. The stored
            // reference always points to the one registered last.
            deviceStatusCallback = new DeviceStatusCallback.Stub() {
                @Override
                public void onNotifyDevice(int code) throws RemoteException {
                    JLog.e(TAG, "onNotifyDevice=" + code);
                    // Codes go straight to `simulateKey`, so each one becomes a key-down and
                    // key-up pair.
                    simulateKey(code);
                }

                @Override
                public void onNotifyDeviceOther(String streamId, String currentValue) throws RemoteException {
                    JLog.e(TAG, "onNotifyDeviceOther streamId=" + streamId + " currentValue= " + currentValue +
                            " deviceNotifyResult=" + deviceNotifyResult);
                    if (deviceNotifyResult != null) {
                        // A fresh bean for each notification, so listeners may keep it.
                        DeviceNotifyResult deviceNotifyResultBean = new DeviceNotifyResult();
                        deviceNotifyResultBean.streamId = streamId;
                        deviceNotifyResultBean.currentValue = currentValue;
                        deviceNotifyResult.callBack(deviceNotifyResultBean);
                    }
                }
            };
            try {
                iSmartManager.registerDeviceStatusCallback(deviceStatusCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            JLog.e(TAG, "aidl解绑=========" + iSmartManager);
            // Guarded because `binderDied` may already have cleared the proxy.
            if (iSmartManager != null) {
                try {
                    iSmartManager.unregisterDeviceStatusCallback(deviceStatusCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            isConnect = false;
            if (mIConnect != null) {
                mIConnect.callBack(isConnect);
            }
        }
    };

    /**
     * Uses the same action and package as `bindAIDL`. From API 26 a background start must go
     * through `startForegroundService`.
     */
    private void startService(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.jd.smartservicetwo.remote_service");
        intent.setPackage("jd.video.basecomponent");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Setting the package makes the intent explicit, which `bindService` requires.
     * `BIND_AUTO_CREATE` starts the service if it is not running, and the result comes back
     * through `mConnection`.
     */
    private void bindAIDL(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.jd.smartservicetwo.remote_service");
        intent.setPackage("jd.video.basecomponent");
        if (intent == null) {
            JLog.e(TAG, "No find fridge control service or move action");
            return;
        }
        JLog.e(TAG, "action:" + intent.getAction() + "   package:" + intent.getPackage());
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 获取登录信息
     */
    public void getLoginData(IResult<LoginResult> iResult) {
        JLog.e(TAG, "getLoginData iSmartManager=" + iSmartManager);
        // Locked together with the proxy assignment in `onServiceConnected`, so a call either sees
        // the proxy or is stored before the replay reads the flags.
        synchronized (this) {
            if (iSmartManager == null) {
                loginDataResult = iResult;
                getLoginData = true;
                return;
            }
        }
        try {
            // The callback runs later on a binder thread, not on the caller's thread.
            iSmartManager.getLoginData(3, new LoginCallBack.Stub() {
                @Override
                public void loginResult(String data) throws RemoteException {
                    // the payload carries the login token, so it is not logged
                    JLog.e(TAG, "getLoginData received");
                    // Gson fills the private fields of `LoginResult` by matching JSON key names,
                    // with no setters needed.
                    iResult.callBack(new Gson().fromJson(data, LoginResult.class));
                }

                @Override
                public void exitLoginResult(String data) throws RemoteException {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            iResult.callBack(null);
        }
    }

    /**
     * 设备上报数据
     */
    public void deviceControl(String tv, String sessionId, IResult<String> iResult) {
        JLog.e(TAG, "deviceControl iSmartManager=" + iSmartManager);
        synchronized (this) {
            if (iSmartManager == null) {
                deviceControlResult = iResult;
                deviceControl = true;
                deviceControlTv = tv;
                mSessionId = sessionId;
                return;
            }
        }
        try {
            iSmartManager.deviceControl(tv, sessionId, new NetworkCallback.Stub() {
                @Override
                public void netDataCallBack(String data) throws RemoteException {
                    JLog.e(TAG, "deviceControl===" + data);
                    iResult.callBack(data);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed remote call is reported as a null result.
            iResult.callBack(null);
        }
    }

    /**
     * 智能获取数据接口
     */
    public void getSmartTabData(IResult<String> iResult) {
        JLog.e(TAG, "getSmartTabData iSmartManager=" + iSmartManager);
        synchronized (this) {
            if (iSmartManager == null) {
                SmartTabDataResult = iResult;
                getSmartTabData = true;
                return;
            }
        }
        try {
            iSmartManager.getSmartTabData(new NetworkCallback.Stub() {
                @Override
                public void netDataCallBack(String data) throws RemoteException {
                    JLog.e(TAG, "getSmartTabData===" + data);
                    iResult.callBack(data);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            iResult.callBack(null);
        }
    }

    /**
     * 商城获取配置
     */
    public void getShoppingTabData(IResult<String> iResult) {
        synchronized (this) {
            if (iSmartManager == null) {
                ShoppingTabDataResult = iResult;
                getShoppingTabData = true;
                return;
            }
        }
        try {
            iSmartManager.getShoppingTabData(new NetworkCallback.Stub() {
                @Override
                public void netDataCallBack(String data) throws RemoteException {
                    JLog.e(TAG, "getShoppingTabData===" + data);
                    iResult.callBack(data);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            iResult.callBack(null);
        }
    }

    /**
     * Clears the proxy so new requests queue up until the rebind connects again. Without a stored
     * context, meaning `init` never ran, no rebind happens.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            if (iSmartManager != null) {
                // 可以走重连的逻辑
                iSmartManager.asBinder().unlinkToDeath(deathRecipient, 0);
                iSmartManager = null;
            }
            if (mContext != null) {
                bindAIDL(mContext);
            }
        }
    };

    /**
     * 模拟KeyEvent事件
     */
    public static void simulateKey(final int key) {
        JLog.e(TAG, "simulateKey == " + key);
        simulateKeyDown(key);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                simulateKeyUp(key);
            }
        }, 50);
    }

    /**
     * `sendKeySync` cannot run on the main thread, so each event is sent from a pool thread. Any
     * failure, for example an event that cannot be injected, is only logged.
     */
    private static void simulateKeyDown(final int keyCode) {
        if (executorService != null) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Instrumentation inst = new Instrumentation();
                        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                        inst.sendKeySync(keyEventDown);
                    } catch (Exception e) {
                        JLog.e(TAG, "simulateKeyDown == " + e.getMessage());
                    }
                }
            });
        }
    }


    /**
     * Mirrors `simulateKeyDown` with `ACTION_UP` for the same code, ending the press.
     */
    private static void simulateKeyUp(final int keyCode) {
        if (executorService != null) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Instrumentation inst = new Instrumentation();
                        KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
                        inst.sendKeySync(keyEventUp);
                    } catch (Exception e) {
                        JLog.e(TAG, "simulateKeyUp == " + e.getMessage());
                    }
                }
            });
        }
    }

}
