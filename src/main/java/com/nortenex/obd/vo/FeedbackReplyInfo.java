/*
 * Serializable bean for a reply to feedback. It holds the id of the feedback it answers, the reply
 * text and a time string, each null until set.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 意见反馈的回复
 */
public class FeedbackReplyInfo implements Serializable {

    private String feedbackId;
    private String content;
    private String time;

    public String getFeedbackId() {
        return feedbackId;
    }

    public void setFeedbackId(String feedbackId) {
        this.feedbackId = feedbackId;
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
