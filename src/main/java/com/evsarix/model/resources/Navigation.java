/*
 * Holds a position and formats it as two comma-separated texts. getNaviPositionData() gives
 * isEncrypt, longitude, latitude and address in that order. toString() places name, imei, version,
 * time, latitude and longitude between fixed literals, opening with * and closing with #. Which
 * fields are set depends on the constructor used; the others keep their defaults.
 */
package com.evsarix.model.resources;

import com.evsarix.common.util.DateUtil;

/**
 * 导航信息
 *
 */
public class Navigation {
    public String name = "QH";
    public String imei = "0";
    public String version = "V1";
    public String time;

    public String latitude;
    public String longitude;
    public String address;
    public boolean isEncrypt;

    public Navigation(boolean isEncrypt, String address, String latitude, String longitude) {
        this.isEncrypt = isEncrypt;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The only constructor that sets time, taken from DateUtil.nowCompactTime() when the object is
     * built.
     */
    public Navigation(String imei, String latitude, String longitude) {
        this.imei = imei;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = DateUtil.nowCompactTime();
    }

    public Navigation() {
    }

    public String getNaviPositionData() {
        StringBuffer sb = new StringBuffer("");
        // isEncrypt is written as true or false, and longitude comes before latitude here, the
        // reverse of toString().
        sb.append(isEncrypt).append(",");
        sb.append(longitude).append(","); // 经度

        sb.append(latitude).append(","); // 纬度
        sb.append(address); // 地址
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("");
        sb.append("*");
        sb.append(name).append(",");
        sb.append(imei).append(",");
        sb.append(version).append(",");
        // time is null unless the three-argument constructor was used, in which case StringBuffer
        // appends the text null.
        sb.append(time).append(",");
        sb.append("A").append(",");
        sb.append(latitude).append(",");

        sb.append("N").append(",");
        sb.append(longitude).append(",");
        sb.append("E").append(",");
        sb.append("000.00").append(",");

        sb.append("318").append(",");
        sb.append("151009").append(",");
        sb.append("FFFFFFFF");
        sb.append("#");
        return sb.toString();
    }
}
