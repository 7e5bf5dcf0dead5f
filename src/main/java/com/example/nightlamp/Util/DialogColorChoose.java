/*
 * Full-screen transparent dialog that hosts a ColorChoose view and a back button. It relays colour
 * changes and back clicks to listeners the caller sets. The constructor builds the window and
 * wires the views at once, so the setters can be called right after construction.
 */
package com.example.nightlamp.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.example.nightlamp.R;

public class DialogColorChoose extends AlertDialog{

	 private ImageButton btnDown;
	 private Activity activity;
	 private ColorChoose myView; 

	private onBtnOnelickListener BtnOnelickListener;

	/**
	 * 返回按钮单击事件接口
	 */
	public static interface onBtnOnelickListener {
		public abstract void onOneClick();
	}

	public void setBtnOnelickListener(onBtnOnelickListener l) {
		this.BtnOnelickListener = l;
	}

	/**
	 * 颜色变化事件接口
	 */
	public static interface onColorChangedListener {
		public abstract void onOneColorChange(int color);
	}

	private onColorChangedListener ColorChangedListenr;

	public void setColorChangedListenr(onColorChangedListener l) {
		this.ColorChangedListenr = l;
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
		
		 // Each colour from the ColorChoose view is passed on unchanged; with no listener set, the
		 // change is dropped.
		 myView.setOnColorChangedListener(new ColorChoose.OnColorChangedListener() {
                 @Override public void onColorChange(int color) {
                     if(ColorChangedListenr !=null){
                     	ColorChangedListenr.onOneColorChange(color);
                     }
                 }
             }
         );
	}

	public DialogColorChoose(Context context) {
		super(context);
		// The context must be an Activity; any other Context throws ClassCastException here.
		this.activity = (Activity) context;
		setContentView();
	}

	private void setContentView() {
		// show() makes the dialog build its window, so getWindow and setContentView below have a
		// window to act on. cancel() later hides it, so construction does not leave it on screen.
		this.show();
		Window window = this.getWindow();
		window.setContentView(R.layout.dialog_color_choose);
		//设置窗口背景透明
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setGravity(Gravity.CENTER);
		
		//设置长宽
		WindowManager.LayoutParams wl = window.getAttributes();
		// Width and height take the full display size in pixels, for example 1080 by 1920 on such
		// a screen.
		wl.width = activity.getResources().getDisplayMetrics().widthPixels;
		wl.height = activity.getResources().getDisplayMetrics().heightPixels;
		window.setAttributes(wl);
		
		this.cancel();
		this.btnDown = window.findViewById(R.id.dialog_color_btn_back);
		this.myView = findViewById(R.id.dialog_color_picker_view);
		initEvent();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}


	
}
