/*
 * Sets, clears and tests single bits of an int by index.
 */
package com.syrodor.eyecastprov2.manager;

public class CommonFlag
{
	//~flagUp(flag, index)
	public int flagUp(int flag, int index)
	{
		return (int)(flag | (1 << index));
	}
	
	//~flagDown(flag, index)
	public int flagDown(int flag, int index)
	{
		// The mask is only eight bits wide, so any bit above 7 is cleared as well.
		return (int)(flag & ( (1 << index) ^ 0xff ));
	}
	
	//~flagCheck(flag, index)
	public boolean flagCheck(int flag, int index)
	{
		if( (flag & (1 << index)) > 0 )
		{
			return true;
		}
		return false;
	}
}
//~class CommonFlag
