/*
 * StatisticsOBD fetches a vehicle's trip, daily and total driving statistics and keeps them in its
 * fields. register follows the same path as RealTimeOBD: use the cached vehicle info, or look it
 * up through OBDHelper and cache it, then start a GpsLoginTask. This task is keyed by SIM card
 * alone and does not ask for keep-alive. unregister sets a flag that the lookup callbacks check,
 * then cancels any task already created.
 */
package com.evsarix.model.resources;

import com.nortenex.obd.vo.VehicleInfo;
import com.evsarix.common.JocApplication;
import com.evsarix.common.config.Logger;
import com.evsarix.common.config.ServerConfig;
import com.evsarix.common.util.ToolsUtil;
import com.evsarix.model.Result;
import com.evsarix.net.hessian.GpsLoginTask;
import com.evsarix.net.listener.OBDReport;
import com.evsarix.net.listener.OnCallbackListener;

import java.util.List;

public class StatisticsOBD {
	private static final String logTag = StatisticsOBD.class.getSimpleName();

	public String thisMiles;
	public String thisTravelTime;
	public String thisOilConsumHAvg;
	public String dayTravelCount;
	public String dayTotalMiles;
	public String dayOilConsumHAvg;
	public String dayOilConsum;
	public String dayTravelTime;
	public String allTotalMiles;
	public String allOilConsumHAvg;
	public String allTravelTime;

	private GpsLoginTask task;
	private boolean unregistered = false;

	/**
	 * vid is used only for the lookup. When info is cached, its SIM card is used in place of
	 * simCard.
	 */
	public void register(String vid, final String simCard, final OnCallbackListener listener) {
		if (JocApplication.getVehicleInfo() != null) {
			task = createStatisticsTask(JocApplication.getVehicleInfo().getSimcard(), listener);
			task.executeIfLoggedIn();
		} else {
			OBDHelper.getVehicleInfo(vid, simCard, new OnCallbackListener() {
				@Override
				public void onSuccess(Result result) {
					// This check stops a lookup that finishes after unregister from starting a
					// task or reporting to listener.
					if (unregistered)
						return;
					if (result.object != null) {
						VehicleInfo vehicleInfo = (VehicleInfo) result.object;
						JocApplication.setVehicleInfo(vehicleInfo);
						task = createStatisticsTask(vehicleInfo.getSimcard(), listener);
						task.executeIfLoggedIn();
					} else {
						// A successful reply with no object becomes a failure with resCode -1.
						result.head.resCode = -1;
						result.head.resMsg = "数据错误";
						if (listener != null) {
							listener.onFailure(result);
						}
					}
				}

				@Override
				public void onFailure(Result result) {
					if (unregistered)
						return;
					if (listener != null) {
						listener.onFailure(result);
					}
				}

			});
		}
	}

	public void unregister() {
		// The flag covers the window before task exists, while the lookup is still pending.
		unregistered = true;
		if (task != null) {
			task.cancel();
		}
	}

	private GpsLoginTask createStatisticsTask(final String simCard, OnCallbackListener listener) {
		return new GpsLoginTask(listener) {
			@Override
			public String getUrl() {
				return ServerConfig.interfaceUrl;
			}

			@Override
			public Class<?> getServiceClass() {
				return OBDReport.class;
			}

			@Override
			public Result invokeService(Result result) {
				return parseStatisticsResult(result, simCard);
			}

			@Override
			public boolean isKeepAlive() {
				// Returns false, whereas RealTimeOBD's task returns true.
				return false;
			}

		};
	}

	/** 解析统计报表数据 */
	private Result parseStatisticsResult(Result result, String simCard) {
		// Unlike the real-time call, which takes both vid and SIM card, this call takes only the
		// SIM card. A null list returns result unchanged.
		List statisticsData = ((OBDReport) result.object).getOBDStatisticsData(simCard);
		if (statisticsData != null) {
			Logger.log(logTag, "received statistic data for simCard: " + simCard + " size=: " + statisticsData.size()
					+ " => " + statisticsData.toString() + " for SimCard: " + simCard);
			// Exactly 11 items are required and are read in order: items 0 to 2 fill the
			// this-prefixed fields, 3 to 7 the day-prefixed ones and 8 to 10 the all-prefixed
			// ones. Any other size leaves the fields and result untouched.
			if (statisticsData.size() == 11) {
				thisMiles = ToolsUtil.getData(statisticsData.get(0));
				thisTravelTime = ToolsUtil.getData(statisticsData.get(1));
				thisOilConsumHAvg = ToolsUtil.getData(statisticsData.get(2));
				dayTravelCount = ToolsUtil.getData(statisticsData.get(3));
				dayTotalMiles = ToolsUtil.getData(statisticsData.get(4));
				dayOilConsumHAvg = ToolsUtil.getData(statisticsData.get(5));
				dayOilConsum = ToolsUtil.getData(statisticsData.get(6));
				dayTravelTime = ToolsUtil.getData(statisticsData.get(7));
				allTotalMiles = ToolsUtil.getData(statisticsData.get(8));
				allOilConsumHAvg = ToolsUtil.getData(statisticsData.get(9));
				allTravelTime = ToolsUtil.getData(statisticsData.get(10));
				// On success the result carries this instance, and resCode is set to 0.
				result.object = this;
				result.head.resCode = 0;
			}
		}

		return result;
	}
}
