/*
 * Grants and verifies a demo license stored in the same preferences file as CheckDateMoveBack.
 * CheckDemoKey accepts the configured ID and password only inside the allowed GMT year and month
 * window. SaveDemoKey then writes the demo status fields, refreshes the clock-rollback record and
 * stamps the grant time. LoadDemoKey later requires an intact rollback record, the demo status
 * fields, a grant time strictly before now, and the same window. The ID, password and window are
 * static, so the setters affect every instance.
 */
package com.syrodor.eyecastprov2.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DemoMasterKey
{
	private final boolean DEBUG_LOG = false;
	private final String TAG = DemoMasterKey.class.getSimpleName();
	
	public static final String PREFS_KEY_DEMOLICENSE_DATE = "DemoLicenseDate";	//int, yyyymmdd
	public static final String PREFS_KEY_DEMOLICENSE_TIME = "DemoLicenseTime";	//int, hhmmss
	
	/**
	 * Constant true, so every branch it guards always runs.
	 */
	private final boolean DEMO_LICENSE_TIME = true;
	
	private Context mContext = null;
	private SharedPreferences mPrefs = null;
	private SharedPreferences.Editor mEditor = null;

	private static String PRODUCT_DEMO_ID = "DEMO_ID_PLACEHOLDER";
	private static String PRODUCT_DEMO_PW = "DEMO_PW_PLACEHOLDER";
	
	private static int DEMOKEY_DATE_YEAR = 2015;
	private static int DEMOKEY_DATE_FROM = 9;
	private static int DEMOKEY_DATE_TO = 10;
	
	public DemoMasterKey(Context context)
	{
		mContext = context;
		mPrefs = mContext.getSharedPreferences("UserCertInfoData", 0);
		mEditor = mPrefs.edit();
	}
	
	public static void setProductDemoID(String strID)
	{
		PRODUCT_DEMO_ID = strID;
	}
	public static void setProductDemoPW(String strPW)
	{
		PRODUCT_DEMO_PW = strPW;
	}
	
	public static void setDemokeyDateYear(int iYear)
	{
		DEMOKEY_DATE_YEAR = iYear;
	}
	
	public static void setDemokeyDateFrom(int iFrom)
	{
		DEMOKEY_DATE_FROM = iFrom;
	}
	
	public static void setDemokeyDateTo(int iTo)
	{
		DEMOKEY_DATE_TO = iTo;
	}
	
	public boolean CheckDemoKey(String strInputID, String strInputPW)
	{
		if(CheckDemoTime() == false) return false;
		// Every condition must hold before anything is written; any mismatch returns false and
		// leaves stored state untouched.
		if(strInputID.length() != PRODUCT_DEMO_ID.length()) return false;
		if(strInputID.equals(PRODUCT_DEMO_ID) == false) return false;
		if(strInputPW.length() != PRODUCT_DEMO_PW.length()) return false;
		if(strInputPW.equals(PRODUCT_DEMO_PW) == false) return false;
		
		return SaveDemoKey();
	}
	
	public boolean CheckDemoTime()
	{
		////////////////////////////////////////////////////////
		//Current Time Check
		////////////////////////////////////////////////////////
		if(DEMO_LICENSE_TIME == true)
		{
			GregorianCalendar cal = (GregorianCalendar)Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			
			int iYear = cal.get(Calendar.YEAR);
			
			int iMonth = cal.get(Calendar.MONTH) + 1;

			if(iYear != DEMOKEY_DATE_YEAR) return false;
			// Months are 1-based and the window is inclusive, e.g. from 3 to 5 accepts months 3, 4
			// and 5; a from value above the to value rejects every month.
			if( !(iMonth >= DEMOKEY_DATE_FROM && iMonth <= DEMOKEY_DATE_TO) ) return false;
		}

		return true;
	}
	
	public boolean SaveDemoKey()
	{
		////////////////////////////////////////////////////////
		//Time Move Back Check
		////////////////////////////////////////////////////////
		CheckDateMoveBack cdmb = new CheckDateMoveBack(mContext);
		int iStatus = cdmb.Check();
		// Accepts a valid record or the NODATA marker; a clock moved back (-1) or a broken record
		// (-3) refuses the grant.
		if(iStatus != -2 && iStatus != 0) return false;
		
		mEditor.putString("LicenseInformation", "");
		mEditor.putInt("AuthStatus", 999);
		mEditor.putString("AuthMessage", "DEMO LICENSE");
		mEditor.putString("AuthID", "");
		mEditor.putString("AuthPW", "");
		mEditor.putString("AuthCFID", "");
		mEditor.commit();
		
		// Resets the rollback reference to this moment, so later Check calls, and with them
		// LoadDemoKey, fail if the clock is set earlier than the grant.
		cdmb.SetCurrentDate();
		
		////////////////////////////////////////////////////////
		//Current Time Save
		////////////////////////////////////////////////////////
		if(DEMO_LICENSE_TIME == true)
		{
			GregorianCalendar cal = (GregorianCalendar)Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			
			// Packed as yyyymmdd in GMT; the time uses hhmmss, e.g. hour 9, minute 5, second 7
			// gives 90507.
			int iCurrentDate = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
			mEditor.putInt(PREFS_KEY_DEMOLICENSE_DATE, iCurrentDate);
			
			iCurrentDate = cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
			mEditor.putInt(PREFS_KEY_DEMOLICENSE_TIME, iCurrentDate);
			
			mEditor.commit();
		}
		
		return true;
	}
	
	public boolean LoadDemoKey()
	{
		////////////////////////////////////////////////////////
		//Time Move Back Check
		////////////////////////////////////////////////////////
		CheckDateMoveBack cdmb = new CheckDateMoveBack(mContext);
		int iStatus = cdmb.Check();
		// Requires exactly 0; unlike SaveDemoKey, -2 is not accepted.
		if(iStatus != 0) return false;	//Time Error
		
		//License Status Check
		int iLicenseStatus = mPrefs.getInt("AuthStatus", 0);
		if(iLicenseStatus != 999) return false;
		
		String strMessage = mPrefs.getString("AuthMessage", "");
		if(strMessage.equals("DEMO LICENSE") == false) return false;

		
		////////////////////////////////////////////////////////
		//Current Time Load
		////////////////////////////////////////////////////////
		if(DEMO_LICENSE_TIME == true)
		{
			int iLicenseDate = mPrefs.getInt(PREFS_KEY_DEMOLICENSE_DATE, 0);
			// A missing entry reads as 0 and fails here, since any real yyyymmdd value is far
			// above 10000.
			if(iLicenseDate < 10000) return false;
			
			int iLicenseTime = mPrefs.getInt(PREFS_KEY_DEMOLICENSE_TIME, 0);
			if(iLicenseTime < 0) return false;
			// Joins date and time into one yyyymmddhhmmss number so a single comparison orders
			// them; the L suffix keeps the multiplication in long, since an 8-digit date times
			// 1000000 overflows int.
			long lLicense = iLicenseDate * 1000000L + iLicenseTime;

			GregorianCalendar cal = (GregorianCalendar)Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			
			int iCurrentDate = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
			int iCurrentTime = cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
			long lCurrent = iCurrentDate * 1000000L + iCurrentTime;

			// The grant must be strictly earlier than now, so a load within the same second as the
			// grant fails.
			if(lLicense >= lCurrent) return false;
			
			if(iCurrentDate/10000 != DEMOKEY_DATE_YEAR) return false;
			if( !( ((iCurrentDate/100)%100) >= DEMOKEY_DATE_FROM && ((iCurrentDate/100)%100) <= DEMOKEY_DATE_TO) ) return false;
			
			// Writes back the values just read; nothing here moves the grant time forward.
			mEditor.putInt(PREFS_KEY_DEMOLICENSE_DATE, iLicenseDate);
			mEditor.putInt(PREFS_KEY_DEMOLICENSE_TIME, iLicenseTime);
			mEditor.commit();
		}
		
		return true;
	}
	
}
//~class DemoMasterKey
