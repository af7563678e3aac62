/*
 * Client-side wrappers for the remote OBD report service. Most public static methods build a
 * one-off anonymous OBDHelper whose invokeService casts result.object to OBDReport, makes one
 * remote call, writes that call's return value back into result.object, and sets
 * result.head.resCode to 0 for success or to -1 with a message for failure. Each such task is then
 * started with either executeIfLoggedIn or checkLoginAndExecute, and its listener is handed to the
 * GpsLoginTask base. Several paths also read or write static state in JocApplication: the GPS
 * login flags, the cached VehicleInfo, the phone number and keyed cached lists. Login is a chain
 * of password check, then vehicle lookup, then TCP reconnect and a last-login report.
 */
package com.evsarix.model.resources;

import com.nortenex.obd.vo.FeedbackInfo;
import com.nortenex.obd.vo.InsureInfo;
import com.nortenex.obd.vo.ServiceInfo;
import com.nortenex.obd.vo.TravelInfo;
import com.nortenex.obd.vo.VehicleInfo;
import com.evsarix.common.JocApplication;
import com.evsarix.common.config.Logger;
import com.evsarix.common.config.ServerConfig;
import com.evsarix.common.util.StrUtils;
import com.evsarix.model.Result;
import com.evsarix.net.hessian.GpsLoginTask;
import com.evsarix.net.listener.OBDReport;
import com.evsarix.net.listener.OnCallbackListener;
import com.evsarix.net.tcp.TcpManager;

import java.util.List;

/**
 * OBD数据接口
 * 
 * */
public abstract class OBDHelper extends GpsLoginTask
{
	/**
	 * Log tag for the login chain and for lastLogin(String) when no phone number is stored. In
	 * this class every OBDHelper instance is an anonymous subclass that is created and started in
	 * a single expression, so each instance serves exactly one request.
	 */
	private static final String TAG = OBDHelper.class.getSimpleName();

	/**
	 * The listener goes unchanged to GpsLoginTask. Callers in this class pass either the caller's
	 * own listener, an internal chaining listener, or null for the background refreshes after a
	 * password or login-name change.
	 */
	public OBDHelper(OnCallbackListener onCallbackListener)
	{
		super(onCallbackListener);
	}

	/**
	 * Names the remote interface for the base task. Each invokeService below casts result.object
	 * to OBDReport, so that object must be an instance of this type or the cast throws
	 * ClassCastException.
	 */
	@Override
	public Class<?> getServiceClass()
	{
		return OBDReport.class;
	}

	/**
	 * Every request built in this class goes to the single endpoint held in
	 * ServerConfig.interfaceUrl.
	 */
	@Override
	public String getUrl()
	{
		return ServerConfig.interfaceUrl;
	}

	/**
	 * Returns false for every request made through this class, whatever the method.
	 */
	@Override
	public boolean isKeepAlive()
	{
		return false;
	}

	/**
	 * Two-stage login by plate and password. The GPS login flag is cleared before anything else,
	 * and only the vehicle stage sets it back to true, so a failure at either stage leaves it
	 * false. For example, with a correct password but no vehicle record, the lookup sets resCode
	 * -1. Whether the base then reports this through onSuccess with a null object or through
	 * onFailure, vehicleListener passes a failure to the caller, and no reconnect happens.
	 */
	public static void validUser(final String licensePlate, final String password, final OnCallbackListener listener)
	{
		JocApplication.setGpsLogin(false);
		// This listener is declared before passwordListener because passwordListener's onSuccess
		// refers to it, and a local must be declared before an anonymous class can capture it.
		OnCallbackListener vehicleListener = new OnCallbackListener()
		{

			@Override
			public void onSuccess(Result result)
			{
				VehicleInfo vehicleInfo = null;
				if (result.object != null)
					vehicleInfo = (VehicleInfo) result.object;
				// Success needs a non-null vehicle, because every step below either caches it or
				// reads its driver id.
				if (vehicleInfo != null)
				{
					// Order matters here. The vehicle is cached before the TCP reconnect, and the
					// caller is notified before lastLogin starts its own request. That request
					// only goes out if JocApplication holds a non-empty phone number.
					JocApplication.setGpsLogin(true);
					JocApplication.setVehicleInfo(vehicleInfo);
					TcpManager.getInstance().reconnect();
					JocApplication.setGpsTcpLogin(true);
					onPostSuccess(listener, result);
					lastLogin(vehicleInfo.getDriverId());
					Logger.log(TAG, "获取车辆信息成功");
				} else
				{
					// The same Result object is reused for the failure. Its object becomes false
					// and its head is rewritten, so the caller sees resCode -1 with this fixed
					// message instead of the lookup's own head.
					result.object = false;
					result.head.resCode = -1;
					result.head.resMsg = "登录失败,没有用户车辆信息";
					onPostFailure(listener, result);
					Logger.log(TAG, "获取车辆信息失败");
				}
			}

			@Override
			public void onFailure(Result result)
			{
				onPostFailure(listener, result);
				Logger.log(TAG, "获取车辆信息失败");
			}
		};
		
		// This listener handles the first stage, the password check. Only when it succeeds does
		// the vehicle lookup run, with vehicleListener as its listener.
		OnCallbackListener passwordListener = new OnCallbackListener()
		{
			@Override
			public void onSuccess(Result result)
			{
				// Passes true as isGpsLogin, the same value the password stage used in
				// checkLoginAndExecute(true).
				loadVehicleInfo(licensePlate, password, true, vehicleListener);
				Logger.log(TAG, "验证密码正确");
			}

			@Override
			public void onFailure(Result result)
			{
				onPostFailure(listener, result);
				Logger.log(TAG, "验证密码失败");
			}
		};
		new OBDHelper(passwordListener)
		{
			@Override
			public Result invokeService(Result result)
			{
				// The password check returns a plain boolean. True maps to resCode 0. False maps
				// to -1, with a message asking the user to check the credentials.
				boolean ret = ((OBDReport) result.object).validUser(licensePlate, password);
				result.object = ret;
				if (ret)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "请检查验证信息";
				}
				return result;
			}

		}.checkLoginAndExecute(true);
	}

	/**
	 * Paged statistics query. The date and page strings are forwarded without parsing. A null list
	 * counts as failure, while an empty list still counts as success with resCode 0.
	 */
	public static void getStatisticsInfo(final String simcard, final String date, final String page, final OnCallbackListener listener)
	{
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List ret = ((OBDReport) result.object).getStatisticsInfo(simcard, date, page);
				result.object = ret;
				if (ret != null)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "请求失败";
				}
				return result;
			}

		}.executeIfLoggedIn();
	}

	/**
	 * Sends a control command to the device identified by simcard, forwarding bizType untouched.
	 * The service's boolean reply is the only success signal, and result.object ends up as that
	 * Boolean.
	 */
	public static void sendCommand(final String simcard, final String command, final int bizType, final OnCallbackListener listener)
	{
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).sendCommand(simcard, command, bizType);
				result.object = ret;
				if (ret)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "控制失败";
				}
				return result;
			}

		}.executeIfLoggedIn();
	}

	/**
	 * A null list yields the no-records message, but an empty list comes back as success. Callers
	 * must therefore handle both an empty list and a failure for a range with no trips.
	 */
	public static void getVehicleHistory(final String simcard, final String startDate, final String endDate, final String page,
			final OnCallbackListener listener)
	{
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List ret = ((OBDReport) result.object).getVehicleHistory(simcard, startDate, endDate, page);
				result.object = ret;
				if (ret != null)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "该车辆没有这个时段的行驶记录";
				}
				return result;
			}

		}.executeIfLoggedIn();
	}

	/**
	 * Public vehicle lookup run through executeIfLoggedIn. Unlike loadVehicleInfo, it does not
	 * write the vehicle into JocApplication, so the plate-based enclosure methods cache the
	 * vehicle themselves in their listeners.
	 */
	public static void getVehicleInfo(final String licensePlate, final String password, final OnCallbackListener listener)
	{
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				VehicleInfo ret = ((OBDReport) result.object).getVehicleInfo(licensePlate, password);
				result.object = ret;
				if (ret != null)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "没有该车辆信息";
				}
				return result;
			}

		}.executeIfLoggedIn();
	}
	
	/**
	 * This variant is used inside validUser. Its isGpsLogin flag is passed straight through to
	 * checkLoginAndExecute.
	 */
	private static void loadVehicleInfo(final String licensePlate, final String password, boolean isGpsLogin, final OnCallbackListener listener)
	{
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				// The vehicle is passed to setVehicleInfo before the null check, so a null reply
				// is stored as well.
				VehicleInfo ret = ((OBDReport) result.object).getVehicleInfo(licensePlate, password);
				JocApplication.setVehicleInfo(ret);
				result.object = ret;
				if (ret != null)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "没有该车辆信息";
				}
				return result;
			}

		}.checkLoginAndExecute(isGpsLogin);
	}

	/**
	 * bizType is a String here, while sendCommand takes an int, and it is forwarded as is. A null
	 * list is reported as failure with a no-faults message.
	 */
	public static void getVehicleFaultCode(final String simcard, final String bizType, final OnCallbackListener listener)
	{
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List ret = ((OBDReport) result.object).getVehicleFaultCode(simcard, bizType);
				result.object = ret;
				if (ret != null)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "该车辆没有故障";
				}
				return result;
			}

		}.executeIfLoggedIn();
	}
	
	/**
	 * Same null-is-failure rule as the fault-code query, with simcard and bizType forwarded
	 * unchanged.
	 */
	public static void getVehicleService(final String simcard, final String bizType, final OnCallbackListener listener)
	{
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List ret = ((OBDReport) result.object).getVehicleService(simcard, bizType);
				result.object = ret;
				if (ret != null)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "该车辆没有保养记录";
				}
				return result;
			}

		}.executeIfLoggedIn();
	}
	
	/**
	 * The typed List of InsureInfo is stored in result.object unchanged. Only null counts as
	 * failure.
	 */
	public static void getVehicleInsure(final String simcard,final String bizType,final OnCallbackListener listener){
		
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List<InsureInfo> ret = ((OBDReport) result.object).getVehicleInsure(simcard, bizType);
				result.object = ret;
				if (ret != null){
					result.head.resCode = 0;
				}else
				{
					result.head.resCode = -1;
					result.head.resMsg = "该车辆没有保险记录";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Takes no vehicle or simcard argument and runs through checkLoginAndExecute(true) rather than
	 * executeIfLoggedIn, like the login steps.
	 */
	public static void getServicePhone(final OnCallbackListener listener)
	{
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List ret = ((OBDReport) result.object).getServicePhone();
				result.object = ret;
				if (ret != null)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "同步电话号码失败";
				}
				return result;
			}

		}.checkLoginAndExecute(true);
	}
	
	public static void uploadCallType(final int bizType,final String callTime, final OnCallbackListener listener)
	{
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				// The argument order flips between the two signatures: this method takes bizType
				// first, but sendBizType receives callTime first and bizType second.
				boolean ret = ((OBDReport) result.object).sendBizType(callTime,bizType);
				result.object = ret;
				if (ret)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "连接服务器失败";
				}
				return result;
			}

		}.checkLoginAndExecute(true);
	}
	
	/**
	 * Submits the FeedbackInfo as given. The boolean reply decides resCode, and result.object
	 * becomes that Boolean.
	 */
	public static void addFeedback(final FeedbackInfo info, final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).addFeedback(info);
				result.object = ret;
				if (ret)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "提交失败";
				}
				return result;
			}

		}.executeIfLoggedIn();
	}

	/**
	 * The credentials travel with the request itself rather than being read from the cached
	 * vehicle.
	 */
	public static void getFeedbackInfoList(final String loginName,final String pwd, final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List<FeedbackInfo> ret = ((OBDReport) result.object).getFeedbackInfoList(loginName,pwd);
				result.object = ret;
				if (ret != null)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "请求失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Fetches the replies for one feedback id. A null list is failure, and the list element type
	 * is left raw.
	 */
	public static void getFeedbackReplyInfoList(final String feedbackId, final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List ret = ((OBDReport) result.object).getFeedbackReplyInfoList(feedbackId);
				result.object = ret;
				if (ret != null)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "请求失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}

	/**
	 * The radius is a long passed straight through, with no range check made here. The boolean
	 * reply alone decides success.
	 */
	public static void setEnclosureRadius(final String simcard, final long radius, final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).setEnclosureRadius(simcard, radius);
				result.object = ret;
				if (ret)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "设置电子围栏半径失败";
				}
				return result;
			}

		}.executeIfLoggedIn();
	}

	public static void syncEnclosureRadius(final String simcard, final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				// The service returns a radius, and negative values count as failure. A reply of 0
				// or 500 gives resCode 0 and stays in result.object as a boxed Long, while -1
				// gives resCode -1.
				long ret = ((OBDReport) result.object).syncEnclosureRadius(simcard);
				result.object = ret;
				if (ret>=0)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "同步电子围栏半径失败";
				}
				return result;
			}

		}.executeIfLoggedIn();
	}
	
	/**
	 * Resolves the simcard first. If a vehicle is cached, this delegates at once to the simcard
	 * overload. Otherwise it fetches the vehicle, caches it, and only then issues the radius
	 * update, so two requests run in sequence. For example, on a fresh start with nothing cached,
	 * getVehicleInfo runs first, and the update is sent only from its onSuccess with a non-null
	 * object.
	 */
	public static void setEnclosureRadius(final String licensePlate, final String password,final long radius, final OnCallbackListener listener){
		if (JocApplication.getVehicleInfo() != null)
		{
			setEnclosureRadius(JocApplication.getVehicleInfo().getSimcard(), radius, listener);
		} else
		{
			getVehicleInfo(licensePlate, password, new OnCallbackListener()
			{

				@Override
				public void onSuccess(Result result)
				{
					// A success that carries no vehicle is turned into a failure with the
					// radius-setting message, and nothing more is sent.
					if (result.object != null)
					{
						VehicleInfo info = (VehicleInfo) result.object;
						JocApplication.setVehicleInfo(info);
						setEnclosureRadius(info.getSimcard(), radius, listener);
					}else{
						result.head.resCode =-1;
						result.head.resMsg = "设置电子围栏半径失败";
						onPostFailure(listener, result);
					}
				}

				@Override
				public void onFailure(Result result)
				{
					onPostFailure(listener, result);
				}
			});
		}
	}
	
	/**
	 * Same simcard resolution as the plate-based setEnclosureRadius, ending in the simcard
	 * overload of syncEnclosureRadius. The fetched vehicle is cached before the sync starts.
	 */
	public static void syncEnclosureRadius(final String licensePlate, final String password, final OnCallbackListener listener){
		if (JocApplication.getVehicleInfo() != null)
		{
			syncEnclosureRadius(JocApplication.getVehicleInfo().getSimcard(), listener);
		} else
		{
			getVehicleInfo(licensePlate, password, new OnCallbackListener()
			{
				@Override
				public void onSuccess(Result result)
				{
					if (result.object != null)
					{
						VehicleInfo info = (VehicleInfo) result.object;
						JocApplication.setVehicleInfo(info);
						syncEnclosureRadius(info.getSimcard(), listener);
					}else{
						result.head.resCode =-1;
						result.head.resMsg = "同步电子围栏半径失败";
						onPostFailure(listener, result);
					}
				}

				@Override
				public void onFailure(Result result)
				{
					onPostFailure(listener, result);
				}
			});
		}
	}
	
	/**
	 * On success, the cached vehicle's password is updated in place and stored again. A
	 * getVehicleInfo refresh with the new password is then started with no listener, before
	 * resCode is set to 0. If nothing is cached, only the resCode changes.
	 */
	public static void updatePassword(final String licensePlate,final String oldPassword,final String newPassword,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).updatePassword(licensePlate, oldPassword, newPassword);
				result.object = ret;
				if (ret)
				{
					VehicleInfo vehicleInfo = JocApplication.getVehicleInfo();
					if (vehicleInfo != null)
					{
						vehicleInfo.setPassword(newPassword);
						JocApplication.setVehicleInfo(vehicleInfo);
						getVehicleInfo(vehicleInfo.getLicensePlate(), newPassword, null);
					}
					result.head.resCode = 0;
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "更改密码失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Returns a single TravelInfo rather than a list. The type string is forwarded untouched, and
	 * null counts as failure.
	 */
	public static void getTravelInfo(final String simcard,final String startDate,final String endDate,final String type,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				TravelInfo ret = ((OBDReport) result.object).getTravelInfo(simcard, startDate, endDate, type);
				result.object = ret;
				if (ret!=null)
				{
					result.head.resCode = 0;
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "获取数据失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Both outcomes set a message, so callers can show resMsg for success as well as for failure.
	 */
	public static void deleteServiceInfo(final ServiceInfo serviceInfo,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).deleteServiceInfo(serviceInfo);
				result.object = ret;
				if (ret)
				{
					result.head.resCode = 0;
					result.head.resMsg = "删除保养记录成功";
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "删除保养记录失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Mirrors deleteServiceInfo. The boolean reply picks between the edit success message and the
	 * edit failure message.
	 */
	public static void editServiceInfo(final ServiceInfo serviceInfo,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).editServiceInfo(serviceInfo);
				result.object = ret;
				if (ret)
				{
					result.head.resCode = 0;
					result.head.resMsg = "编辑保养记录成功";
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "编辑保养记录失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Same shape as editServiceInfo, applied to an InsureInfo record.
	 */
	public static void editInsureInfo(final InsureInfo insureInfo,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).editInsureInfo(insureInfo);
				result.object = ret;
				if (ret)
				{
					result.head.resCode = 0;
					result.head.resMsg = "编辑保险记录成功";
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "编辑保险记录失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * callBackResult is called with the same key that the success path later passes to saveObject,
	 * and it runs before the network request starts. On success, the fresh list is saved under
	 * that key.
	 */
	public static void getServiceTypeList(final OnCallbackListener listener){
		JocApplication.callBackResult(StrUtils.KEY_SERVICE_TYPE_LIST, listener);
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List ret = ((OBDReport) result.object).getServiceTypeList();
				result.object = ret;
				if (ret!=null)
				{
					result.head.resCode = 0;
					JocApplication.saveObject(StrUtils.KEY_SERVICE_TYPE_LIST,result.object);
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "请求失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Same keyed pattern as getServiceTypeList, using the insure company key for both
	 * callBackResult and saveObject.
	 */
	public static void getInsureCompanyList(final OnCallbackListener listener){
		JocApplication.callBackResult(StrUtils.KEY_INSURE_COMPANY_LIST, listener);
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List ret = ((OBDReport) result.object).getInsureCompanyList();
				result.object = ret;
				if (ret!=null)
				{
					result.head.resCode = 0;
					JocApplication.saveObject(StrUtils.KEY_INSURE_COMPANY_LIST,result.object);
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "请求失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Same keyed pattern again, using the insure type key.
	 */
	public static void getInsureTypeList(final OnCallbackListener listener){
		JocApplication.callBackResult(StrUtils.KEY_INSURE_TYPE_LIST, listener);
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List ret = ((OBDReport) result.object).getInsureTypeList();
				result.object = ret;
				if (ret!=null)
				{
					result.head.resCode = 0;
					JocApplication.saveObject(StrUtils.KEY_INSURE_TYPE_LIST,result.object);
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "请求失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * On success, the cached vehicle gets the new login name and is stored again. A getVehicleInfo
	 * refresh then starts with the cached password and no listener. The success message is set in
	 * both the cached and the uncached case.
	 */
	public static void updateLoginName(final String loginName,final String newLoginName,final String password,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).updateLoginName(loginName, newLoginName, password);
				result.object = ret;
				if (ret)
				{
					VehicleInfo vehicleInfo = JocApplication.getVehicleInfo();
					if (vehicleInfo != null)
					{
						vehicleInfo.setLoginName(newLoginName);
						JocApplication.setVehicleInfo(vehicleInfo);
						getVehicleInfo(vehicleInfo.getLicensePlate(), vehicleInfo.getPassword(), null);
					}
					result.head.resCode = 0;
					result.head.resMsg = "修改账号成功";
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "修改账号失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Sends the given VehicleInfo. The cached vehicle in JocApplication is not updated by this
	 * method.
	 */
	public static void editVehicleInfo(final VehicleInfo vehicleInfo,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).editVehicleInfo(vehicleInfo);
				result.object = ret;
				if (ret)
				{
					result.head.resCode = 0;
					result.head.resMsg = "编辑车辆信息成功";
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "编辑车辆信息失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * The time range and type are forwarded as strings. The boolean reply picks between the
	 * success message and the failure message.
	 */
	public static void deleteTravelInfo(final String simcard,final String startTime,final String endTime,final String type,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).deleteTravelInfo(simcard,startTime,endTime,type);
				result.object = ret;
				if (ret)
				{
					result.head.resCode = 0;
					result.head.resMsg = "删除行程成功";
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "删除行程失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Checks a separate password tied to the simcard. This is not the login password that
	 * validUser checks.
	 */
	public static void validAFSPass(final String simcard,final String password,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).validAFSPass(simcard,password);
				result.object = ret;
				if (ret)
				{
					result.head.resCode = 0;
					result.head.resMsg = "验证安全卫士密码成功";
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "验证安全卫士密码失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Changes the same separate password that validAFSPass checks, given the login name and the
	 * current value.
	 */
	public static void updateAFSPassword(final String loginName,final String defPwd,final String newPwd,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).updateAFSPassword(loginName,defPwd,newPwd);
				result.object = ret;
				if (ret)
				{
					result.head.resCode = 0;
					result.head.resMsg = "更改安全卫士密码成功";
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "更改安全卫士密码失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * The show flag is forwarded as given. Only a null list counts as failure.
	 */
	public static void getPushInfoList(final String simcard,final boolean show,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List ret = ((OBDReport) result.object).getPushInfoList(simcard,show);
				result.object = ret;
				if (ret!=null)
				{
					result.head.resCode = 0;
				}
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "请求失败";
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * On failure, only resCode is set to -1, and resMsg is left as the base supplied it.
	 */
	public static void updatePushState(final String simcard,final int pushState,final List<String> pushIds,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).updatePushState(simcard,pushState,pushIds);
				result.object = ret;
				if (ret)
				{
					result.head.resCode = 0;
					
				}
				else
				{
					result.head.resCode = -1;
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * The returned vehicle has three outcomes. A non-empty password gives resCode 0 after the
	 * login side effects. A vehicle with a null or empty password gives resCode 1. A null vehicle
	 * gives -1. Callers must treat 1 as a separate case from both success and failure.
	 */
	public static void checkScan(final String driver,final String vin,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				VehicleInfo ret = ((OBDReport) result.object).checkScan(driver,vin);
				result.object = ret;
				// On success the login side effects happen inside invokeService rather than in a
				// listener. These are marking the GPS login, caching the vehicle, requesting a TCP
				// reconnect, logging in to the GPS server by simcard and recording the last login.
				if (ret!=null && ret.getPassword() != null && !ret.getPassword().equals("")){
					VehicleInfo info = null;
					if (result.object != null)
						info = (VehicleInfo) result.object;
					if (info != null) {
						// Unlike the validUser path, this one also calls loginGpsServer with the
						// simcard and does not set the GPS TCP login flag. It also does not clear
						// the GPS login flag beforehand.
						JocApplication.setGpsLogin(true);
						JocApplication.setVehicleInfo(info);
						TcpManager.getInstance().reconnect();
						TcpManager.getInstance().loginGpsServer(info.getSimcard());
						lastLogin(info.getDriverId());
					}
					result.head.resCode = 0;
				} 
				else if (ret!=null && (ret.getPassword() == null || ret.getPassword().equals(""))){
					result.head.resCode = 1;
					result.head.resMsg = "密码错误，请输入正确的密码";
				}
				else {
					result.head.resCode = -1;
					result.head.resMsg = "该用户不存在，或扫描验证失败";
				}
				return result;
			}
		}.checkLoginAndExecute(true);
	}
	
	/**
	 * Returns the control list for the simcard. A null list is failure with a generic message.
	 */
	public static void getControlInfo(final String simcard, final OnCallbackListener listener)
	{
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				List ret = ((OBDReport) result.object).getControlInfo(simcard);
				result.object = ret;
				if (ret != null)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "请求失败";
				}
				return result;
			}

		}.executeIfLoggedIn();
	}

	/**
	 * Reports the last login. Failure sets only resCode -1, and lastLogin(String) calls this with
	 * a null listener.
	 */
	public static void lastLogin(final String simcard, final String phoneNumber,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				boolean ret = ((OBDReport) result.object).lastLogin(simcard, phoneNumber);
				result.object = ret;
				if (ret)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
				}
				return result;
			}
		}.executeIfLoggedIn();
	}
	
	/**
	 * Runs through checkLoginAndExecute(true) like the login steps. A null code string is failure,
	 * and any non-null string is success.
	 */
	public static void getVerifyCodes(final String phone,final OnCallbackListener listener){
		new OBDHelper(listener)
		{
			@Override
			public Result invokeService(Result result)
			{
				String ret = ((OBDReport) result.object).getVerifyCodes(phone);
				result.object = ret;
				if (ret != null)
					result.head.resCode = 0;
				else
				{
					result.head.resCode = -1;
					result.head.resMsg = "获取验证码失败";
				}
				return result;
			}
		}.checkLoginAndExecute(true);
	}
	
	/**
	 * Sends the report only when a non-empty phone number is stored. The driver id goes in as the
	 * first argument, the one the three-argument overload names simcard. Without a phone number,
	 * only a log line is written.
	 */
	public static void lastLogin(String driver){
		String phone = JocApplication.getPhoneNumber();
		if (phone!=null&&!phone.equals(""))
		{
			lastLogin(driver, phone, null);
		}else{
			Logger.log(TAG, "update lastLogin is fault...");
		}
	}
}
