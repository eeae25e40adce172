package com.jd.smartservicetwo;

/** Answers the smart service's data requests. */
interface NetworkCallback {
    void netDataCallBack(String data);
}
