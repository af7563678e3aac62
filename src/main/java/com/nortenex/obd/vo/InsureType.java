/*
 * Serializable bean for an insurance type: an int id with its name, the id defaulting to 0 when
 * unset.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 保险类型
 */
public class InsureType implements Serializable {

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
