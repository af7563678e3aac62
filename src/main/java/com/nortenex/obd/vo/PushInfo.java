/*
 * Serializable bean for a pushed message: an id, the message text, a flag marking system messages
 * and an int state. The flag defaults to false and state to 0 when never set; no meaning for state
 * values is fixed in this class.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 推送消息
 */
public class PushInfo implements Serializable {

    private String id;
    private String content;
    private boolean system;
    private int state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
