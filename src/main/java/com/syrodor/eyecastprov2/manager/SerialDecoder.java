/*
 * Validates and decodes a 19-character serial code into a four-byte product name, a make year, a
 * make month and a serial number. Decoding runs a fixed pipeline over the shared mSerialCode
 * nibble array. It parses the hex digits, runs two checksum stages and an XOR chaining pass in
 * place, packs nibbles 1 to 8 into an int, decrypts that int with CommonSDes, and splits the
 * result into bit fields. Each stage reads what the previous one wrote, so the public step methods
 * only make sense in that order.
 */
package com.syrodor.eyecastprov2.manager;

import java.io.UnsupportedEncodingException;

public class SerialDecoder {

    private final boolean DEBUG_LOG = false;
    private final String TAG = SerialDecoder.class.getSimpleName();

    private final int     NSM_DEFAULT_KEY = 293;

    public byte[]      mProductName = null; //0 ~ 3
    public int         mMakeYear = -1; //2010 ~
    public int         mMakeMonth = -1; //1 ~ 12
    public int         mSerialNumber = -1; // 1 ~ 65535

    /**
     * Twelve 4-bit values parsed from the hex digits; ApplyXOR later rewrites entries 1 to 8 in
     * place, and the checks compare against entries 9, 10 and 11.
     */
    public int[]       mSerialCode = null; //0 ~ 15
    public boolean     mReady = false;

    public SerialDecoder() {
        mSerialCode = new int[12];
        for (int i = 0; i < mSerialCode.length; i++)
            mSerialCode[i] = 0;
    }


    /* Return Value
     * -1  : Invalid parameter
     * 0   : No error
     * 2   : Invalid serial code string length
     * -11 : Fail to convert ByteArray to Hex Code
     * -12 : Error of final byte check sum
     * -13 : Applying XOR error
     * -14 : Error of 6 nibble Check code
     * -15 : Byte array to uint32 type conversion error
     * -16 : Serial code decryption error
     * -21 : Make Year out of range(2010 - 2073)
     * -22 : Make Month out of range(1 - 12)
     * -23 : Serial Number out of range(1 - 65535)
     * -24 : Check Fail
     */
    public int Decoding(byte[] byteStrRawCode)
    {
        int nRst = 0;
        String strRawCode = "";
        if ( null == byteStrRawCode ) {
            return -1;
        }

        // If UTF-8 decoding throws, strRawCode stays empty and the length check below returns 2.
        try {
            strRawCode = new String(byteStrRawCode, "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (strRawCode.length() != 19) {
            return 2;
        }

        mProductName = new byte[4];
        for (int i =0; i <mProductName.length; i++)
            mProductName[i] = 0;
        // The first four bytes are kept unchanged as the product name; CheckCode reads them, so
        // they must be copied before it runs.
        for (int i = 0; i < 4; i++) {

            mProductName[i] = byteStrRawCode[i];
        }

        // Order matters: CheckFinalCode works on the raw nibbles, while CheckCode and ConvertUint
        // work on the nibbles as rewritten by ApplyXOR.
        if (!ConvertCode(byteStrRawCode))
            return -11;
        if (!CheckFinalCode())
            return -12;
        if (!ApplyXOR())
            return -13;
        if (!CheckCode())
            return -14;
        // A packed or decrypted value of 0 counts as failure, so a code whose nibbles 1 to 8 are
        // all zero is rejected with -15.
        int uintCode = ConvertUint();
        if (uintCode == 0)
            return -15;
        int decryCode = GetSDesDecrySerialCode(uintCode);
        if (decryCode == 0)
            return -16;
        nRst = SplitData(decryCode);
        if (nRst == 0)
            mReady = true;
        else
            mReady = false;

        return nRst;
    }

    public boolean ConvertCode(byte[] byteStrRawCode)
    {
        // Characters 0 to 3 are the product name and positions 4, 9 and 14 are skipped, leaving
        // three groups of four hex digits.
        int arrSrcIdx[] = { 5, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 18 };

        for (int i = 0; i < 12; i++) {
            // ConvertHex2int maps any unrecognised byte to 0, so this step never fails.
            mSerialCode[i] = ConvertHex2int(byteStrRawCode[arrSrcIdx[i]]);
        }
        return true;
    }

    /**
     * Example: nibbles [8]=3, [9]=5 and [10]=6 give 3^5^6 = 0, so [11] must be 0.
     */
    public boolean CheckFinalCode()
    {
        /* b. Calculate final byte check code.( [8]^[9]^[10] ) */
        int checkCode = mSerialCode[8] ^ mSerialCode[9] ^ mSerialCode[10];

        /* c. Compare final code. */
        if (checkCode != mSerialCode[11]) {
            return false;
        } else {
            return true;
        }
    }

    public boolean ApplyXOR()
    {
        int originalcode = 0;
        int xorcode = 0;
        int tmpcode = mSerialCode[0];

        // Each nibble is XORed with the original, not the rewritten, value of its left neighbour.
        // Example: originals [0]=1, [1]=2, [2]=3 become [1]=3 and [2]=3^2=1; without tmpcode, [2]
        // would use the new 3 and become 0.
        for (int i = 1; i < 9; i++) {
            originalcode = mSerialCode[i];

            /* a. Save original byte code */
            xorcode = tmpcode;

            /* b. Apply XOR and save changed XOR code. */
            mSerialCode[i] = originalcode ^ xorcode;

            /* c. Save original byte code. */
            tmpcode = originalcode;
        }
        return true;
    }

    public boolean CheckCode()
    {
        /** Calculate 6 nibble check code. */
        /* ( from the product name checksum and [0] ... [8] ) */
        CodeConverter alnumConv = new CodeConverter();

        int checksum = alnumConv.ConvertNumber(mProductName[0], 36);
        for (int i = 1; i < 4; i++) {
            int codeXor = alnumConv.ConvertNumber(mProductName[i], 36);
            checksum ^= codeXor;
        }
        // checksumHigh adds the low nibble to the quotient, so it can exceed 15 and is only
        // reduced by the final % 16.
        int checksumLow = checksum % 16;
        int checksumHigh = (checksum / 16) + checksumLow;

        int chkNibble = ((((checksumLow ^ mSerialCode[0] ^ mSerialCode[1] ^ mSerialCode[2])
                            + mSerialCode[3] - mSerialCode[4]) ^ mSerialCode[5])
                            + mSerialCode[6] - mSerialCode[7]) ^ mSerialCode[8];

        // The alternating XOR, add and subtract can leave the range 0 to 15 or go negative;
        // masking keeps the low four bits, so the value is a valid arrTable index and comparable
        // with nibble [9].
        chkNibble = chkNibble & 0xF;

        int checkCode = chkNibble ^ checksumHigh;
        /** Calculate 9 nibble code.*/
        /* ( checkCode ^ [1] ^ [2] ^ ... ^ [8] ) */
        for (int i = 1; i < 9; i++) {
            int codeXor = mSerialCode[i];
            checkCode ^= codeXor;
        }

        /** Change code through conversion table. */
        final int arrTable[] = { 7, 3, 13, 15, 4, 0, 10, 5, 8, 11, 1, 14, 6, 9, 2, 12 };

        // Example: checkCode 20 and chkNibble 2 give (20 + 13) % 16 = 1.
        checkCode = (checkCode + arrTable[chkNibble]) % 16;

        /** Compare check code. */
        if ((chkNibble != mSerialCode[9]) || (checkCode != mSerialCode[10])) {
            return false;
        } else {
            return true;
        }
    }

    public int ConvertUint()
    {
        // Nibble [1] ends in the top four bits and [8] in the lowest; [1..8] = 1..8 yields
        // 0x12345678, and a leading nibble of 8 or more makes the int negative.
        int tmp =mSerialCode[1];

        /* Pack nibbles [1] ... [8] into an int. */
        for (int i = 2; i <9; i++) {

            if(i==2)
            {
                tmp =(tmp<<4);
                tmp = tmp+mSerialCode[i];
            }
            else
            {
                tmp =(tmp<<4)+mSerialCode[i];
            }
        }

        return tmp;
    }

    public int GetSDesDecrySerialCode(int uintCode)
    {
        byte bytes[] = new byte[4];
        for ( int i=0; i<bytes.length; ++i ) {
            bytes[i] = 0;
        }

        // stCodeSplit splits the int little-endian, so 0x12345678 gives bytes[0]=0x78 through
        // bytes[3]=0x12, and the decrypted bytes are reassembled in the same order.
        stCodeSplit converStr = new stCodeSplit();
        converStr.setInt(uintCode);
        bytes[0] = converStr.getByte(0);
        bytes[1] = converStr.getByte(1);
        bytes[2] = converStr.getByte(2);
        bytes[3] = converStr.getByte(3);

        byte out[] = new byte[4];
        for ( int i=0; i<bytes.length; ++i ) {
            out[i] = 0;
        }

        /* Initialize decrypt class.*/
        CommonSDes sdesCipher = new CommonSDes();

        sdesCipher.InitAndSetKey(NSM_DEFAULT_KEY);

        /* Decrypt serial code*/
        sdesCipher.Decryption(bytes, out);
        stCodeSplit outStr = new stCodeSplit();
        outStr.setBytes(out);

        return outStr.getInt();
    }

    public int SplitData(int serialCode)
    {
        //check parity bit.
        //check A parity bit
        int A = 0;
        // A counts set bits at odd positions 31 down to 3; after the branch, A is 1 exactly when
        // those bits together with bit 1 hold an even number of ones.
        for (int i = 30; i >= 2; i -= 2) {
            int bit = (serialCode >> (i + 1)) & 0x01;

            if (bit > 0)
                A++;
        }

        if (A % 2 == 1){
            A = ((serialCode & 0x02) == 0)?0:1;
        } else {
            A = ((serialCode & 0x02) == 0)?1:0;
        }

        //check B parity bit
        int B = 0;
        // B counts set bits at even positions 30 down to 2; after the branch, B is 1 exactly when
        // those bits together with bit 0 hold an odd number of ones.
        for (int i = 30; i >= 2; i -= 2) {
            int bit = (serialCode >> i) & 0x01;

            if (bit > 0)
                B++;
        }

        if (B % 2 == 0){
            B = ((serialCode & 0x01) == 0)?0:1;
        } else {
            B = ((serialCode & 0x01) == 0)?1:0;
        }

        //check AB
        if ((A & B) == 0){
            return -24;
        }

        //check Year range
        mMakeYear = ((serialCode >> 22) & 0x3f) + 2010;
        if (mMakeYear < 2010 || mMakeYear > 2073){
            return -21;
        }

        // Bits 18 to 21 hold the month, so 0 and 13 to 15 are rejected.
        mMakeMonth = ((serialCode >> 18) & 0xf);
        if (mMakeMonth < 1 || mMakeMonth > 12){
            return -22;
        }

        // Bits 2 to 17 hold the serial number; each field is stored before its range check.
        mSerialNumber = ((serialCode >> 2) & 0xffff);
        if (mSerialNumber <= 0 || mSerialNumber > 65535) {
            return -23;
        }

        return 0;
    }

    /**
     * While mReady is false the getters return sentinels: null for the name, 0 for year and month,
     * -1 for the serial number.
     */
    public byte[] GetProductName()
    {
        if (!mReady)
            return null;

        return mProductName;
    }

    public int GetMakeYear()
    {
        if (!mReady)
            return 0;

        return mMakeYear;
    }

    public int GetMakeMonth()
    {
        if (!mReady)
            return 0;

        return mMakeMonth;
    }

    public int GetSerialNumber()
    {
        if (!mReady)
            return -1;

        return mSerialNumber;
    }

    /**
     * Only digits and uppercase A to F are recognised; lowercase letters and any other byte yield
     * 0.
     */
    public int ConvertHex2int(byte cConst) {

        if (cConst >= '0' && cConst <= '9') {
            return cConst - '0';
        }
        if (cConst >= 'A' && cConst <= 'F') {
            return cConst - 'A' + 10;
        }
        return 0;
    }

}
