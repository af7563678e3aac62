/*
 * A full-screen activity whose behaviour depends on the "type" intent extra. If the intent carries
 * a layout id, the layout is inflated and its title, content and two buttons are filled from the
 * extras. Types 0 and 1 open a confirm dialog that can launch the map app. Types 3 and 4 play an
 * alert sound. Button clicks, told apart by the ids 10 and 11, may log in to the GPS server again,
 * stop the sound, or for type 4 change the screen to type 5, which dials 110. The activity closes
 * after a click unless the handler clears buttonClicked.
 */
package com.evsarix.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortenex.obd.vo.VehicleInfo;
import com.evsarix.common.JocApplication;
import com.evsarix.net.tcp.GpsWorker;
import com.evsarix.net.tcp.TcpManager;

/**全屏对话框界面，根据传入的type显示对应内容：
 * 1. 登陆GPS服务通知；
 * 2. 对话框，点击"取消, 确定";
 * 3. 确定执行打开对应方法。
 *
 */
public class DialogAct extends Activity {
	/**音频模块*/
	private SoundEffectPlayer soundPlayer;
	/**此对话框类型*/
	private int dialogType = -1;
	private Context context;
	LinearLayout contentLayout;
	/**
	 * Set on each click; if still true at the end of the handler, the activity finishes.
	 */
	boolean buttonClicked = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//防锁屏
 		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		//去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		//设置全屏
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);  
		// The window flags and the no-title request come before super.onCreate and setContentView,
		// because the window feature must be requested before any content is set.
		super.onCreate(savedInstanceState);
		context = this;
		soundPlayer = new SoundEffectPlayer(this);
		//获取传递参数
		Intent intent = getIntent();
		dialogType = intent.getIntExtra("type", -1);
		String argTitle = intent.getStringExtra("title");
		String argContent = intent.getStringExtra("content");
		int layoutId = intent.getIntExtra("layoutId", 0);
		String argNames = intent.getStringExtra("btnName");
		//设置按钮名称
		if(layoutId>0){//设置内容按钮文字
			// The layout must match what setupButtons reads by child index.
			View aView = getLayoutInflater().inflate(layoutId, null); 
			setContentView( aView );
			contentLayout = (LinearLayout)aView;
			setupButtons(argTitle, argContent, argNames);
		}
		
		switch (dialogType) {
		case 0: // 导航对话框
			showNaviDialog(argTitle, argContent);
			break;
		case 1: // 导航对话框
			showNaviDialog(argTitle, argContent);
			break;
		case 3:
			soundPlayer.play(JocApplication.getSoundId(), 5);
			break;
		case 4: // 是否要打110
			soundPlayer.play(JocApplication.getSoundId(), 5);
			break;
		}
		
		// A missing type extra leaves -1, and the activity closes at once.
		if( dialogType==-1 ) finish();
	}
	
	/**设置内容，并且关联按钮响应事件
	 * @param argTitle 对话框标题
	 * @param argContent 对话框内容
	 * @param argNames 按钮名称，多个值以";"隔开,必需为两个
	 */
	private void setupButtons(String argTitle, String argContent, String argNames){
		// Expects child 0 and child 1 to be TextViews for the title and content, and child 2 to be
		// a LinearLayout holding two Buttons. argNames must contain at least two names separated
		// by ";", for example "  取消  ;  确定  ".
		if(contentLayout==null){finish();return;}
		TextView title = (TextView)contentLayout.getChildAt(0);
		TextView content = (TextView)contentLayout.getChildAt(1);
		LinearLayout btnWindow = (LinearLayout)contentLayout.getChildAt(2);
		Button btn1 = (Button)btnWindow.getChildAt(0);
		Button btn2 = (Button)btnWindow.getChildAt(1);
		//关联点击响应事件
		btn1.setId(10);btn2.setId(11);
		btn1.setOnClickListener(buttonListener); 
		btn2.setOnClickListener(buttonListener);
		//按钮名称数组
		String[] labelNames = argNames.split(";");
		//更新界面
		title.setText(argTitle);
		content.setText(argContent);
		btn1.setText(labelNames[0]);
		btn2.setText(labelNames[1]);
		contentLayout.invalidate();
	}
	
	/**关联按钮响应事件*/
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			buttonClicked = true;
			
			// Id 10 is the first button. It only stops the sound for types 3 and 4; any other type
			// just closes the activity.
			if( id==10 ){
				switch (dialogType) {
				case 3:
					soundPlayer.stop( JocApplication.getSoundId() ); // 关闭声音
					break;
				case 4:
					soundPlayer.stop( JocApplication.getSoundId() ); // 关闭声音
					break;
				}
			} else if(id==11){//确定按钮
				switch (dialogType) {
				case 2: // 重新登录GPS服务
					JocApplication.setGpsLogin(true);
					VehicleInfo vehicleInfo = JocApplication.getVehicleInfo();
					if (vehicleInfo != null) {
						TcpManager.getInstance().loginGpsServer(vehicleInfo.getSimcard());
					}
					break;
				case 3:
					soundPlayer.stop( JocApplication.getSoundId() ); // 关闭声音
					break;
				case 4:
					soundPlayer.stop( JocApplication.getSoundId() ); // 关闭声音
					// Clearing the flag keeps the activity open. dialogType becomes 5, so the next
					// click on button 11 takes the dialing branch.
					buttonClicked = false;
					dialogType = 5;
					//更新对话框内容
					setupButtons("安全提醒", "蓝鲸提醒您\n \t \t确定拨打110报警电话吗？", "  取消  ;  确定  ");
					break;
				case 5:
					DeviceHelper.callPhone(DialogAct.this, "110"); // 界面跳转，关闭此Activity
					finish();
					break;
				}
			}
			
			//关闭本Activity
			if( buttonClicked ) finish();
		}
	};
	
	@Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        switch (keyCode) {    
            // Back and search are swallowed, so the user can leave only through the dialog
            // buttons.
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_BACK: 
                // 拦截事件    
                return true;    
        }    
        return super.onKeyDown(keyCode, event);    
    }
	
	private void showNaviDialog(String title, String content) {
		DeviceHelper.showConfirmDialog(context, title, content,
				new DeviceHelper.ConfirmCallback() {
					@Override
					public void onResult(int result) {
						// A result of 0 launches the map component named by the GpsWorker
						// constants, with an error text to show if it cannot be opened. The
						// activity finishes whatever the result.
						if (result == 0) {
							DeviceHelper.startAppComponent(
									context,
									GpsWorker.DAO_TONG_PKG,
									GpsWorker.DAO_TONG_KLS,
									"无法打开地图，请确认地图能够正常使用.");
						}
						finish();
					}
				});
	}
	
}// end class
