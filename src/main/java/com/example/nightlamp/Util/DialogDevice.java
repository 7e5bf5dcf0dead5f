/*
 * Bottom-anchored dialog listing bound devices with name, MAC and online state. The caller fills
 * it through setDataList, which replaces the rows and shows the dialog, or setAddDataList, which
 * appends without showing. Tapping a row forwards the click and closes the dialog. Coming to rest
 * on the last row calls onScrollBottom so the caller can load more. The header button reports to a
 * separate listener.
 */
package com.example.nightlamp.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.example.nightlamp.Data.BoundDeviceList;
import com.example.nightlamp.R;

import java.util.ArrayList;

/**
 * 绑定设备列表
 *
 */
public class DialogDevice extends AlertDialog {

	/**
	 * Owned by the dialog and read directly by MyAdap; callers' lists have their elements added
	 * here and are not kept.
	 */
	private ArrayList<BoundDeviceList> dataList;// 列表数据
	private ListView lvDialog;
	private ImageButton btnDown;
	private Activity activity;
	private MyAdap myAdap;

	private onBtnOnelickListener BtnOnelickListener;

	/**
	 * 绑定设备屏幕按钮单击事件接口
	 */
	public static interface onBtnOnelickListener {
		public abstract void onOneClick();
	}

	public void setBtnOnelickListener(onBtnOnelickListener l) {
		this.BtnOnelickListener = l;
	}

	/**
	 * 绑定设备列表单击事件接口
	 */
	public static interface onListViewDialogListener {
		public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);
		/**
		 * Called when scrolling stops with the last loaded row visible, as the cue to fetch the
		 * next page.
		 */
		public abstract void onScrollBottom();
	}
	
	private onListViewDialogListener listener;

	public void setOnListViewDialogListener(onListViewDialogListener l) {
		this.listener = l;
	}

	private void initEvent() {
		btnDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (BtnOnelickListener != null) {
					BtnOnelickListener.onOneClick();
				}
			}
		});

	}

	/**
	 * Caches a row's views in its tag, so recycled rows skip the findViewById lookups.
	 */
	private final class ViewHolder {
		private TextView tvName;
		private TextView tvMac;
		private TextView tvDelete;
		private ImageButton btnEditName;
	}

	/**
	 * 列表适配器
	 *
	 */
	private class MyAdap extends BaseAdapter {

		private Context context;
		private LayoutInflater mInflater;

		public MyAdap(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater
					.from(context.getApplicationContext());
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so an item's id changes when rows before it change.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview_device, null);
				holder = new ViewHolder();
				holder.tvName = convertView.findViewById(R.id.tv_name);
				holder.tvMac = convertView.findViewById(R.id.tv_mac);
				holder.tvDelete = convertView.findViewById(R.id.tv_delete);
				holder.btnEditName = convertView.findViewById(R.id.btn_edit_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Colours and texts are set on every call, because a recycled row still holds the
			// previous item's values.
			holder.tvName.setTextColor(Color.BLACK);
			holder.tvMac.setTextColor(Color.BLACK);
			holder.tvDelete.setTextColor(Color.BLACK);

			holder.tvName.setText(dataList.get(position).getDeviceName());

			holder.tvMac.setText(dataList.get(position).getDeviceMacAddres());// MAC地址，即设备编号

			if (dataList.get(position).getDeviceState()) {
				holder.tvDelete.setText("在线");
			}else{
				holder.tvDelete.setText("离线");
			};// 显示设备状况，在线或者离线

			// The edit button is hidden for every row in this dialog.
			holder.btnEditName.setVisibility(View.GONE);

			return convertView;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (listener != null) {
				listener.onItemClick(parent, view, position, id);
			}
			// Dismisses after notifying, so the listener runs while the dialog is still showing.
			DialogDevice.this.dismiss();
		}

	};

	// 翻页加载事件
	private AbsListView.OnScrollListener pageLoadData = new AbsListView.OnScrollListener() {

		// Last visible index recorded by onScroll and kept between callbacks; it is 0 until the
		// first scroll event.
		private int visibleLastIndex;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Example: with 20 rows, itemsLastIndex is 19. If onScroll last saw first 15 with 5
			// visible, visibleLastIndex is 15 + 5 - 1 = 19, so an idle stop fires onScrollBottom.
			int itemsLastIndex = myAdap.getCount() - 1;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& visibleLastIndex == itemsLastIndex) {
				if (listener != null) {
					listener.onScrollBottom();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		}

	};

	/**
	 * 初始化dialog
	 * 
	 * @param context
	 */
	public DialogDevice(Context context) {
		super(context);
		// The context must be an Activity; it supplies the display metrics used in setContentView.
		this.activity = (Activity) context;
		this.dataList = new ArrayList<>();
		setContentView();
	}

	private void setContentView() {
		// show() creates the window so it can be configured. cancel() below hides it, so a new
		// dialog stays hidden until setDataList shows it.
		this.show();
		Window window = this.getWindow();
		window.setContentView(R.layout.dialog_device);
		//设置窗口背景透明
		window.setBackgroundDrawableResource(android.R.color.transparent);
		//设置窗口显示在下方
		window.setGravity(Gravity.BOTTOM);
		
		//设置长宽
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = activity.getResources().getDisplayMetrics().widthPixels;
		// The division comes first: a 1920-pixel screen gives 1920 / 5 * 4 = 1536, four fifths
		// rounded down to a multiple of four.
		wl.height = activity.getResources().getDisplayMetrics().heightPixels / 5 * 4;
		window.setAttributes(wl);
		
		this.cancel();
		this.btnDown = window.findViewById(R.id.device_btn_bound_device);
		this.lvDialog = window.findViewById(R.id.device_lv_bound_device);
		this.myAdap = new MyAdap(activity);
		this.lvDialog.setAdapter(myAdap);
		this.lvDialog.setOnItemClickListener(itemClickListener);
		this.lvDialog.setOnScrollListener(pageLoadData);
		initEvent();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * 添加列表数据在最后，dialog不会显示设备列表
	 * 
	 * @param dataList
	 */
	public void setAddDataList(ArrayList<BoundDeviceList> dataList){
		// Keeps existing rows and leaves visibility as it is.
		this.dataList.addAll(dataList);
		this.myAdap.notifyDataSetChanged();
	}
	
	/**
	 * 设置列表数据,dialog重新显示设备列表
	 * 
	 * @param dataList
	 */
	public void setDataList(ArrayList<BoundDeviceList> dataList){
		this.dataList.clear();
		this.dataList.addAll(dataList);
		this.myAdap.notifyDataSetChanged();
		// Shows only when hidden, so repeated calls just refresh the rows.
		if (!this.isShowing()) {
			this.show();
		}
	}
}
