/*
 * Serializable bean for one past position: a time string plus latitude, longitude and speed as
 * doubles. The numeric fields default to 0.0 when never set, so an unset point reads the same as
 * one at 0,0 with zero speed.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 历史位置
 */
public class GPSInfo implements Serializable {

    private String time;
    private double latitude;
    private double longitude;
    private double speed;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
