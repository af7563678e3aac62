/*
 * Serializable value holder that pairs an integer type code with a SIM card string, read and
 * written only through plain getters and setters.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 服务终端, 电话卡
 */

public class ServicePhoneInfo implements Serializable {

    private int type;
    private String simcard;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSimcard() {
        return simcard;
    }

    public void setSimcard(String simcard) {
        this.simcard = simcard;
    }
}
