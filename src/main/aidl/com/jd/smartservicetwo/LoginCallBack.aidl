package com.jd.smartservicetwo;

/** Answers ISmartManager.getLoginData with the login JSON. */
interface LoginCallBack {
    void loginResult(String data);

    void exitLoginResult(String data);
}
