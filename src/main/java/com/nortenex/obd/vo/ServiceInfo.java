/*
 * Serializable bean for one repair or maintenance record: an id, the simcard of the device it
 * belongs to, a type, free-text content and a time, all strings left null until set. The type is a
 * string here, while ServiceType identifies its entries by an int id.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 维修、保养记录
 */
public class ServiceInfo implements Serializable {

    private String id;
    private String simcard;
    private String type;
    private String content;
    private String time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSimcard() {
        return simcard;
    }

    public void setSimcard(String simcard) {
        this.simcard = simcard;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
