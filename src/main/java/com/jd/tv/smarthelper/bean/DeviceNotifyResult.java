/*
 * Carries one stream notification: a stream id and its current value.
 */
package com.jd.tv.smarthelper.bean;

import java.io.Serializable;

public class DeviceNotifyResult implements Serializable {

    public String streamId;
    public String currentValue;

}
