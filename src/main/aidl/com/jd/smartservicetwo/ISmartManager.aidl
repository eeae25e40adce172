package com.jd.smartservicetwo;

import com.jd.smartservicetwo.LoginCallBack;
import com.jd.smartservicetwo.NetworkCallback;
import com.jd.smartservicetwo.DeviceStatusCallback;

/** The smart service's interface, as JDSmartSDK calls it. */
interface ISmartManager {
    void getLoginData(int type, LoginCallBack callBack);

    void deviceControl(String tv, String sessionId, NetworkCallback callBack);

    void getSmartTabData(NetworkCallback callBack);

    void getShoppingTabData(NetworkCallback callBack);

    void registerDeviceStatusCallback(DeviceStatusCallback callBack);

    void unregisterDeviceStatusCallback(DeviceStatusCallback callBack);
}
