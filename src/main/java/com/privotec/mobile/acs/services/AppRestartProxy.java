package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;

import java.util.Collection;
import java.util.LinkedList;

@Singleton
public class AppRestartProxy {
	
	/**
	 * Registration order is kept and duplicates are allowed, so one delegate registered twice is
	 * called twice.
	 */
	private Collection<AppRestartDelegate> appRestartDelegates;
	
	AppRestartProxy(){
		appRestartDelegates = new LinkedList<AppRestartDelegate>();
	}
	
	public void registerObserver(AppRestartDelegate appRestartDelegate){
		appRestartDelegates.add(appRestartDelegate);
	}
	
	public void unregisterObserver(AppRestartDelegate appRestartDelegate){
		appRestartDelegates.remove(appRestartDelegate);
	}
	
	public void onApplicationRestart() {
		// A delegate that registers or unregisters during this loop makes the iterator throw
		// ConcurrentModificationException.
		for (AppRestartDelegate delegate: appRestartDelegates){
			delegate.onApplicationRestart();
		}
	}
	
	
	public interface AppRestartDelegate {
		public void onApplicationRestart();
	}
}
