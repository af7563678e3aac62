/*
 * Serializable holder of statistics values, mostly grouped by the field prefixes this, day and
 * all. Every value is stored as text except the int dayTravelCount, and no accessor parses,
 * converts or checks anything. Each field is public and also has a plain getter and setter, so
 * direct assignment and the setters change the same state.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * OBD包装 数据
 */
public class StatisticsInfo implements Serializable {

    /**
     * Averages are stored as given and nothing recomputes them from the matching totals, so
     * setting allTotalMiles alone leaves allOilConsumHAvg unchanged.
     */
    public String getAllOilConsumHAvg() {
        return allOilConsumHAvg;
    }

    public void setAllOilConsumHAvg(String allOilConsumHAvg) {
        this.allOilConsumHAvg = allOilConsumHAvg;
    }

    public String getAllTotalMiles() {
        return allTotalMiles;
    }

    public void setAllTotalMiles(String allTotalMiles) {
        this.allTotalMiles = allTotalMiles;
    }

    public String getAllTravelTime() {
        return allTravelTime;
    }

    public void setAllTravelTime(String allTravelTime) {
        this.allTravelTime = allTravelTime;
    }

    public String getDayOilConsum() {
        return dayOilConsum;
    }

    /**
     * Day totals are independent strings, so after setting dayOilConsum and dayTotalMiles,
     * dayOilConsumHAvg still holds whatever was last set rather than a value derived from them.
     */
    public void setDayOilConsum(String dayOilConsum) {
        this.dayOilConsum = dayOilConsum;
    }

    public String getDayOilConsumHAvg() {
        return dayOilConsumHAvg;
    }

    public void setDayOilConsumHAvg(String dayOilConsumHAvg) {
        this.dayOilConsumHAvg = dayOilConsumHAvg;
    }

    public String getDayTotalMiles() {
        return dayTotalMiles;
    }

    public void setDayTotalMiles(String dayTotalMiles) {
        this.dayTotalMiles = dayTotalMiles;
    }

    /**
     * The only numeric field; an unset count reads 0, which can't be told apart from a count set
     * to 0.
     */
    public int getDayTravelCount() {
        return dayTravelCount;
    }

    public void setDayTravelCount(int dayTravelCount) {
        this.dayTravelCount = dayTravelCount;
    }

    public String getDayTravelTime() {
        return dayTravelTime;
    }

    public void setDayTravelTime(String dayTravelTime) {
        this.dayTravelTime = dayTravelTime;
    }

    /**
     * The end time is plain text like thisStartTime, and nothing requires it to be set or to come
     * after the start.
     */
    public String getThisEndTime() {
        return thisEndTime;
    }

    public void setThisEndTime(String thisEndTime) {
        this.thisEndTime = thisEndTime;
    }

    public String getThisMiles() {
        return thisMiles;
    }

    public void setThisMiles(String thisMiles) {
        this.thisMiles = thisMiles;
    }

    public String getThisOilConsumHAvg() {
        return thisOilConsumHAvg;
    }

    public void setThisOilConsumHAvg(String thisOilConsumHAvg) {
        this.thisOilConsumHAvg = thisOilConsumHAvg;
    }

    public String getThisStartTime() {
        return thisStartTime;
    }

    public void setThisStartTime(String thisStartTime) {
        this.thisStartTime = thisStartTime;
    }

    public String getThisTravelTime() {
        return thisTravelTime;
    }

    public void setThisTravelTime(String thisTravelTime) {
        this.thisTravelTime = thisTravelTime;
    }

    public String getThisOilConsum() {
        return thisOilConsum;
    }

    public void setThisOilConsum(String thisOilConsum) {
        this.thisOilConsum = thisOilConsum;
    }

    /**
     * Unset string fields read null, not an empty string.
     */
    public String getLastOilConsum() {
        return lastOilConsum;
    }

    public void setLastOilConsum(String lastOilConsum) {
        this.lastOilConsum = lastOilConsum;
    }

    public String getTravelId() {
        return travelId;
    }

    public void setTravelId(String travelId) {
        this.travelId = travelId;
    }

    /**
     * Public like every field here, so assigning travelId directly and calling setTravelId have
     * the same effect.
     */
    public String travelId;

    /**
     * 	上次油耗
     */
    public String lastOilConsum;
    /**
     * 	当前里程
     */
    public String thisMiles;
    /**
     * 	当前耗时
     */
    public String thisTravelTime;
    /**
     * 	当前油耗
     */
    public String thisOilConsum;
    /**
     * 	当前百公里平均油耗
     */
    public String thisOilConsumHAvg;
    /**
     * 	当前启动时间
     */
    public String thisStartTime;

    /**
     * Set independently of thisStartTime and thisTravelTime; no code keeps the three consistent.
     */
    public String thisEndTime;
    /**
     * 	当日行程数
     */
    public int dayTravelCount;

    /**
     * 	当日统计
     */
    /**
     * 	总里程
     */
    public String dayTotalMiles;

    /**
     * 	平均油耗
     */
    public String dayOilConsumHAvg;
    /**
     * 	总油耗
     */
    public String dayOilConsum;

    /**
     * 	总耗时
     */
    public String dayTravelTime;

    /**
     * 	累计统计值
     */
    /**
     * 	总里程
     */
    public String allTotalMiles;
    /**
     * 	平均油耗
     */
    public String allOilConsumHAvg;
    /**
     * 	总耗时
     */
    public String allTravelTime;

}
