/*
 * Base class whose lifecycle callbacks do nothing, so subclasses override only the ones they need;
 * both boolean hooks return false by default.
 */
package com.privotec.publishingsdk.core;

import android.content.Intent;

public abstract class AppLifeCycleDelegate {
	public void onResume(AppLifeCycleResumeState state, Object data){
		
	}
	
	public void onPaused(){
		
	}
	
	public void onStart(){
		
	}
	
	public void onStop(){
		
	}
	
	public void onDestroy(){
		
	}
	
	public boolean onBackPressed(){
		return false;
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data){
		return false;
	}
}
