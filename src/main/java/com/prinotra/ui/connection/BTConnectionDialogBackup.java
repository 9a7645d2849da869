/*
 * Builds a dimmed dialog in code with a panel holding a progress bar and a message, above a bar
 * with retry and select-device buttons whose clicks go by view id to an OClickListener. The
 * panel's background resource supplies the animation, which startAnim and stopAnim start and stop.
 * The message may be given before creation; it is stored and applied when the text view is made.
 * The spin and animation methods need onCreate to have run, since they use the panel built there.
 */
package com.prinotra.ui.connection;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinotra.rblock.R;

public class BTConnectionDialogBackup extends Dialog implements android.view.View.OnClickListener {
	private LinearLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mText;
	private Button mBtnRetry;
	private Button mBtnDevice;
	
	private String mString;
	
	private BTConnectionDialogBackup.OClickListener listener;
	private int MARGIN = 20;
	
	public BTConnectionDialogBackup(Context context) {
		super(context);
	}

	@SuppressLint("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wmlp.dimAmount = 0.8f;
		this.getWindow().setAttributes(wmlp);
		
		LinearLayout root = new LinearLayout(this.getContext());
		root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.setGravity(Gravity.CENTER);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(android.graphics.Color.BLACK);
		root.setPadding(10, 10, 10, 10);
		
		this.setContentView(root);
		
		// The panel is the display width less MARGIN on each side: a 1080-pixel display gives 1080
		// - 40 = 1040.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.getWindow().getWindowManager().getDefaultDisplay().getWidth() - MARGIN*2, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		mProgressLayout = new LinearLayout(this.getContext());
		mProgressLayout.setLayoutParams(layoutParams);
		mProgressLayout.setGravity(Gravity.CENTER_VERTICAL);
		mProgressLayout.setPadding(40, 10, MARGIN, 10);
		// startAnim and stopAnim cast this background to AnimationDrawable, so the resource must
		// produce one or those calls throw ClassCastException.
		mProgressLayout.setBackgroundResource(R.drawable.anim_bt_connection);
		
		mProgress = new ProgressBar(this.getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
		// Unlike in BTConnectionDialog, this bar is left visible.
		mProgress.setPadding(MARGIN,MARGIN,MARGIN,MARGIN);
		
		mText = new TextView(this.getContext());
		mText.setPadding(0, 0, MARGIN, 0);
		mText.setText(mString);
		mText.setTextColor(Color.BLACK);
		
		// Index 0 is kept for the progress bar, which the spin methods replace.
		mProgressLayout.addView(mProgress,0);
		mProgressLayout.addView(mText);
		

		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// Shared by the bottom bar and both buttons; equal weights split the width evenly between
		// the two buttons.
		layoutParams2.weight = 1.0f;
		
		LinearLayout bottomLayout = new LinearLayout(this.getContext());
		bottomLayout.setLayoutParams(layoutParams2);
		bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
		bottomLayout.setBackgroundColor(Color.DKGRAY);
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		mBtnRetry = new Button(this.getContext());
		// The buttons start with grey text even though they are enabled. setButtonsEnable is not
		// called here, so the text stays grey until a caller calls it.
		mBtnRetry.setTextColor(Color.GRAY);
		// onClick tells the two buttons apart by these ids.
		mBtnRetry.setId(0);
		mBtnRetry.setPadding(10, 10, 10, 10);
		mBtnRetry.setText(getContext().getString(R.string.retry));
		mBtnRetry.setLayoutParams(layoutParams2);
		
		mBtnRetry.setOnClickListener(this);
		
		mBtnDevice = new Button(this.getContext());
		mBtnDevice.setTextColor(Color.GRAY);
		mBtnDevice.setId(1);
		mBtnDevice.setPadding(10, 10, 10, 10);
		mBtnDevice.setText(getContext().getString(R.string.select_device));
		mBtnDevice.setLayoutParams(layoutParams2);
		mBtnDevice.setOnClickListener(this);
		
		bottomLayout.addView(mBtnRetry);
		bottomLayout.addView(mBtnDevice);
		
		root.addView(mProgressLayout);
		root.addView(bottomLayout);
	}

	public void setMessage(String string){
		this.mString = string;
		if(mText != null){
			mText.setText(mString);
		}
	}
	
	public void startSpin(){
		mProgressLayout.removeViewAt(0);
		
		mProgress = new ProgressBar(this.getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
		mProgress.setPadding(MARGIN,MARGIN,MARGIN,MARGIN);
		
		mProgressLayout.addView(mProgress, 0);
	}
	
	/**
	 * Replaces the bar at index 0 with one that uses the ic_progress drawable.
	 */
	public void stopSpin(){
		mProgressLayout.removeViewAt(0);
		
		mProgress = new ProgressBar(this.getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress));
		mProgress.setPadding(MARGIN,MARGIN,MARGIN,MARGIN);
		
		mProgressLayout.addView(mProgress, 0);
	}
	
	public void startAnim(){
		AnimationDrawable anim = (AnimationDrawable)mProgressLayout.getBackground();
		
		anim.start();
	}
	
	public void stopAnim(){
		AnimationDrawable anim = (AnimationDrawable)mProgressLayout.getBackground();
		
		anim.stop();
	}
	
	public void setButtonsEnable(boolean bool) {
		// Does nothing before onCreate, when the buttons do not exist yet.
		if(mBtnRetry != null && mBtnDevice != null){
			mBtnRetry.setEnabled(bool);
			mBtnDevice.setEnabled(bool);
			
			if(bool){
				mBtnRetry.setTextColor(Color.BLACK);
				mBtnDevice.setTextColor(Color.BLACK);
			} else {
				mBtnRetry.setTextColor(Color.GRAY);
				mBtnDevice.setTextColor(Color.GRAY);
			}
		}
	}
	
	public interface OClickListener{
		public void onRetryClick(View v);
		public void onDeviceClick(View v);
	}
	
	public void setOnClickListener(BTConnectionDialogBackup.OClickListener listener){
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		// Clicks are dropped while no listener is set.
		if(listener != null){
			if(view.getId() == mBtnRetry.getId()){
				listener.onRetryClick(view);
			} else if(view.getId() == mBtnDevice.getId()){
				listener.onDeviceClick(view);
			}
		}
	}
}
