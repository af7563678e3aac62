/*
 * Static helpers for an Android app: reading telephony identifiers, placing calls, opening
 * components of other installed apps, checking and flipping GPS, showing dialogs, building small
 * progress and phone-input rows, and prompting when there is no network. Most methods are static
 * and take the caller's Context. Only the no-network prompt needs the singleton instance, because
 * it keeps the dialog it last built in an instance field. When another app is not installed, the
 * caller is told by starting this app's DialogAct through showDialog, and no exception is thrown.
 */
package com.evsarix.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsarix.common.JocApplication;
import com.evsarix.common.config.Logger;

import java.lang.reflect.Field;

public class DeviceHelper {

	private final static String TAG = DeviceHelper.class.getSimpleName();
	/**
	 * Empty array used only as the monitor for lazy creation in getInstance.
	 */
	private final static byte[] lock = new byte[0];
	private static DeviceHelper instance;
	/**
	 * Confirm dialog that showConfirmDialog reuses while it is still on screen; being static, it
	 * is shared by every caller and holds the Context it was built with.
	 */
	private static volatile AlertDialog sharedDialog;

	private DeviceHelper() {
	}

	public interface ConfirmCallback {
		void onResult(int which);
	}

	/**
	 * Creates the single instance on the first call while holding the lock; later calls return the
	 * same object.
	 */
	public static DeviceHelper getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new DeviceHelper();
			}
		}

		return instance;
	}

	public static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Returns exactly eight characters from the telephony device id. Longer ids keep their last
	 * eight, and shorter ones are left-padded with '0', so "12345" becomes "00012345". An id of
	 * exactly eight passes through unchanged because the pad loop runs zero times. A null id is
	 * treated as empty.
	 */
	public static String getDeviceId8(Context context) {
		String deviceId = getDeviceId2(context);
		Logger.log(TAG, "deviceId=: " + deviceId);
		if (deviceId == null) {
			deviceId = "";
		}

		int len = deviceId.length();
		String id8 = "";
		if (len > 8) {
			id8 = deviceId.substring(deviceId.length() - 8);
		} else {
			// 不足8位时前面补0
			int n = 8 - len;
			StringBuffer buf = new StringBuffer("");
			for (int i = 0; i < n; ++i) {
				buf.append("0");
			}
			buf.append(deviceId);
			id8 = buf.toString();
		}
		Logger.log(TAG, "deviceId8=: " + id8);

		return id8;
	}

	public static String getDeviceId2(Context context) {
		return getTelephonyManager(context).getDeviceId();
	}

	/**
	 * Trims the line-1 number to its last 11 characters when it is longer, so a 13-character value
	 * loses its first two; null and shorter values are returned as is, so callers must handle
	 * null.
	 */
	public static String getPhoneNumber(Context context) {
		String phoneNumber = getTelephonyManager(context).getLine1Number();
		if (phoneNumber != null && phoneNumber.length() > 11) {
			phoneNumber = phoneNumber.substring(phoneNumber.length() - 11);
		}

		return phoneNumber;
	}

	/**
	 * Places the call directly with ACTION_CALL rather than opening the dialer; NEW_TASK is set so
	 * that a non-Activity Context can start it.
	 */
	public static void callPhone(Context context, String phoneNumber) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		context.startActivity(intent);
	}

	/**
	 * Opens an explicit component of another package only after isAppInstalled finds the package;
	 * otherwise errorTips is shown through DialogAct with dialog type 0.
	 */
	public static void startAppComponent(Context context, String packageName,
			String comp, String errorTips) {
		if (isAppInstalled(context, packageName)) {
			Intent intent = new Intent();
			ComponentName cn = new ComponentName(packageName, comp);
			intent.setComponent(cn);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			showDialog(context, 0, "温馨提示", errorTips);
		}
	}

	/**
	 * Makes the same check as startAppComponent but fills in the caller's own Intent, so its
	 * extras travel with it while its component, action and flags are overwritten; a missing app
	 * shows tips with dialog type 1.
	 */
	public static void startAppActivity(Context context, Intent intent,
			String packageName, String activity, String tips) {
		Logger.log(TAG, "open new Activity: " + activity);
		if (isAppInstalled(context, packageName)) {
			ComponentName cn = new ComponentName(packageName, activity);
			intent.setComponent(cn);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			showDialog(context, 1, "温馨提示", tips);
		}
	}

	/**
	 * Counts the package as installed when getPackageInfo returns without NameNotFoundException;
	 * flags 0 asks for no extra package details.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Calls toggleGps only when GPS is off, since toggleGps flips the state rather than setting
	 * it; disableGpsIfOn mirrors this for the on state.
	 */
	public static void enableGpsIfOff(Context context) {
		if (!isGpsEnabled(context)) {
			toggleGps(context);
		}
	}

	// 关闭GPS功能
	public static void disableGpsIfOn(Context context) {
		if (isGpsEnabled(context)) {
			toggleGps(context);
		}
	}

	/**
	 * 切换GPS开关
	 */
	public static void toggleGps(Context context) {
		// Sends a broadcast through a PendingIntent to the Settings app's widget provider, with
		// the ALTERNATIVE category and the data "custom:3"; what happens next depends on that
		// provider, and a cancelled PendingIntent is only printed.
		Intent gpsIntent = new Intent();
		gpsIntent
				.setClassName("com.android.settings",
						"com.android.settings.widget.SettingsAppWidgetProvider");
		gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
		gpsIntent.setData(Uri.parse("custom:3"));
		try {
			PendingIntent.getBroadcast(context, 0, gpsIntent, 0).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * GPS是否开启
	 */
	public static boolean isGpsEnabled(Context context) {
		// Reads the allowed-providers list from secure settings and returns true when it contains
		// "gps" anywhere; a null setting counts as off.
		ContentResolver cr = context.getContentResolver();
		String providers = Settings.Secure.getString(cr,
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (providers != null) {
			return providers.contains(new StringBuffer("gps"));
		} else {
			return false;
		}
	}

	/**
	 * Shorthand for the full overload with layoutId 0 and an empty button name.
	 */
	public static void showDialog(Context context, int dialogStyle,
			String title, String content) {
		showDialog(context, dialogStyle, title, content, 0, "");
	}

	/**
	 * Starts this app's DialogAct with the style, texts, layout id and button name as the extras
	 * "type", "title", "content", "layoutId" and "btnName"; NEW_TASK lets a non-Activity context
	 * start it.
	 */
	public static void showDialog(Context context, int dialogStyle,
			String title, String content, int layoutId, String btnName) {
		ComponentName cn = new ComponentName(context.getPackageName(),
				DialogAct.class.getName());
		Intent dlgIntent = new Intent();
		dlgIntent.setComponent(cn);
		dlgIntent.putExtra("type", dialogStyle);
		dlgIntent.putExtra("title", title);
		dlgIntent.putExtra("content", content);
		dlgIntent.putExtra("layoutId", layoutId);
		dlgIntent.putExtra("btnName", btnName);

		dlgIntent.setAction(Intent.ACTION_VIEW);
		dlgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dlgIntent);
	}

	/**
	 * While sharedDialog is showing, it is reused: the new title, message and callback are ignored
	 * and show() is called again. Otherwise a fresh dialog is built. Its confirm button reports 0
	 * and its cancel button reports -1 to the callback, then each button dismisses the dialog.
	 */
	public static void showConfirmDialog(Context context, String title,
			String msg, final ConfirmCallback callback) {
		if (sharedDialog == null || !sharedDialog.isShowing()) {
			sharedDialog = new AlertDialog.Builder(context).create();
			if (title != null) {
				sharedDialog.setTitle(title);
			}
			if (msg != null) {
				sharedDialog.setMessage(msg);
			}
			sharedDialog.setButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null) {
						callback.onResult(0);
					}
					dialog.dismiss();
				}
			});
			sharedDialog.setButton2("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null) {
						callback.onResult(-1);
					}
					dialog.dismiss();
				}
			});
			sharedDialog.show();
		} else {
			sharedDialog.show();
		}
	}

	/**
	 * Builds a horizontal row holding a circular ProgressBar and, at child index 1, a TextView
	 * that starts GONE, so callers must look it up, set its text and make it visible. Padding and
	 * margins are scaled by getDensityScale.
	 */
	public static LinearLayout createProgressLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		float density = getDensityScale(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding((int) (15 * density), (int) (5 * density),
				(int) (15 * density), (int) (5 * density));
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layout.setLayoutParams(layoutParams);
		ProgressBar progress = new ProgressBar(context, null,
				android.R.attr.progressBarStyle);
		progress.setIndeterminate(false);
		layout.addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		TextView text = new TextView(context);
		text.setTextSize(16);
		text.setVisibility(View.GONE);
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) (20 * density);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layout.addView(text, layoutParams);

		return layout;
	}

	/**
	 * Builds a row with one single-line numeric EditText limited to 11 digits, the same length
	 * getPhoneNumber trims to, and fills it with JocApplication.getPhoneNumber().
	 */
	public static LinearLayout createPhoneInputLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		float density = getDensityScale(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding((int) (15 * density), (int) (5 * density),
				(int) (15 * density), (int) (5 * density));
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layout.setLayoutParams(layoutParams);
		EditText input = new EditText(context);
		input.setLines(1);
		input.setTextSize(16);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(11);
		input.setFilters(filters);
		input.setKeyListener(new DigitsKeyListener());
		input.setText(JocApplication.getPhoneNumber());
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) (20 * density);
		layoutParams.rightMargin = (int) (20 * density);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layout.addView(input, layoutParams);
		return layout;
	}

	/**
	 * Scales against a density of 1.5 instead of 1.0. Density 3.0 gives 2.0, so 15 units of
	 * padding become 30 pixels, and density 1.5 gives 1.0.
	 */
	public static float getDensityScale(Context context) {
		return context.getResources().getDisplayMetrics().density
				/ 1.5F;
	}

	/**
	 * Uses reflection to set the private mShowing field declared on the dialog's superclass, then
	 * calls dismiss(). Any reflection failure, such as the field not existing, is only printed,
	 * and dismiss is then skipped.
	 */
	public static void setDialogShowing(AlertDialog dialog, boolean shown) {
		try {
			Class<?> clazz = dialog.getClass().getSuperclass();
			Field field = clazz.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, shown);
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last no-network dialog built by this instance; it is kept so that repeated prompts reuse it
	 * while it is visible.
	 */
	private AlertDialog noNetworkDialog;

	/**
	 * Returns true when there is no connection and false when connected. In the true case the
	 * dialog is attempted with request code 0, but showNoNetworkDialog may skip it for a context
	 * that is not a live Activity.
	 */
	public boolean promptIfNoNetwork(Context context) {
		boolean hasNetwork = isNetworkConnected(context);
		if (!hasNetwork) {
			showNoNetworkDialog(context, 0);
			return true;
		}
		return false;
	}

	public void showNoNetworkDialog(final Context context, final int requestCode) {
		// Only an Activity that is not finishing can host the dialog; any other context returns
		// silently, and the finishing case is also logged.
		if (context == null || !(context instanceof Activity)) {
			return;
		}
		if (((Activity) context).isFinishing()) {
			Log.e(TAG, "mContext=: " + context + " isFinishing=: "
					+ ((Activity) context).isFinishing());
			return;
		}
		// Same reuse rule as showConfirmDialog. Confirm opens the wireless settings screen with
		// startActivityForResult, so the Activity's onActivityResult receives requestCode; cancel
		// only dismisses.
		if (noNetworkDialog == null || !noNetworkDialog.isShowing()) {
			noNetworkDialog = new AlertDialog.Builder(context).create();
			noNetworkDialog.setMessage("无网络，请检查网络设置");
			noNetworkDialog.setButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									Settings.ACTION_WIRELESS_SETTINGS);
							((Activity) context).startActivityForResult(intent,
									requestCode);
							dialog.dismiss();
						}
					});
			noNetworkDialog.setButton2("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			noNetworkDialog.show();
		} else {
			noNetworkDialog.show();
		}
	}

	/**
	 * Reports connected only when there is an active network in the connected state; no active
	 * network gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			return info.isConnected();
		} else {
			return false;
		}
	}
}
