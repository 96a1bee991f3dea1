package com.privotec.publishingsdk.services;

/**
 * Shows and hides native campaigns at named locations; positions and sizes are passed as ratios.
 */
public interface NativeCampaign
{


	/**
	 * Show the native campaign from the given location. 
	 * <p> The local and remote assets of the campaign should be downloaded before calling this method.
	 * 
	 * @param location - The name of location in which the campaign should be shown.
	 * @param onViewLocationX - The native X location ratio on view that will trigger the native campaign.
	 * @param onViewLocationY - The native Y location ratio on view that will trigger the native campaign.
	 * @param shrunkWidthRatio - The native width of the shrunk campaign.
	 * @param shrunkHeightRatio - The native height of the shrunk campaign.
	 * @param shrunkScreenOffset - The gap from top of screen.
	 */
	boolean showLocation(String location, float onViewLocationY, float onViewLocationX, float shrunkWidthRatio, float shrunkHeightRatio, float shrunkScreenOffset);

	/**
	 * Hides the native campaign from the specified location. 
	 * <p> You should call this method ONLY AFTER calling {@link #showLocation}. 
	 * <p>If the campaign is not showing, this method won't do anything.
	 */
	boolean hideLocation(String SDKLocationName);
}
