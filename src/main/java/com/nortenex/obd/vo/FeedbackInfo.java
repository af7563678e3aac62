/*
 * Serializable bean for one feedback entry: its own id, the id of the user who sent it, the text
 * and a time. All four are plain strings and stay null until their setters run.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 意见反馈
 */
public class FeedbackInfo implements Serializable {

    private String id;
    private String userId;
    private String content;
    private String time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
