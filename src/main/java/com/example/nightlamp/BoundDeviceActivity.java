/*
 * Shows the bound lamps read from the database, lets the user delete or rename one, and starts a
 * connection when an entry is tapped, then moves to UserActivity once a connection is seen.
 * TimeBoundThread posts message 2 every 100 ms, and MyBoundHandler handles each tick on the UI
 * thread: every tenth tick refreshes the list, then it advances the connect timeout and checks for
 * success. Shared state lives in static Variables fields: Bound_Thread keeps the thread running,
 * SendTime is the timeout counter, and ParseDataState with MatchDeviceMac records the device being
 * matched. This file only clears ConnectState and watches for it to become true.
 */
package com.example.nightlamp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.nightlamp.Data.BLECode;
import com.example.nightlamp.Data.SqliteUtil;
import com.example.nightlamp.Data.Variables;
import com.example.nightlamp.Util.DialogChangeName;
import com.example.nightlamp.Util.DialogWait;
import com.example.nightlamp.Util.ToastUtil;
import com.example.nightlamp.Util.WriteLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BoundDeviceActivity extends AppCompatActivity implements View.OnClickListener{
	private ImageButton btnBack;
	private ImageButton btnAdd;
	private ListView lvBoundDevice;

	/**
	 * Created at field initialisation, before onCreate; it holds the activity through a
	 * WeakReference, so queued ticks do not keep a finished activity reachable.
	 */
	private MyBoundHandler mBoundHandler=new MyBoundHandler(this);
	private MyBoundDeviceList mBoundDeviceAdapter;

	private String viewName="";
	private String viewMac="";
	private DialogChangeName myDialogChangeName;

	/**
	 * Counts 100 ms ticks; reaching 10 refreshes the list and resets it, so the list updates about
	 * once a second.
	 */
	private int UpdateListState=0;
	private DialogWait MyWaitDialog;

	/**
	 * Cleared before turn_to_main runs, so a later tick that still sees ConnectState true cannot
	 * start UserActivity a second time.
	 */
	private boolean BoundTurnToMainEnable=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bound_device);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置屏幕竖屏
		init_ui();
	}

	private void init_ui() {
		BoundTurnToMainEnable=true;

		// Fills Variables.BoundDeviceData before the adapter is attached, because getCount and
		// getView index into that list.
		SqliteUtil.BoundDevice_Read(this);

		// The flag must be true before the thread starts; back, turn_to_main and onDestroy clear
		// it, and the thread exits after its next post.
		Variables.Bound_Thread=true;
		new TimeBoundThread().start();

		btnBack=findViewById(R.id.bound_btn_back);
		btnBack.setOnClickListener(this);

		btnAdd=findViewById(R.id.bound_btn_add);
		btnAdd.setOnClickListener(this);

		lvBoundDevice=findViewById(R.id.lv_bound_device);
		mBoundDeviceAdapter = new MyBoundDeviceList(BoundDeviceActivity.this);
		lvBoundDevice.setAdapter(mBoundDeviceAdapter);

		lvBoundDevice.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//开始连接超时计时
				Variables.SendTime=1;
				// SendTime=1 starts the timeout; each tick adds one and 60 gives up, so 59 ticks,
				// about 5.9 s, after the tap.
				Variables.ConnectState=false;
				Variables.CurrentDeviceMac="";
				Variables.CurrentDeviceName="";
				MyWaitDialog=new DialogWait(BoundDeviceActivity.this,R.style.waitDialog);
				MyWaitDialog.setCanceledOnTouchOutside(false);
				MyWaitDialog.show();
				// State 2 plus the tapped MAC marks the device to match; turn_to_main later uses
				// that MAC and sets state 3, while a timeout resets both.
				Variables.ParseDataState=2;
				Variables.MatchDeviceMac=Variables.BoundDeviceData.get(position).getDeviceMacAddres();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// When isFastClick returns false the click is dropped with a busy toast.
		if(!WriteLog.isFastClick()){
			ToastUtil.Toast(getBaseContext(), getString(R.string.click_busy));
			return;
		}
		switch(v.getId()){
			case R.id.bound_btn_back:
				back();
				break;
			case R.id.bound_btn_add:
				add();
				break;
		}
	}

	private void back(){
		// Stops the ticker before leaving, so no more refresh or timeout messages are posted.
		Variables.Bound_Thread=false;
		startActivity(new Intent(this, UserActivity.class));
		finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){//监听返回键
			back();
		}
		// Back is handled here, but the event is still passed on to the superclass.
		return super.onKeyUp(keyCode, event);
	}

	//点击添加按钮，进入蓝牙连接界面
	private void add(){
		startActivity(new Intent(this, ConnectActivity.class));
		finish();
	}

	//连接成功后，设置当前设备并跳转到首页
	private void turn_to_main(){
		Variables.ParseDataState=3;
		// Uses the MAC recorded at tap time, so it must run before anything clears MatchDeviceMac.
		BLECode.setCurrentDevice(this,Variables.MatchDeviceMac);
		Variables.Bound_Thread=false;
		startActivity(new Intent(this, UserActivity.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		if(MyWaitDialog!=null){
			MyWaitDialog.dismiss();//退出Activity时，防止出现异常报错
		}
		Variables.Bound_Thread=false;
		// Drops ticks already queued; the thread may still post one more before it reads the
		// cleared flag.
		mBoundHandler.removeCallbacksAndMessages(null);//清除尚未处理的消息
		super.onDestroy();
	}


	private static class MyBoundHandler extends Handler {
		private WeakReference<Context> reference;
		private MyBoundHandler(Context context){
			reference=new WeakReference<>(context);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Null once the activity has been collected; the tick is then ignored.
			final BoundDeviceActivity activity= (BoundDeviceActivity) reference.get();
			if(activity!=null){
				switch(msg.what){
					case 2:
						//每隔1秒，刷新一次页面绑定的设备，在线状态、名称
						activity.UpdateListState++;
						if(activity.UpdateListState>=10){
							activity.UpdateListState=0;
							activity.mBoundDeviceAdapter.notifyDataSetChanged();//刷新最新数据
						}
						//连接超时计时，超时后取消等待
						if(Variables.SendTime>0){
							Variables.SendTime++;
							if(Variables.SendTime>=60){
								if(activity.MyWaitDialog!=null){
									activity.MyWaitDialog.dismiss();
								}
								Variables.MatchDeviceMac="";
								Variables.ConnectState=false;
								Variables.ParseDataState=0;
								Variables.SendTime=0;
								ToastUtil.Toast(activity,activity.getString(R.string.toast_notify_2));
							}
						}
						//连接成功后自动跳转Main页面
						if(Variables.ConnectState&&activity.BoundTurnToMainEnable){
							activity.BoundTurnToMainEnable=false;
							Variables.ConnectState=false;
							Variables.SendTime=0;
							if(activity.MyWaitDialog!=null){
								activity.MyWaitDialog.dismiss();//退出Activity时，防止出现异常报错
							}
							System.out.println("11223344");
							ToastUtil.Toast(activity,activity.getString(R.string.toast_notify_1));
							activity.turn_to_main();
						}
						break;
				}
			}
		}
	}

	//死循环每隔100ms执行一次，因此，秒的计算，需要计时10
	public class TimeBoundThread extends Thread{
		@Override
		public void run() {
			super.run();
			// Sleeps first, posts, then tests the flag; an interrupt is only printed and the loop
			// continues.
			while(true){
				try{
					Thread.sleep(100);
					Message msg=new Message();
					msg.what=2;
					mBoundHandler.sendMessage(msg);
				} catch(InterruptedException e){
					e.printStackTrace();
				}
				if(!Variables.Bound_Thread){
					break;
				}
			}
		}
	}
	private final class ViewHolder{
		private TextView tvName;
		private TextView tvMac;
		private TextView tvDelete;
		private ImageButton btnEditName;
	}

	//绑定设备列表的适配器
	private class MyBoundDeviceList extends BaseAdapter{
		private LayoutInflater mInflater;
		private MyBoundDeviceList(Context context){
			this.mInflater= LayoutInflater.from(context.getApplicationContext());
		}
		@Override
		public int getCount() {
			// Only the size matters: getBoundDeviceList builds one empty map per bound device.
			return getBoundDeviceList().size();
		}
		@Override
		public Object getItem(int position) {
			// No item data is exposed; the tap and row listeners read BoundDeviceData by position
			// instead.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder=null;
			// A new row inflates its views once and caches them in the tag; a recycled row reuses
			// the cached holder.
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.listview_device, null);
				viewHolder=new ViewHolder();
				viewHolder.tvName= convertView.findViewById(R.id.tv_name);
				viewHolder.tvMac= convertView.findViewById(R.id.tv_mac);
				viewHolder.tvDelete= convertView.findViewById(R.id.tv_delete);
				viewHolder.btnEditName= convertView.findViewById(R.id.btn_edit_name);
				convertView.setTag(viewHolder);
			}else{
				viewHolder= (ViewHolder) convertView.getTag();
			}
			// The shown name gets "--在线" (online) or "--离线" (offline) depending on getDeviceState.
			if(Variables.BoundDeviceData.get(position).getDeviceState()){
				viewName=Variables.BoundDeviceData.get(position).getDeviceName()+"--在线";
			} else {
				viewName=Variables.BoundDeviceData.get(position).getDeviceName()+"--离线";
			}

			viewHolder.tvName.setText(viewName);
			viewHolder.tvMac.setText(BLECode.GetMac(Variables.BoundDeviceData.get(position).getDeviceMacAddres()));
			// Listeners are rebuilt on every bind, so each captures the position the row currently
			// shows.
			viewHolder.tvDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!WriteLog.isFastClick()){
						ToastUtil.Toast(getBaseContext(), getString(R.string.click_busy));
						return;
					}
					// Deletes by MAC, rereads the table and refreshes, keeping BoundDeviceData and
					// the list in step.
					SqliteUtil.BoundDevice_Delete(BoundDeviceActivity.this,Variables.BoundDeviceData.get(position).getDeviceMacAddres());
					SqliteUtil.BoundDevice_Read(BoundDeviceActivity.this);
					mBoundDeviceAdapter.notifyDataSetChanged();
				}
			});
			viewHolder.btnEditName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//修改设备的名称
					myDialogChangeName=new DialogChangeName(BoundDeviceActivity.this,getString(R.string.change_name));
					myDialogChangeName.setBtnOnelickListener(new DialogChangeName.onBtnOnelickListener() {
						@Override
						public void onOneClick() {
							// An empty name changes nothing; the rename is keyed by the old name,
							// and CurrentDeviceName follows it if it held that name.
							if(!TextUtils.equals("",myDialogChangeName.getName())){
								SqliteUtil.BoundDevice_ChangeName(BoundDeviceActivity.this, Variables.BoundDeviceData.get(position).getDeviceName(),myDialogChangeName.getName());
								if(TextUtils.equals(Variables.CurrentDeviceName, Variables.BoundDeviceData.get(position).getDeviceName())){
									Variables.CurrentDeviceName=myDialogChangeName.getName();
								}
								SqliteUtil.BoundDevice_Read(BoundDeviceActivity.this);
								mBoundDeviceAdapter.notifyDataSetChanged();//刷新最新数据
							}
							// The dialog closes whether or not a name was saved.
							if(myDialogChangeName!=null){
								myDialogChangeName.cancel();
							}
						}
					});
					myDialogChangeName.show();
				}
			});
			return convertView;
		}
	}

	/**
	 * The maps are empty placeholders whose count mirrors BoundDeviceData.
	 */
	private ArrayList<HashMap<String, Object>> getBoundDeviceList() {
		ArrayList<HashMap<String, Object>> Devicelist = new ArrayList<>();
		for(int i=0;i<Variables.BoundDeviceData.size();i++){
			HashMap<String, Object> information = new HashMap<>();
			Devicelist.add(information);
		}
		return Devicelist;
	}
}
