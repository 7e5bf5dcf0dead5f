/*
 * Shows a styled dialog with a title, a text field and one OK button. The button only notifies the
 * registered listener, which can then read the typed text through getName and decide whether to
 * dismiss.
 */
package com.example.nightlamp.Util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.nightlamp.R;

public class DialogChangeName extends Dialog {

	private EditText Edit;
	private Button Btn;
	private TextView tvTitle;
	private String Title;

	/**
	 * Stays null until a listener is set; until then, OK taps are ignored.
	 */
	private onBtnOnelickListener BtnOnelickListener;

	public static interface onBtnOnelickListener {
		public abstract void onOneClick();
	}

	public void setBtnOnelickListener(onBtnOnelickListener l) {
		this.BtnOnelickListener = l;
	}

	/**
	 * Edit is looked up in onCreate, so call this only after the dialog has been created (shown);
	 * before that Edit is null.
	 */
	public String getName() {
		return Edit.getText().toString();
	}

	public DialogChangeName(Context context, String title) {
		super(context, R.style.MyDialog);
		// A null title and an empty title both become an empty string, so initView never passes
		// null to setText.
		if (title != null && !TextUtils.equals("", title))
			Title = title;
		else
			Title = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_change_name);
		this.setCanceledOnTouchOutside(true);
		initView();
		initEvent();
	}

	private void initEvent() {
		Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (BtnOnelickListener != null) {
					BtnOnelickListener.onOneClick();
				}
			}
		});

	}

	private void initView() {
		this.Btn = findViewById(R.id.dialog_btn_ok);
		this.Edit = findViewById(R.id.dialog_edit);
		this.tvTitle = findViewById(R.id.dialog_title);
		this.tvTitle.setText(this.Title);
	}

}
