/*
 * Serializable bean for trip totals over a time span: the number of trips, total distance and oil
 * consumed. The count defaults to 0 and the doubles to 0.0, so a span with nothing recorded reads
 * as all zeros.
 */
package com.nortenex.obd.vo;

import java.io.Serializable;

/**
 * 时段内的行程统计
 */
public class TravelInfo implements Serializable {

    private int travelCount;
    private double totalMiles;
    private double oilConsum;

    public int getTravelCount() {
        return travelCount;
    }

    public void setTravelCount(int travelCount) {
        this.travelCount = travelCount;
    }

    public double getTotalMiles() {
        return totalMiles;
    }

    public void setTotalMiles(double totalMiles) {
        this.totalMiles = totalMiles;
    }

    public double getOilConsum() {
        return oilConsum;
    }

    public void setOilConsum(double oilConsum) {
        this.oilConsum = oilConsum;
    }
}
