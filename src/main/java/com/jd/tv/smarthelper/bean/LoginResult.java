/*
 * Holds the login data that `getLoginData` builds by parsing the service's JSON reply with Gson.
 * Fields have only getters, so a key absent from the reply leaves zero, false or null.
 */
package com.jd.tv.smarthelper.bean;

import java.io.Serializable;

public class LoginResult implements Serializable {
    private int code;
    private String userName;
    private String imageUrl;
    /**
     * Gson matches JSON keys to field names, so the reply must use the key `isLogin`, and likewise
     * `uId` for the last field.
     */
    private boolean isLogin;
    private String token;
    private String feedId;
    private String uId;

    public int getCode() {
        return code;
    }

    public String getUserName() {
        return userName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public String getToken() {
        return token;
    }

    public String getFeedId() {
        return feedId;
    }

    public String getuId() {
        return uId;
    }

}
