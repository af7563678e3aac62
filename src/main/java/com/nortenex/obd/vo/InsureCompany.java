/*
 * Serializable bean for an insurance company: an int id with a display name, the id being 0 until
 * set.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 保险公司
 */
public class InsureCompany implements Serializable {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
