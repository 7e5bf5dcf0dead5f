/*
 * Centered confirmation dialog with OK and cancel buttons; each button only calls its own
 * listener, so the caller decides when to dismiss.
 */
package com.example.nightlamp.Util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.example.nightlamp.R;

public class DialogHint extends Dialog {
	private Button BtnOK;
	private Button BtnCancel;

	private onBtnOklickListener BtnOklickListener;
	private onBtnCancellickListener BtnCancellickListener;

	public static interface onBtnOklickListener {
		public abstract void onOneClick();
	}

	public void setBtnOklickListener(onBtnOklickListener l) {
		this.BtnOklickListener = l;
	}

	public static interface onBtnCancellickListener {
		public abstract void onTwoClick();
	}

	public void setBtnCancellickListener(onBtnCancellickListener l) {
		this.BtnCancellickListener = l;
	}


	public DialogHint(Context context) {
		super(context, R.style.MyDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView runs later and sets this to false, so touching outside does not close the
		// dialog.
		this.setCanceledOnTouchOutside(true);
		Window window = this.getWindow();
		// The layout is set on the window in onCreate, so the buttons exist only after the dialog
		// is first shown.
		window.setContentView(R.layout.dialog_hint);
		window.setBackgroundDrawableResource(android.R.color.transparent);
	    window.setGravity(Gravity.CENTER);
		initView();
		initEvent();
	}

	private void initEvent() {
		this.BtnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (BtnOklickListener != null) {
					BtnOklickListener.onOneClick();
				}
			}
		});
		this.BtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a cancel tap does nothing; the dialog never closes itself
				// here.
				if (BtnCancellickListener != null)
					BtnCancellickListener.onTwoClick();
			}
		});
	}


	private void initView() {
		this.BtnOK = findViewById(R.id.dialog_btn_ok);
		this.BtnCancel = findViewById(R.id.dialog_btn_cancel);
		this.setCanceledOnTouchOutside(false);
	}


}
