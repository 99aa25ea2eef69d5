/*
 * Stores the premium flag under "pro.sub" in shared preferences through one eagerly created
 * instance; the flag reads false until it is set.
 */
package com.cyvitra.textdrive.managers;

import com.cyvitra.textdrive.TextDriveApplication;

public class PremiumManager
{
	private static final PremiumManager ourInstance = new PremiumManager();

	public static PremiumManager getInstance()
	{
		return ourInstance;
	}

	private PremiumManager() {}

	//set premium on
	public void setPremiumOn()
	{
		// Turning premium on also asks AdmobManager to remove ads; turning it off only clears the
		// flag.
		TextDriveApplication.preferences.edit().putBoolean("pro.sub", true).apply();
		AdmobManager.getInstance().removeAds();
	}

	public void setPremiumOff() {TextDriveApplication.preferences.edit().putBoolean("pro.sub", false).apply();}

	public Boolean getPremiumStatus() {return TextDriveApplication.preferences.getBoolean("pro.sub", false);}
}
