/*
 * Application subclass that keeps process-wide state (context, device id, user, phone numbers,
 * call state, location, GPS login flags and alert resources) in static volatile fields and starts
 * the background work. onCreate stores the application context first, which saveObject,
 * callBackResult and isActiveNetwork depend on. It then loads the phone number, sets the device
 * id, asks the server for the service phone list and starts JocService. The service phone list is
 * kept in three places: the static field, a hex-encoded serialized copy in preferences, and
 * JocData. syncPhoneNumber reads the stored copy lazily and falls back to the server request.
 */
package com.evsarix.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortenex.obd.vo.VehicleInfo;
import com.evsarix.R;
import com.evsarix.common.config.DebugConfig;
import com.evsarix.common.config.Logger;
import com.evsarix.common.util.ByteUtil;
import com.evsarix.common.util.DeviceHelper;
import com.evsarix.common.util.JocData;
import com.evsarix.common.util.PreferenceHelper;
import com.evsarix.common.util.StrUtils;
import com.evsarix.model.Result;
import com.evsarix.model.resources.OBDHelper;
import com.evsarix.model.resources.User;
import com.evsarix.net.listener.OnCallbackListener;

import java.io.Serializable;

public class JocApplication extends Application {

	private static final String TAG = JocApplication.class.getSimpleName();

	/**
	 * Set in onCreate. Helpers that take no Context read it, and saveObject and callBackResult do
	 * nothing while it is null.
	 */
	private static volatile Context appContext;
	// imei
	private static volatile String imei = "";
	// user
	private static volatile User user;

	private static volatile String phoneNumber = "";

	private static volatile int curCallType = -1; // 当前拨打电话类型
	private static volatile String curCallNumber = ""; // 当前拨打电话号码

	private static volatile boolean testMode = false; // 调研模式
	private static volatile VehicleInfo vehicleInfo; // 车辆信息	

	private static volatile Location location;

	private static volatile String curGpsServerIp = "203.0.113.10";
	
	private static volatile int soundId = 0;// 提示音编号
	private static volatile int dialogLayoutId = 0;//提醒窗口的布局id
	private static volatile boolean gpsLogin = false;//gps是否登录
	private static volatile boolean gpsTcpLogin = false;//gps tcp是否登录
	/**
	 * Holds whatever Result.object the server returned for the service phone list. It is cast to
	 * Serializable when written to preferences, so a non-serializable value ends in a caught
	 * exception.
	 */
	private static Object phoneNumberList = null;//客服电话号码列表

	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.log(TAG, "JocApplication onCreate().....");
		
		// Stored before anything else so the static helpers can reach preferences and system
		// services.
		appContext = getApplicationContext();
		// These are the default alert layout and sound. JocService reads the layout id through
		// getDialogLayoutId when it shows GPS alert dialogs.
		setDialogLayoutId(R.layout.dialog_alert);
		setSoundId(R.raw.alert);
		

		// A number reported by the device wins; otherwise the last saved one is used, and the
		// result is written back either way.
		initPhoneNumber(appContext);

		setIMEI(DeviceHelper.getDeviceId8(appContext));
		//同步电话服务号码
		requestServerPhoneNumber(appContext);
		// Started last, after the device id and phone number are in place. The service opens the
		// TCP connection and the GPS worker.
		Intent service = new Intent(appContext, JocService.class);
		startService(service);
	}

	/**
	 * A null or empty device value falls back to the stored preference, or to an empty string if
	 * nothing was ever saved. The chosen value, even when empty, is saved again and becomes the
	 * in-memory number.
	 */
	public static String initPhoneNumber(Context context) {
		String phoneNumber = DeviceHelper.getPhoneNumber(context);
		
		if (phoneNumber == null || phoneNumber.equals("")) {
			phoneNumber = getPhoneNumberFromShare(context);
		}
		savePhoneNumber(context, phoneNumber);
		return phoneNumber;
	}

	/**
	 * The static field is updated first, then the value is persisted under KEY_PHONE_NEMBER in the
	 * JOC preference file.
	 */
	public static void savePhoneNumber(Context context, String number) {
		JocApplication.phoneNumber = number;

		PreferenceHelper ph = new PreferenceHelper(context,
				StrUtils.FILE_JOC_PREF, Context.MODE_PRIVATE);
		ph.putString(StrUtils.KEY_PHONE_NEMBER,
				JocApplication.phoneNumber);
		ph.commit();

	}

	public static String getPhoneNumberFromShare(Context context) {
		PreferenceHelper ph = new PreferenceHelper(context,
				StrUtils.FILE_JOC_PREF, Context.MODE_PRIVATE);
		return ph.getString(StrUtils.KEY_PHONE_NEMBER, "");
	}
	
	public Object getObjPhoneNumber(){
		return phoneNumberList;
	}

	/**
	 * Returns the cached list, loading it once from preferences: spaces are stripped from the
	 * stored hex string, which is then decoded to bytes and deserialized. Any exception leaves the
	 * field null. When it is still null a server request is fired, but that request completes
	 * asynchronously, so this call still returns null and hands null to JocData. The callback
	 * fills both later.
	 */
	public static Object syncPhoneNumber(Context context) {
		try {
			if (phoneNumberList == null) {
				PreferenceHelper ph = new PreferenceHelper(context,
						StrUtils.FILE_JOC_PREF, Context.MODE_PRIVATE);
				String strInfo = ph.getString(
						StrUtils.KEY_PHONE_NEMBER_LIST, "")
						.replace(" ", "");
				if (!strInfo.equals("")) {
					phoneNumberList = ByteUtil
							.deserialize(ByteUtil.hexStringToBytes(strInfo));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (phoneNumberList == null) {
			requestServerPhoneNumber(context);
		}
		JocData.setCallInfoListObj(phoneNumberList);
		return phoneNumberList;
	}

	/**
	 * Only a success with resCode 0 and a non-null object updates anything. The list then replaces
	 * the cache, is serialized, hex-encoded and committed in the format syncPhoneNumber reads
	 * back, and is pushed to JocData. A non-zero code or a failure only logs. If serialization
	 * throws, the in-memory field has already been replaced.
	 */
	public static void requestServerPhoneNumber(final Context context) {
		OBDHelper.getServicePhone(new OnCallbackListener() {
			
			@Override
			public void onSuccess(Result result) {
				try {
					Logger.log(TAG, "sync phone number onSuccess...");
					if (result.head.resCode == 0 &&result.object != null) {
						phoneNumberList = result.object;						
						String strInfo = ByteUtil.bytesToHexString(ByteUtil.serialize((Serializable) phoneNumberList));
						PreferenceHelper ph = new PreferenceHelper(context,
								StrUtils.FILE_JOC_PREF, Context.MODE_PRIVATE);
						
						ph.putString(StrUtils.KEY_PHONE_NEMBER_LIST, strInfo);
						ph.commit();
						
						JocData.setCallInfoListObj(result.object);
					} else {
						Logger.log(TAG, "sync phone number is not onSuccess...");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Result result) {
				Logger.log(TAG, "sync phone number onFailure...");
			}
		});
	}
	
	/**
	 * Silently skipped before onCreate has set appContext.
	 */
	public static void saveObject(String key, Object obj){
		if(appContext != null){			
			PreferenceHelper.saveObject(appContext, key, obj);
		}
	}
	
	/**
	 * 用已保存的数据在主线程回调监听器。
	 */
	public static void callBackResult(String key, final OnCallbackListener listener){
		// Nothing is delivered when the context is unset, nothing is stored under key, or listener
		// is null. Otherwise a Result with resCode 0 wrapping the stored object is posted through
		// JocService.mainHandler, so onSuccess runs later on the main thread, not inside this
		// call.
		if(appContext != null){			
			final Object cached = PreferenceHelper.loadObject(appContext, key);
			if(cached != null && listener != null){
				JocService.mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Result ret = new Result();
						ret.object = cached;
						ret.head.resCode = 0;
						listener.onSuccess(ret);
					}
				});
			}
		}
	}

	/**
	 * @param testMode the testMode to set
	 */
	public static void setTestMode(boolean testMode) {
		JocApplication.testMode = testMode;
	}

	/**
	 * @return the imei
	 */
	public static String getIMEI() {
		return imei;
	}

	/**
	 * @param imei the imei to set
	 */
	public static void setIMEI(String imei) {
		JocApplication.imei = imei;
	}

	/**
	 * Logged in means only that a User has been set; setUser(null) makes this false again.
	 */
	public static boolean isLogin() {
		if (getUser() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no user this returns "0", while getNickName and getSessionId fall back to empty
	 * strings.
	 */
	public static String getUserId() {
		if (getUser() != null)
			return getUser().userId;
		else
			return "0";
	}

	public static String getNickName() {
		if (getUser() != null)
			return getUser().nickName;
		else
			return "";
	}

	public static String getSessionId() {
		if (getUser() != null)
			return getUser().sessionId;
		else
			return "";
	}

	public static User getUser() {
		return user;
	}

	public static void setUser(User _user) {
		user = _user;
	}

	public static String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @return the callType
	 */
	public static int getCurCallType() {
		return curCallType;
	}

	/**
	 * @param curCallType the curCallType to set
	 */
	public static void setCurCallType(int curCallType) {
		JocApplication.curCallType = curCallType;
	}

	/**
	 * @return the callNumber
	 */
	public static String getCurCallNumber() {
		return curCallNumber;
	}

	/**
	 * @param curCallNumber the curCallNumber to set
	 */
	public static void setCurCallNumber(String curCallNumber) {
		JocApplication.curCallNumber = curCallNumber;
	}

	/**
	 * @return the location
	 */
	public static Location getLocation() {
		// Never returns null: before the first setLocation, an empty Location with an empty
		// provider is created and kept.
		if (location == null) {
			location = new Location("");
		}
		return location;
	}

	/**
	 * @param location
	 *            the location to set
	 */
	public static void setLocation(Location location) {
		// The first call copies the fix into a new object. Later calls overwrite that same object
		// with set, so a reference obtained from getLocation sees later updates.
		if (JocApplication.location == null) {
			JocApplication.location = new Location(location);
		}else{
			JocApplication.location.set(location);
		}
	}

	/**
	 * @return the vehicleInfo
	 */
	public static VehicleInfo getVehicleInfo() {
		return vehicleInfo;
	}

	/**
	 * @param vehicleInfo
	 *            the vehicleInfo to set
	 */
	public static void setVehicleInfo(VehicleInfo vehicleInfo) {
		JocApplication.vehicleInfo = vehicleInfo;
	}

	public static void setCurGpsServerIp(String curGpsServerIp) {
		JocApplication.curGpsServerIp = curGpsServerIp;
	}

	public static String getCurGpsServerIp() {
		return curGpsServerIp;
	}

	public static int getSoundId() {
		return soundId;
	}
	
	public static void setSoundId(int soundId) {
		JocApplication.soundId = soundId;
	}
	
	
	public static int getDialogLayoutId() {
		return dialogLayoutId;
	}
	
	public static void setDialogLayoutId(int id) {
		JocApplication.dialogLayoutId = id;
	}
	
	public static boolean isGpsLogin() {
		return gpsLogin;
	}
	
	public static void setGpsLogin(boolean gpsLogin) {
		JocApplication.gpsLogin = gpsLogin;
	}
	
	public static boolean isGpsTcpLogin() {
		return gpsTcpLogin;
	}
	
	public static void setGpsTcpLogin(boolean gpsTcpLogin) {
		JocApplication.gpsTcpLogin = gpsTcpLogin;
	}
	
	/**
	 * Flips the flag that Logger.log checks, so this switches all Logger output on or off.
	 */
	public static void setDebug(boolean debugEnabled){
		DebugConfig.setDebugEnabled(debugEnabled);
	}

    public static boolean isActiveNetwork()
    {
        // With no active network the result is false.
        ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses appContext, so it only works after onCreate has run.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info != null)
            return info.isConnected();
        else
            return false;
    }
}
