/*
 * Converts between base-62 digit values and the ASCII characters 0-9, A-Z and a-z (with '_' and
 * '-' for 62 and 63), and rotates digits modulo a base.
 */
package com.syrodor.eyecastprov2.manager;

public class CodeConverter
{
	public byte ConvertAscii(int iNumber, int iCodeQE)
	{
		byte ret = 0;
		int iQE = iCodeQE;
		
		if(iCodeQE > 64 || iCodeQE < 2)
		{
			iQE = 10;
		}
		
		// A negative number leaves a negative remainder, which matches no branch and returns byte
		// 0.
		int iNum = iNumber % iQE;
		
		if(iNum <= 9)
		{
			ret = (byte)(iNum + 48);
		}
		else if(iNum >= 10 && iNum <= 35)
		{
			ret = (byte)(iNum - 10 + 65);
		}
		else if(iNum >= 36 && iNum <= 61)
		{
			ret = (byte)(iNum - 36 + 97);
		}
		else if(iNum == 62)
		{
			ret = (byte)('_');
		}
		else if(iNum == 63)
		{
			ret = (byte)('-');
		}
		
		return ret;
	}

	public int ConvertNumber(byte bSrc, int iCodeQE)
	{
		int ret = 0;
		int iQE = iCodeQE;
		
		if(iCodeQE > 64 || iCodeQE < 2)
		{
			iQE = 10;
		}
		int iASCII = 0x00FF & bSrc;

		if(iASCII >= 0x30 && iASCII <= 0x39)
		{
			ret = iASCII - 48;
		}
		else if(iASCII >= 0x41 && iASCII <= 0x5a)
		{
			ret = iASCII - 65 + 10;
		}
		else if(iASCII >= 0x61 && iASCII <= 0x7a)
		{
			ret = iASCII - 97 + 36;
		}
		else if(bSrc == 0x5f)
		{
			ret = 62;
		}
		else if(bSrc == 0x2d)
		{
			ret = 63;
		}
		
		ret = ret % iQE;
		
		return ret;
	}

	public int RotateUp(int iTarget, int iRotate, int iCodeQE)
	{
		return (int)((iTarget + iRotate) % iCodeQE);
	}
	
	public int RotateDown(int iTarget, int iRotate, int iCodeQE)
	{
		// Adds the complement instead of subtracting, e.g. RotateDown(5, 7, 62) = (5 + 55) % 62 =
		// 60, which RotateUp by 7 turns back into 5.
		return RotateUp(iTarget, iCodeQE - (iRotate % iCodeQE), iCodeQE);
	}
}
