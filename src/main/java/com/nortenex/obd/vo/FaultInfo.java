/*
 * Serializable bean pairing a fault code string with its description text, with nothing beyond
 * plain getters and setters.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 故障码
 */
public class FaultInfo implements Serializable {

    private String code;
    private String description;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
