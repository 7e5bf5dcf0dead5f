/*
 * Progress dialog that swaps the default progress UI for a custom layout whose image view plays a
 * loading animation.
 */
package com.example.nightlamp.Util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.example.nightlamp.R;

public class DialogWait extends ProgressDialog {
	private Context context;

	public DialogWait(Context context) {
		super(context);
		this.context = context;
	}

	public DialogWait(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate, so the layout and animation are created when the dialog is first
		// shown, not at construction.
		View view = View.inflate(this.getContext(), R.layout.dialog_wait, null);
		ImageView ivProgress = view.findViewById(R.id.iv_bg);
		Animation loadingAnim = AnimationUtils.loadAnimation(this.getContext(),
				R.anim.anim_upload_progress);
		// The animation is attached before the view becomes the dialog content.
		ivProgress.setAnimation(loadingAnim);
		this.setContentView(view);
	}

	@Override
	public void show() {
		super.show();
	}
}
