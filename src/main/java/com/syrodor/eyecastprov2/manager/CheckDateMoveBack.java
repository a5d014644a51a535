/*
 * Records the moment SetCurrentDate runs as a 31-character base-62 string in shared preferences,
 * so that Check can later tell whether the device clock now reads earlier than that moment.
 * SetCurrentDate lays out date, time, one-digit key copies, random filler and two checksums, then
 * scrambles them in two rotation passes. Check undoes those steps in exact reverse order and
 * validates each layer before comparing with the current local date and time. Both methods depend
 * on the same stored string layout and the same rotation table, so they must change together.
 */
package com.syrodor.eyecastprov2.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class CheckDateMoveBack
//계약기간에 따른 라이센스를 제어하기 위해서, 시스템시간 변경을 체크하는 클래스
////////////////////////////////////////////////
//SetCurrentDate() 가 호출된 시간을 저장하고
//Check() 가 호출될때, 앞서 저장된 시간이 현재보다 미래일때 -1 리턴
//저장된 Data 가 없거나 변경등으로 Valid Check 가 깨진 경우 -3 리턴
{
	private final boolean DEBUG_LOG = false;
	private final String TAG = CheckDateMoveBack.class.getSimpleName();
	
	private final int	_DATECODE_QE = 62;
	/**
	 * Per-position rotation keys: record digit i is shifted by ConvertNumber of byte i, so any
	 * edit here makes every previously stored record fail Check.
	 */
	private final byte _DATECODE_L2[] =
	{
		0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
		,0x30
	};
	
	private final String PREFS_KEY_CURRENT_DATE = "CurrentDate";
	
	private Context mContext = null;
	private SharedPreferences mPrefs = null;
	private SharedPreferences.Editor mEditor = null;

	public CheckDateMoveBack(Context context)
	{
		mContext = context;
		// DemoMasterKey keeps its license fields in this same preferences file.
		mPrefs = mContext.getSharedPreferences("UserCertInfoData", 0);
		mEditor = mPrefs.edit();
	}

	public void SetCurrentDate()
	{
		Calendar calCurrentDate = Calendar.getInstance();
		int iYear = calCurrentDate.get(Calendar.YEAR);
		int iMonth = calCurrentDate.get(Calendar.MONTH) + 1;
		int iDate = calCurrentDate.get(Calendar.DAY_OF_MONTH);
		
		int iHour = calCurrentDate.get(Calendar.HOUR_OF_DAY);
		int iMin = calCurrentDate.get(Calendar.MINUTE);
		int iSec = calCurrentDate.get(Calendar.SECOND);
		
		int iBuff[] = new int[31];
		
		//Random
		iBuff[0] = (int)(Math.random() * 62);
		// Digits 0 and 1 are built to sum to 61, and Check tests that pair before anything else.
		iBuff[1] = 61 - iBuff[0];
		
		//Date
		iBuff[5] = iYear / 1000;
		// Digits 5 to 18 hold year, month, day, hour, minute and second as single decimal digits,
		// e.g. minute 47 becomes digits 4 and 7.
		iBuff[6] = (iYear / 100) % 10;
		iBuff[7] = (iYear / 10) % 10;
		iBuff[8] = iYear % 10;
		
		iBuff[9] = iMonth / 10;
		iBuff[10]= iMonth % 10;
		
		iBuff[11]= iDate / 10;
		iBuff[12]= iDate % 10;
		
		//Time
		iBuff[13]= iHour / 10;
		iBuff[14]= iHour % 10;
		
		iBuff[15]= iMin / 10;
		iBuff[16]= iMin % 10;

		iBuff[17]= iSec / 10;
		iBuff[18]= iSec % 10;
		
		//Random
		iBuff[2] = (int)(Math.random() * 62);
		iBuff[3] = (int)(Math.random() * 62);
		iBuff[4] = (int)(Math.random() * 62);
		
		iBuff[19] = (int)(Math.random() * 62);
		
		//Key
		iBuff[20] = iYear - 2010;
		// One-digit copies of the same fields; the year is stored minus 2010 so that it stays
		// below 62.
		iBuff[21] = iMonth;
		iBuff[22] = iDate;
		
		//Random
		iBuff[23] = (int)(Math.random() * 62);
		
		iBuff[24] = iHour;
		iBuff[25] = iMin;
		iBuff[26] = iSec;
		
		//Random
		iBuff[27] = (int)(Math.random() * 62);
		iBuff[28] = (int)(Math.random() * 62);
		
		//CRC
		iBuff[29] = iBuff[1];
		// Inner checksum: the XOR of digits 1 to 28 can reach 63, and the modulo keeps the result
		// a valid base-62 digit.
		for(int i = 2; i < 29; i++)
		{
			iBuff[29] = iBuff[29] ^ iBuff[i];
		}
		iBuff[29] = iBuff[29] % 62;
		
		//Encode
		CodeConverter cc = new CodeConverter();
		// Chained pass: each digit from 3 on is rotated by the already encoded digit before it,
		// upward when that key is even and downward when it is odd, so Check must undo it from the
		// end backwards.
		for(int i = 3; i < 30; i++)
		{
			int iSource;
			int iKey;
			if(iBuff[i-1] % 2 == 0)
			{
				iSource = iBuff[i];
				iKey = iBuff[i-1];
				iBuff[i] = cc.RotateUp(iSource, iKey, 62);
			}
			else
			{
				iSource = iBuff[i];
				iKey = iBuff[i-1];
				iBuff[i] = cc.RotateDown(iSource, iKey, 62);
			}
		}
		
		for(int i = 0; i < 30; i++)
		{
			int iSource = iBuff[i];
			int iKey = cc.ConvertNumber(_DATECODE_L2[i], 62);
			iBuff[i] = cc.RotateUp(iSource, iKey, 62);
		}
		
		//CRC
		iBuff[30] = iBuff[1];
		// The outer checksum covers the encoded digits 1 to 29, so Check can verify it before any
		// decoding.
		for(int i=2; i < 30; i++)
		{
			iBuff[30] = iBuff[30] ^ iBuff[i];
		}
		iBuff[30] = iBuff[30] % 62;
		
		//Save Data
		String strData = "";
		for(int i=0; i<31; i++)
		{
			strData += String.format("%c", cc.ConvertAscii(iBuff[i], 62));
		}
		mEditor.putString(PREFS_KEY_CURRENT_DATE, strData);
		mEditor.commit();
	}
	
	/**
	 * Returns 0 when the stored moment is not later than now, -1 when the clock reads earlier, -2
	 * for the literal marker NODATA, and -3 for anything malformed or failing a checksum, range or
	 * key test.
	 */
	public int Check()
	{
		String strData = mPrefs.getString(PREFS_KEY_CURRENT_DATE, "");
		if(strData.equals("NODATA") == true)
		{
			return -2;
		}
		
		if(strData.length() != 31)
		{
			return -3;
		}
		
		byte bd[] = null;
		try
		{
			bd = strData.getBytes("utf8");
		}
		catch(UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		
		int iBuff[] = new int[31];
		for(int i=0; i<31; i++)
		{
			iBuff[i] = 0;
		}

		CodeConverter cc = new CodeConverter();
		// Characters outside 0-9, A-Z, a-z, '_' and '-' decode to 0 here and are left to the later
		// tests.
		for(int i=0; i<strData.length(); i++)
		{
			iBuff[i] = cc.ConvertNumber(bd[i], 62);
		}
		
		//Random
		if(iBuff[0] + iBuff[1] != 61)
		{
			return -3;
		}
		
		//CRC
		int iCRC = 0;
		iCRC = iBuff[1];
		for(int i=2; i<30; i++)
		{
			iCRC = iCRC ^ iBuff[i];
		}
		if(iCRC % 62 != iBuff[30])
		{
			return -3;
		}
		
		//Decode
		for(int i=0; i<30; i++)
		{
			int iSource = iBuff[i];
			// The table rotation is undone first, since it was the last step SetCurrentDate
			// applied.
			int iKey = cc.ConvertNumber(_DATECODE_L2[i], 62);
			iBuff[i] = cc.RotateDown(iSource, iKey, 62);
		}
		
		// Runs from 29 down so that key digit i-1 is still in its encoded form, the same value
		// SetCurrentDate rotated with; each even/odd direction is inverted.
		for(int i=29; i>=3; i--)
		{
			int iSource;
			int iKey;
			if(iBuff[i-1] % 2 == 0)
			{
				iSource = iBuff[i];
				iKey = iBuff[i-1];
				iBuff[i] = cc.RotateDown(iSource, iKey, 62);
			}
			else
			{
				iSource = iBuff[i];
				iKey = iBuff[i-1];
				iBuff[i] = cc.RotateUp(iSource, iKey, 62);
			}
		}
		
		//CRC
		iCRC = iBuff[1];
		for(int i=2 ; i < 29; i++)
		{
			iCRC = iCRC ^ iBuff[i];
		}
		if(iCRC % 62 != iBuff[29])
		{
			return -3;
		}
		
		//Range
		int iYear = iBuff[5]*1000 + iBuff[6]*100  + iBuff[7]*10  + iBuff[8];
		int iMonth= iBuff[9]*10   + iBuff[10];
		int iDate = iBuff[11]*10  + iBuff[12];
		int iHour = iBuff[13]*10  + iBuff[14];
		int iMin  = iBuff[15]*10  + iBuff[16];
		int iSec  = iBuff[17]*10  + iBuff[18];
		
		// Day is checked only against 1 to 31, whatever the month.
		if(iYear < 2012 || iYear > 2071)
		{
			return -3;
		}
		if(iMonth < 1 || iMonth > 12)
		{
			return -3;
		}
		if(iDate < 1 || iDate > 31)
		{
			return -3;
		}
		
		if(iHour > 23)
		{
			return -3;
		}
		if(iMin > 59)
		{
			return -3;
		}
		if(iSec > 59)
		{
			return -3;
		}
		
		//Key
		if(iYear != iBuff[20] + 2010)
		{
			return -3;
		}
		// As with the year above, month, day, hour, minute and second must each equal their
		// one-digit copy.
		if(iMonth != iBuff[21])
		{
			return -3;
		}
		if(iDate != iBuff[22])
		{
			return -3;
		}
		if(iHour != iBuff[24])
		{
			return -3;
		}
		if(iMin != iBuff[25])
		{
			return -3;
		}
		if(iSec != iBuff[26])
		{
			return -3;
		}
		
		//Check Current
		int iCurrent = CompareDate(iYear, iMonth, iDate);
		// The date decides unless it is equal; on the same day the time decides, and an identical
		// second still passes. E.g. stored hour 10 with current hour 9 on that day gives -1.
		if(iCurrent < 0)
		{
			return -1;
		}
		if(iCurrent == 0)
		{
			iCurrent = CompareTime(iHour, iMin, iSec);
			if(iCurrent < 0)
			{
				return -1;
			}
		}
		
		return 0;
	}
	//~Check()
	
	public int CompareDate(int iYear, int iMonth, int iDate)
	{
		// Compares today's local date with the arguments field by field from the year down: 1 if
		// today is later, -1 if earlier, 0 if equal.
		Calendar calCurrentDate = Calendar.getInstance();
		int iCurrentYear = calCurrentDate.get(Calendar.YEAR);
		int iCurrentMonth = calCurrentDate.get(Calendar.MONTH) + 1;
		int iCurrentDate = calCurrentDate.get(Calendar.DAY_OF_MONTH);
		
		if(iCurrentYear > iYear)
		{
			return 1;
		}
		else if(iCurrentYear < iYear)
		{
			return -1;
		}
		
		if(iCurrentMonth > iMonth)
		{
			return 1;
		}
		else if(iCurrentMonth < iMonth)
		{
			return -1;
		}
		
		if(iCurrentDate > iDate)
		{
			return 1;
		}
		else if(iCurrentDate < iDate)
		{
			return -1;
		}
		
		return 0;
	}
	//~CompareDate()
	
	public int CompareTime(int iHour, int iMin, int iSec)
	{
		Calendar calCurrentDate = Calendar.getInstance();
		// The same scheme applied to the local time of day only; the date is not consulted.
		int iCurrentHour = calCurrentDate.get(Calendar.HOUR_OF_DAY);
		int iCurrentMin = calCurrentDate.get(Calendar.MINUTE);
		int iCurrentSec = calCurrentDate.get(Calendar.SECOND);
		
		if(iCurrentHour > iHour)
		{
			return 1;
		}
		else if(iCurrentHour < iHour)
		{
			return -1;
		}
		
		if(iCurrentMin > iMin)
		{
			return 1;
		}
		else if(iCurrentMin < iMin)
		{
			return -1;
		}
		
		if(iCurrentSec > iSec)
		{
			return 1;
		}
		else if(iCurrentSec < iSec)
		{
			return -1;
		}
		
		return 0;
	}
	//~CompareTime()
}
//~class CheckDateMoveBack
