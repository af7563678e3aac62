/*
 * Serializable bean for one remote control record: a type string, an int code and a time kept as a
 * string, read and written only through plain accessors.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 远程控制记录
 */
public class ControlInfo implements Serializable {

    private String type;
    private int code;
    private String time;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
