/*
 * Provides a plain View shown behind a banner ad, either as a coloured strip with a small margin
 * or, in scale-scene mode, as a full-width black bar. configureView reads flags from a
 * BannersConfiguration, detaches the view from its layout when blocking is off, and otherwise sets
 * the margin and background colour. getLayoutParams then builds layout params sized for the
 * banner, or for the strip itself when isBlockingAds is true. configureView has to run before
 * getLayoutParams, because the layout code reads mShowAtTop, mScaleScene and mMargin. Colour
 * changes are posted to the activity's UI thread.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.utils.Utils;

public class BlockingView extends View {
	
	//members
	private boolean mShowBlockingAdsView = false;
	private int mMargin;
	private final Activity mActivity;
	private final ViewGroup mLayout;
	private final String mOrientation;
	private boolean mScaleScene = false;
	private boolean mShowAtTop = false;
	
	public BlockingView(Activity activity, ViewGroup layout,String orientation) {
		super(activity);
		mActivity = activity;
		mLayout = layout;
		mOrientation = orientation;
		
	}
	
	@SuppressWarnings("deprecation")
	public void configureView(BannersConfiguration bannersConfiguration) {
        // set parameters
        mScaleScene = bannersConfiguration.getBool("scaleScene", false);
		// scaleScene forces the blocking view on, even when showBlockingAdsView is false or
		// missing.
		mShowBlockingAdsView =
				bannersConfiguration.getBool("showBlockingAdsView", false) || mScaleScene;

		mShowAtTop = bannersConfiguration.getBool("showAdsAtTop", false);

        if (!mShowBlockingAdsView){
	        // The view is only removed when it is attached and a layout was given, so calling this
	        // again while disabled does nothing.
	        if ((this.getParent() != null) && (mLayout != null))
	        	mLayout.removeView(this);
        }else{
        	if (mScaleScene){
		        mMargin = 0;
        		setBackgroundColor(Color.BLACK);
        	}
        	else
        	{
                // The margin is in dp and is clamped to 0..25, with 2 as the default; for example,
                // 40 becomes 25 and -3 becomes 0.
                mMargin = bannersConfiguration.getInt("blockingAdsViewMargin", 2);
                if (mMargin > 25){
                	mMargin = 25;
                }else if (mMargin < 0){
                	mMargin = 0;
                }
		        
                String blockingAdsViewColor = bannersConfiguration.getString("blockingAdsViewColor");
                // The accepted value is 10 characters, of which the first two are dropped, leaving
                // 8 hex digits in AARRGGBB form for Color.parseColor. Any other length or non-hex
                // content falls back to the built-in default colour.
                if (blockingAdsViewColor ==null || (blockingAdsViewColor.length() != 10)){
                	blockingAdsViewColor ="b2000000";
                }else{
                	blockingAdsViewColor = blockingAdsViewColor.substring(2); // drop the two-character prefix
                	if (!blockingAdsViewColor.matches("[0-9a-fA-F]+")){
                		blockingAdsViewColor = "b2000000";
                	}
                }
                setBackgroundColor(Color.parseColor("#"+blockingAdsViewColor)); 
        	}
        }             
    }
	
	@Override
	public void setBackgroundColor(final int color){
		// run on UI thread
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				BlockingView.super.setBackgroundColor(color);				
			}
		});
	}
	
	public boolean showBlockingAdsView() {
		return mShowBlockingAdsView;
	}

	/**
	 * Returns null when no layout was given. Otherwise the params type matches the parent layout,
	 * so the top or bottom alignment takes effect.
	 */
	public ViewGroup.MarginLayoutParams getLayoutParams(
			Activity activity, boolean isBlockingAds){
		ViewGroup.MarginLayoutParams mlParams = null;
		if (mLayout == null)
			return mlParams;
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics (API 17+) measures the full display including system bars; older devices
		// fall back to getMetrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			activity.getWindowManager().getDefaultDisplay()
			.getRealMetrics(metrics);
		} else {
			activity.getWindowManager()
			.getDefaultDisplay().getMetrics(metrics);
		}
		
		if(mLayout instanceof RelativeLayout) { 
			mlParams =
			        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (mShowAtTop)
				((RelativeLayout.LayoutParams)mlParams).addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else
				((RelativeLayout.LayoutParams)mlParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		
		if(mLayout instanceof FrameLayout) { 
			mlParams =
			        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (mShowAtTop)
				((FrameLayout.LayoutParams)mlParams).gravity = Gravity.TOP;
			else
				((FrameLayout.LayoutParams)mlParams).gravity = Gravity.BOTTOM;
		}
		
		// Any other parent type gets plain margin params with no top or bottom alignment.
		if (mlParams == null)
			mlParams = new 
			ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Banner sizes are in dp, scaled by density and centred through leftMargin. For example,
		// on the default 320x50 branch with density 2 and a width of 1080 px: the size is 640x100
		// px and leftMargin is (1080-640)/2 = 220.
		switch(Utils.calculateBannerSize(activity,mOrientation)) {	
		case BannerSizeMedium:
			mlParams.width = (int) (468 * metrics.density);
			mlParams.height = (int)(60 * metrics.density);
			mlParams.leftMargin = (metrics.widthPixels - (int)(468 * metrics.density))/2;
			break;
		case BannerSizeLarge:
			mlParams.width = (int) (728 * metrics.density);
			mlParams.height = (int)(90 * metrics.density);
			mlParams.leftMargin = (metrics.widthPixels - (int)(728 * metrics.density))/2;
			break;
		default:		
			mlParams.width = (int)(320 * metrics.density);
			mlParams.height = (int)(50 * metrics.density);
			mlParams.leftMargin = (metrics.widthPixels - (int)(320 * metrics.density))/2;
			break;	
		}
		
		// In scale-scene mode, the banner spans the whole width with no offset.
		if (mScaleScene){
			mlParams.width = metrics.widthPixels;
			mlParams.leftMargin = 0;
		}
		
		// The strip spans the screen and grows by the margin. For example, a 100 px height with a
		// 2 dp margin at density 2 becomes 104 px.
		if (isBlockingAds){
			// check orientation and set width accordingly
			if (mOrientation.equals("landscape")){
				// In landscape the longer side is used, so the width covers the screen whichever
				// way the metrics report the rotation.
				mlParams.width = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
			}else{
				mlParams.width = metrics.widthPixels;
			}
			mlParams.leftMargin = 0;
			mlParams.height = (int)(mlParams.height + (mMargin *  metrics.density));
		}
		return mlParams;
	}
}
