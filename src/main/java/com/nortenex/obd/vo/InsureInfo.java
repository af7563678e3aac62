/*
 * Serializable bean for one insurance record, keyed by its id string and tied to a device by its
 * simcard. Company and type are kept as strings here, not as the int-keyed InsureCompany and
 * InsureType beans, and the end date is an unparsed string; every field stays null until set.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 保险记录
 */
public class InsureInfo implements Serializable {

    private String id;
    private String simcard;
    private String company;
    private String type;
    private String endDate;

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

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
