/*
 * Throttles update checks: needCheck answers true at most once per configured interval and stores
 * the time of each approved check, in seconds, in the "dltimes" preferences file. The single
 * instance is created by the first getInstance call.
 */
package com.velbetix.update;

import android.content.Context;
import android.content.SharedPreferences;

public class TimesSharedPreferences
{
	private int mDistance ;
	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;
	private static TimesSharedPreferences mTsp = null;
	/**
	 * Later calls return the existing instance and ignore ctx and distanceHour; setCheckDistance
	 * is the way to change the interval afterwards.
	 */
	public static TimesSharedPreferences getInstance(Context ctx,int distanceHour){
		if(mTsp == null){
			synchronized (TimesSharedPreferences.class) {
				if(mTsp == null){
					mTsp = new TimesSharedPreferences(ctx,distanceHour);
				}
			}
		}
		
		return mTsp;
	}
	private TimesSharedPreferences(Context ctx,int distanceHour){
        // Hours are kept as seconds; e.g. 24 becomes 86400.
        mDistance=distanceHour*3600;
	} 
	public void setCheckDistance(int distanceHour){
	    //设置check时间，单位小时
		mDistance=distanceHour*3600;
	}
	public boolean needCheck(Context ctx){
		if(mPreferences == null){
			mPreferences = ctx.getSharedPreferences("dltimes", Context.MODE_PRIVATE);
			mEditor = mPreferences.edit();
		}
		long time = mPreferences.getLong("time", 0);
		long curTime = System.currentTimeMillis()/1000;
		// An interval of 0 always approves. With a 24-hour interval and a last check at 1000 s, a
		// call at 87401 s approves (86401 > 86400) and stores 87401; a missing record reads as 0,
		// so the first call approves.
		if(mDistance == 0 || curTime - time > mDistance){
			mEditor.putLong("time", curTime);
			mEditor.commit();
			return true;
		}
		return false;
	}
}
