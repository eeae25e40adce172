/*
 * A plain stand-in for the smart service's app (jd.video.basecomponent), which these machines lack;
 * it is not that app. It answers the SDK from the data its caller sets, and plays the TV's devices
 * through notifyDevice and notifyDeviceOther.
 */
package com.jd.smartservicetwo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmartService extends Service {
    /** What the real service would fetch for its callers; null answers while unset. */
    public String loginData;
    public String smartTabData;
    public String shoppingTabData;

    /** The tv string of each deviceControl call, under its session id. */
    public final Map<String, String> deviceControlTv = new HashMap<>();

    public final List<DeviceStatusCallback> callbacks = new CopyOnWriteArrayList<>();

    private final ISmartManager.Stub binder = new ISmartManager.Stub() {
        @Override
        public void getLoginData(int type, LoginCallBack callBack) throws RemoteException {
            callBack.loginResult(loginData);
        }

        @Override
        public void deviceControl(String tv, String sessionId, NetworkCallback callBack) throws RemoteException {
            deviceControlTv.put(sessionId, tv);
            callBack.netDataCallBack("received:" + sessionId);
        }

        @Override
        public void getSmartTabData(NetworkCallback callBack) throws RemoteException {
            callBack.netDataCallBack(smartTabData);
        }

        @Override
        public void getShoppingTabData(NetworkCallback callBack) throws RemoteException {
            callBack.netDataCallBack(shoppingTabData);
        }

        @Override
        public void registerDeviceStatusCallback(DeviceStatusCallback callBack) {
            callbacks.add(callBack);
        }

        @Override
        public void unregisterDeviceStatusCallback(DeviceStatusCallback callBack) {
            callbacks.removeIf(c -> c.asBinder() == callBack.asBinder());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Sends a device code to every registered callback, as the TV's devices would. */
    public void notifyDevice(int code) throws RemoteException {
        for (DeviceStatusCallback callback : callbacks) {
            callback.onNotifyDevice(code);
        }
    }

    /** Sends a stream's current value to every registered callback. */
    public void notifyDeviceOther(String streamId, String currentValue) throws RemoteException {
        for (DeviceStatusCallback callback : callbacks) {
            callback.onNotifyDeviceOther(streamId, currentValue);
        }
    }
}
