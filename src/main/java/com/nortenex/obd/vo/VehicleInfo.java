/*
 * Serializable bean tying a vehicle id to its device simcard, its driver id and licence plate,
 * together with an account's login name and password. Every field is a plain string, null until
 * its setter runs, and none is transient, so all six travel with the object whenever it is
 * serialized.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 车辆信息
 */
public class VehicleInfo implements Serializable {

    private String vid;
    private String simcard;
    private String driverId;
    private String licensePlate;
    private String loginName;
    private String password;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getSimcard() {
        return simcard;
    }

    public void setSimcard(String simcard) {
        this.simcard = simcard;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
