/*
 * Callback contract that reports one yes-or-no connection outcome to its implementer.
 */
package com.jd.tv.smarthelper.interf;

public interface IConnect {

    void callBack(boolean isConnect);
}
