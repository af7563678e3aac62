/*
 * RealTimeOBD fetches live OBD readings for one vehicle and keeps the latest set in its own
 * fields. register takes the vehicle info cached in JocApplication. If none is cached, it first
 * looks the info up through OBDHelper and caches it. It then starts a GpsLoginTask against
 * ServerConfig.interfaceUrl, whose invokeService calls parseRealtimeResult to fill the fields.
 * unregister sets a flag that the lookup callbacks check and cancels any task already created.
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

public class RealTimeOBD {
	private static final String logTag = RealTimeOBD.class.getSimpleName();

	public String oilConsum;// 油耗
	public String ovoltageil;// 电压
	public String rotateSpeed;// 转速
	public String coolantTemp;// 水温
	public String startTime;
	public String position;// 位置
	public String carSpeed;// 速度
	public String pressure;
	public String airFlow;// 进气量
	public String airTemp;// 进气温度
	public boolean isAccOpen;// ACC开、关状态

	private GpsLoginTask task;
	private boolean unregistered = false;

	/**
	 * vid and simCard are used only for the lookup when nothing is cached. When info is cached,
	 * its own vid and SIM card are used instead.
	 */
	public void register(String vid, final String simCard, final OnCallbackListener listener) {
		VehicleInfo vehicleInfo = JocApplication.getVehicleInfo();
		if (vehicleInfo != null) {
			task = createRealtimeTask(vehicleInfo.getVid(), vehicleInfo.getSimcard(), listener);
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
						task = createRealtimeTask(vehicleInfo.getVid(), vehicleInfo.getSimcard(), listener);
						task.executeIfLoggedIn();
					} else {
						// A successful reply with no object is turned into a failure with resCode
						// -1 before it is passed on.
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
		// The flag is set first because, while the lookup is still pending, task is null and only
		// the flag stops a task from being created later.
		unregistered = true;
		if (task != null) {
			task.cancel();
		}
	}

	private GpsLoginTask createRealtimeTask(final String vid, final String simCard, OnCallbackListener listener) {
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
				return parseRealtimeResult(result, vid, simCard);
			}

			@Override
			public boolean isKeepAlive() {
				// Returns true, whereas the statistics task in StatisticsOBD returns false.
				return true;
			}
		};
	}

	/** 解析实时报表数据 */
	private Result parseRealtimeResult(Result result, String vid, String simCard) {
		// The cast expects the service object in result.object. A null list returns result
		// unchanged.
		List realtimeData = ((OBDReport) result.object).getOBDRealtimeData(vid, simCard);
		if (realtimeData != null) {
			Logger.log(logTag, "received real time data for simCard: " + simCard + " size=: " + realtimeData.size()
					+ " => " + realtimeData.toString());
			// Only a list of exactly 11 items is read, by position. Any other size leaves the
			// fields and result as they were, so resCode is not set to 0.
			if (realtimeData.size() == 11) {
				oilConsum = ToolsUtil.getData(realtimeData.get(0));
				ovoltageil = ToolsUtil.getData(realtimeData.get(1));
				rotateSpeed = ToolsUtil.getData(realtimeData.get(2));
				coolantTemp = ToolsUtil.getData(realtimeData.get(3));
				startTime = ToolsUtil.getData(realtimeData.get(4));
				position = ToolsUtil.getData(realtimeData.get(5));
				carSpeed = ToolsUtil.getData(realtimeData.get(6));
				pressure = ToolsUtil.getData(realtimeData.get(7));
				airFlow = ToolsUtil.getData(realtimeData.get(8));
				airTemp = ToolsUtil.getData(realtimeData.get(9));
				// True when item 10 equals the String "0" or the Integer 0, so both forms count.
				// Anything else, such as "1", gives false.
				isAccOpen = realtimeData.get(10).equals("0") || realtimeData.get(10).equals(0) ? true : false;
				// On success the result carries this instance with its fields just filled, and
				// resCode is set to 0.
				result.object = this;
				result.head.resCode = 0;
			}
		}
		return result;
	}
}
