package com.jd.smartservicetwo;

/** Tells a registered client what the TV's devices report. */
interface DeviceStatusCallback {
    void onNotifyDevice(int code);

    void onNotifyDeviceOther(String streamId, String currentValue);
}
