/*
 * Shows a modal, dimmed dialog built entirely in code: a coloured panel with a hidden progress
 * bar, a looping frame animation and a message, above a bar holding a retry button and a
 * select-device button. Clicks on the two buttons are routed by view id to an OClickListener set
 * by the caller. setButtonsEnable ties the buttons to the animation: disabling them greys their
 * text and starts the animation, and enabling them stops it. The message may be set before the
 * dialog is created, because it is stored and copied into the text view in onCreate. The spin,
 * animation and dismiss methods use views made in onCreate, so the dialog must be created before
 * they are called.
 */
package com.prinotra.ui.connection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.rblock.R;

public class BTConnectionDialog extends Dialog implements android.view.View.OnClickListener {
	private LinearLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mText;
	private Button mBtnRetry;
	private Button mBtnDevice;
	private ImageView mImageView;
	
	private String mString;
	
	private BTConnectionDialog.OClickListener listener;
	/**
	 * Padding in pixels around the progress bar.
	 */
	private int MARGIN = 20;
	private Activity mActivity;
	
	public BTConnectionDialog(Activity activity) {
		super(activity);
		this.mActivity = activity;
	}

	@SuppressLint("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Comes before setContentView, because Android does not accept window feature requests
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		// Dims the activity behind the dialog; 0.8 on the 0 to 1 scale darkens it strongly.
		wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wmlp.dimAmount = 0.8f;
		this.getWindow().setAttributes(wmlp);
		
		LinearLayout root = new LinearLayout(this.getContext());
		root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.setGravity(Gravity.CENTER);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(android.graphics.Color.BLACK);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(root);
		
		Point size = new Point();
		this.getWindow().getWindowManager().getDefaultDisplay().getSize(size);
		// The panel is 65% of the display width, truncated to an int: a 1000-pixel-wide display
		// gives 650.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (size.x * 0.65), ViewGroup.LayoutParams.WRAP_CONTENT);
		
		mProgressLayout = new LinearLayout(this.getContext());
		mProgressLayout.setLayoutParams(layoutParams);
		mProgressLayout.setGravity(Gravity.CENTER_VERTICAL);
		mProgressLayout.setPadding(100, 100, 100, 100);
		mProgressLayout.setBackgroundColor(Color.argb(0xff, 0x1a, 0xa6, 0xf6));
		mProgressLayout.setOrientation(LinearLayout.VERTICAL);
		// This later call replaces the CENTER_VERTICAL set above, so the children are centred both
		// ways.
		mProgressLayout.setGravity(Gravity.CENTER);
		
		mProgress = new ProgressBar(this.getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
		mProgress.setPadding(MARGIN,MARGIN,MARGIN,MARGIN);
		// The bar stays hidden; only the image animation below is shown while waiting.
		mProgress.setVisibility(View.GONE);

		mImageView = new ImageView(getContext());
		// Thirteen frames of 100 ms each make one 1.3-second cycle. The animation is not set to
		// one-shot, so it loops until stopped.
		AnimationDrawable anim = new AnimationDrawable();
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_0)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_1)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_2)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_3)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_4)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_5)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_6)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_7)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_8)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_9)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_10)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_11)), 100);
		anim.addFrame(new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_dialog_loading_12)), 100);
		mImageView.setImageDrawable(anim);
		mImageView.setAdjustViewBounds(true);
		
		mText = new TextView(this.getContext());
		mText.setPadding(0, 0, 0, 0);
		// Applies any message that was given through setMessage before the dialog was created.
		mText.setText(mString);
		mText.setTextColor(Color.WHITE);
		mText.setGravity(Gravity.CENTER);
		
		// The progress bar must stay at index 0, because startSpin and stopSpin replace whatever
		// child sits there.
		mProgressLayout.addView(mProgress,0);
		mProgressLayout.addView(mImageView);
		mProgressLayout.addView(mText);

		// One params object serves the bottom bar and both buttons; a weight of 1 on each button
		// splits the bar's width equally between them.
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		layoutParams2.weight = 1.0f;
		
		LinearLayout bottomLayout = new LinearLayout(this.getContext());
		bottomLayout.setLayoutParams(layoutParams2);
		bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
		bottomLayout.setBackgroundColor(Color.DKGRAY);
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		mBtnRetry = new Button(this.getContext());
		// onClick compares these ids, 0 and 1, to tell the two buttons apart.
		mBtnRetry.setId(0);
		mBtnRetry.setText(getContext().getString(R.string.retry));
		mBtnRetry.setLayoutParams(layoutParams2);
		mBtnRetry.setBackgroundColor(Color.WHITE);
		mBtnRetry.setOnClickListener(this);
		
		mBtnDevice = new Button(this.getContext());
		mBtnDevice.setId(1);
		mBtnDevice.setText(getContext().getString(R.string.select_device));
		mBtnDevice.setLayoutParams(layoutParams2);
		mBtnDevice.setBackgroundColor(Color.WHITE);
		mBtnDevice.setOnClickListener(this);
		
		// Runs after the image view exists, because enabling the buttons calls stopAnim, which
		// reads the view's drawable.
		setButtonsEnable(true);
		
		bottomLayout.addView(mBtnRetry);
		bottomLayout.addView(mBtnDevice);
		
		root.addView(mProgressLayout);
		root.addView(bottomLayout);
		
		// On Android versions before KitKat a short warning toast is shown, and the dialog is
		// still built.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			Toast.makeText(mActivity, mActivity.getString(R.string.not_supported_bt_410),Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void dismiss(){
		// Needs onCreate to have run, since the image view is created there. Each frame's bitmap
		// is recycled and each callback cleared before the normal dismissal.
		AnimationDrawable animation = (AnimationDrawable) mImageView.getDrawable();
		for(int i = 0; i < animation.getNumberOfFrames(); i ++){
			Drawable frame = animation.getFrame(i);
			
			if(frame instanceof BitmapDrawable){
				((BitmapDrawable)frame).getBitmap().recycle();
			}
			
			frame.setCallback(null);
		}
		
		animation.setCallback(null);
		super.dismiss();
	}
	
	public void setMessage(String string){
		this.mString = string;
		// Before onCreate there is no text view yet; the stored string is applied when the view is
		// built.
		if(mText != null){
			mText.setText(mString);
		}
	}
	
	public void setMessage(String string, int textColor){
		this.mString = string;
		if(mText != null){
			mText.setText(mString);
			// The colour is applied only when the text view exists. onCreate always sets white, so
			// a colour passed before creation is not kept.
			mText.setTextColor(textColor);
		}
	}
	
	public void startSpin(){
		// Swaps the view at index 0 for a new bar that uses the indeterminate drawable; the new
		// bar is hidden like the first.
		mProgressLayout.removeViewAt(0);
		
		mProgress = new ProgressBar(this.getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
		mProgress.setPadding(MARGIN,MARGIN,MARGIN,MARGIN);
		mProgress.setVisibility(View.GONE);
		
		mProgressLayout.addView(mProgress, 0);
	}
	
	public void stopSpin(){
		// Same swap as startSpin, but the new bar uses the ic_progress drawable.
		mProgressLayout.removeViewAt(0);
		
		mProgress = new ProgressBar(this.getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.ic_progress));
		mProgress.setPadding(MARGIN,MARGIN,MARGIN,MARGIN);
		mProgress.setVisibility(View.GONE);
		
		mProgressLayout.addView(mProgress, 0);
	}
	
	public void startAnim(){
		((AnimationDrawable)mImageView.getDrawable()).start();
	}
	
	public void stopAnim(){
		((AnimationDrawable)mImageView.getDrawable()).stop();
	}
	
	public void setButtonsEnable(boolean bool) {
		// Does nothing until onCreate has made both buttons.
		if(mBtnRetry != null && mBtnDevice != null){
			mBtnRetry.setEnabled(bool);
			mBtnDevice.setEnabled(bool);
			
			if(bool){
				// Enabled text uses the same colour as the panel background.
				mBtnRetry.setTextColor(Color.argb(0xff, 0x1a, 0xa6, 0xf6));
				mBtnDevice.setTextColor(Color.argb(0xff, 0x1a, 0xa6, 0xf6));
				stopAnim();
			} else {
				mBtnRetry.setTextColor(Color.GRAY);
				mBtnDevice.setTextColor(Color.GRAY);
				startAnim();
			}
		}
	}
	
	public interface OClickListener{
		public void onRetryClick(View v);
		public void onDeviceClick(View v);
	}
	
	public void setOnClickListener(BTConnectionDialog.OClickListener listener){
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		// Clicks made before a listener is set are ignored.
		if(listener != null){
			if(view.getId() == mBtnRetry.getId()){
				listener.onRetryClick(view);
			} else if(view.getId() == mBtnDevice.getId()){
				listener.onDeviceClick(view);
			}
		}
	}
}
