/*
 * Two-round Feistel cipher on 8-bit values with a 10-bit key. InitAndSetKey must run first to
 * derive two 8-bit subkeys. Encryption and Decryption then process exactly four bytes, each block
 * passing through DataIP, FunctionK with one subkey, a nibble swap, FunctionK with the other
 * subkey, and DataIP_1. Blocks are chained, so each output byte depends on the bytes before it.
 */
package com.syrodor.eyecastprov2.manager;

public class CommonSDes
{
	public int m_key1 = 0;
	public int m_key2 = 0;
	public boolean m_setKey = false;
	
	public void InitAndSetKey(int iKey)
	{
		// Only bits 0 to 9 of iKey are read. m_key2 is derived before m_key1 is cut to 8 bits;
		// m_key1 gets one rotation and m_key2 three in total.
		m_key1 = LeftShift1( KeyIP(iKey) );
		
		m_key2 = KeyTransPosition( LeftShift1( LeftShift1(m_key1) ) );
		m_key1 = KeyTransPosition(m_key1);
		
		m_setKey = true;
	}
	
	public boolean Encryption(byte[] source, byte[] target)
	{
		if(m_setKey == false)
		{
			return false;
		}
		
		if(source.length != target.length)
		{
			return false;
		}
		// With equal lengths, this requires exactly four bytes on each side.
		if(source.length + target.length != 8)
		{
			return false;
		}
		
		int data = 0;
		//Encryption (each block is chained with the previous one)
		for(int t = 0; t < 4; t++)
		{
			// DataIP reads only bits 0 to 7, so the sign extension of a negative byte has no
			// effect; data carries the previous block's value from before DataIP_1, or 0 for the
			// first block.
			data = data ^ DataIP( source[t] );
			data = FunctionK(data, m_key1);
			data = DataSwitch(data);
			data = FunctionK(data, m_key2);
			target[t] = (byte)DataIP_1(data);
		}
		
		return true;
	}
	
	public boolean Decryption(byte[] source, byte[] target)
	{
		if(m_setKey == false)
		{
			return false;
		}
		
		if(source.length != target.length)
		{
			return false;
		}
		if(source.length + target.length != 8)
		{
			return false;
		}
		
		int data = 0;
		int dataP = 0;
		//Decryption
		for(int t = 0; t < 4; t++)
		{
			int dataIP = DataIP( source[t] );
			
			// FunctionK keeps the high nibble and XORs the low nibble with a value derived from
			// the high one, so it is its own inverse, as is DataSwitch; using the subkeys in
			// reverse order undoes encryption.
			data = FunctionK(dataIP, m_key2);
			data = DataSwitch(data);
			data = FunctionK(data, m_key1);
			data = data ^ dataP;
			data = DataIP_1(data);
			target[t] = (byte)data;
			
			// DataIP and DataIP_1 are inverse bit orders, so DataIP of the previous ciphertext
			// byte equals the chaining value encryption used.
			dataP = dataIP;
		}
		
		return true;
	}
	
	public int KeyIP(int key)
	{
		int ret = 0;
		int index = 0;
		CommonFlag cf = new CommonFlag();
		
		int preIndex[] = { 2, 4, 1, 6, 3, 9, 0, 8, 7, 5 };
		for(int t = 0; t < 10; t++)
		{
			index = preIndex[t];

			if(cf.flagCheck(key, index) == true)
			{
				ret = cf.flagUp(ret, t);
			}
		}
		
		return ret;
	}
	
	public int LeftShift1(int key)
	{
		int ret = 0;
		int index = 0;
		CommonFlag cf = new CommonFlag();
		
		// Rotates each 5-bit half one place toward bit 0: bit 0 takes bit 1 and bit 4 takes bit 0,
		// and bits 5 to 9 work the same way.
		int preIndex[] = { 1, 2, 3, 4, 0, 6, 7, 8, 9, 5 };
		for(int t = 0; t < 10; t++)
		{
			index = preIndex[t];

			if(cf.flagCheck(key, index) == true)
			{
				ret = cf.flagUp(ret, t);
			}
		}
		
		return ret;
	}
	
	public int KeyTransPosition(int key)
	{
		int ret = 0;
		int index = 0;
		CommonFlag cf = new CommonFlag();
		
		// Keeps 8 of the 10 bits; bits 0 and 1 are dropped.
		int preIndex[] = { 5, 2, 6, 3, 7, 4, 9, 8 };
		for(int t = 0; t < 8; t++)
		{
			index = preIndex[t];
			
			if(cf.flagCheck(key, index) == true)
			{
				ret = cf.flagUp(ret, t);
			}
		}
		
		return ret;
	}
	
	public int DataIP(int data)
	{
		int ret = 0;
		int index = 0;
		CommonFlag cf = new CommonFlag();
		
		int preIndex[] = { 1, 5, 2, 0, 3, 7, 4, 6 };
		for(int t = 0; t < 8; t++)
		{
			index = preIndex[t];
			
			if(cf.flagCheck(data, index) == true)
			{
				ret = cf.flagUp(ret, t);
			}
		}
		
		return ret;
	}
	
	public int FunctionK(int data, int key)
	{
		int ret = 0;
		int L = 0;
		int R = 0;

		L = (0x00F0 & data);
		L = L >> 4;
		R = (0x000F & data);
		
		ret = ExPermutation(L);
		ret = ret ^ key;
		ret = SBox(ret);
		
		ret = R ^ ret;
		
		ret = ret & 0x000F;
		ret = ret + (L << 4);
		
		return ret;
	}
	
	public int ExPermutation(int data)
	{
		int ret = 0;
		int index = 0;
		CommonFlag cf = new CommonFlag();
		
		// Expands the 4-bit half to 8 bits, using each input bit twice.
		int preIndex[] = { 3, 0, 1, 2, 1, 2, 3, 0 };
		for(int t = 0; t < 8; t++)
		{
			index = preIndex[t];
			
			if(cf.flagCheck(data, index) == true)
			{
				ret = cf.flagUp(ret, t);
			}
		}
		
		return ret;
	}
	
	public int SBox(int data)
	{
		int ret = 0;
		int L = 0;
		int R = 0;

		L = (0x000F & data);
		L = SBoxSub1(L);
		R = (0x00F0 & data);
		R = R >> 4;
		R = SBoxSub2(R);
		
		// Each S-box yields 0 to 3, so the result is 4 bits, e.g. SBoxSub2 giving 1 and SBoxSub1
		// giving 2 yields (1 << 2) + 2 = 6.
		ret = (R << 2) + L;
		
		return ret;
	}
	
	public void SBoxSlice(Integer[] L, Integer[] R, int data)
	{
		L[0] = 0;
		R[0] = 0;

		CommonFlag cf = new CommonFlag();
		
		// The row comes from bits 0 and 3 and the column from bits 1 and 2, e.g. nibble 9 (bits 0
		// and 3) selects row 3, column 0.
		if(cf.flagCheck(data, 0) == true)
		{
			L[0] = cf.flagUp(L[0], 0);
		}
		if(cf.flagCheck(data, 1) == true)
		{
			R[0] = cf.flagUp(R[0], 0);
		}
		if(cf.flagCheck(data, 2) == true)
		{
			R[0] = cf.flagUp(R[0], 1);
		}
		if(cf.flagCheck(data, 3) == true)
		{
			L[0] = cf.flagUp(L[0], 1);
		}
	}
	
	public int SBoxSub1(int data)
	{
		int ret = 0;
		final int SBOX1[][] =
		{
				{ 1, 0, 3, 2 }
				,{ 3, 2, 1, 0 }
				,{ 0, 2, 1, 3 }
				,{ 3, 1, 3, 2 }
		};
		Integer L[] = { 0 };
		Integer R[] = { 0 };

		SBoxSlice(L, R, data);
		ret = SBOX1[L[0]][R[0]];
		
		return ret;
	}
	
	public int SBoxSub2(int data)
	{
		int ret = 0;
		final int SBOX2[][] =
		{ 
				{ 0, 1, 2, 3 }
				,{ 2, 0, 1, 3 }
				,{ 3, 0, 1, 0 }
				,{ 2, 1, 0, 3 }
		};
		Integer L[] = { 0 };
		Integer R[] = { 0 };

		SBoxSlice(L, R, data);
		ret = SBOX2[L[0]][R[0]];
		
		return ret;
	}
	
	public int DataIP_1(int data)
	{
		int ret = 0;
		int index = 0;
		CommonFlag cf = new CommonFlag();
		
		int preIndex[] = { 3, 0, 2, 4, 6, 1, 7, 5 };
		for(int t = 0; t < 8; t++)
		{
			index = preIndex[t];

			if(cf.flagCheck(data, index) == true)
			{
				ret = cf.flagUp(ret, t);
			}
		}
		
		return ret;
	}
	
	public int DataSwitch(int data)
	{
		int ret = 0;
		int L = 0;
		int R = 0;

		L = (0x000F & data);
		L = L << 4;
		R = (0x00F0 & data);
		R = R >> 4;
		
		ret = R + L;
		
		return ret;
	}
}
//~class CommonSDes
