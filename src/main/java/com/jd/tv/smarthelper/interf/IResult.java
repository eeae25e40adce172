/*
 * Generic callback contract that hands one result of type T to its implementer.
 */
package com.jd.tv.smarthelper.interf;

public interface IResult<T> {


    void callBack(T result);
}
