/*
 * A monetization source that never shows anything: every query and action returns false, though
 * the base constructor still registers its connectivity receiver.
 */
package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

public class None extends Source {

	public None(PublishingSDKAppInfo appInfo) {
		super(appInfo);
	}

	public boolean show(String location) {
		return false;
	}

	@Override
	public boolean isLocationReady(String location) {
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}
	
	@Override
	public boolean isClosedByBackButton() {
		return false;
	}
}
