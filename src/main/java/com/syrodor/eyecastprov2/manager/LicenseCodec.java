/*
 * Converts license strings to and from an internal array of base-36 codes, one code per character
 * from the alphabet 0-9 then A-Z. Encode builds a 110-character plain layout of random filler,
 * product, serial, ad id, ID and a GMT timestamp from the public fields. It then converts that
 * layout to codes, scrambles and seals it with Encryption, and turns it back into text. Decode
 * runs the reverse: text to codes, Decryption with its checks, then fixed-position extraction into
 * the public fields. Both directions work in place on the shared mLicenseCode buffer and branch on
 * CertManager's mIntLicLength, so that value must match the string length being processed.
 */
package com.syrodor.eyecastprov2.manager;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Used as a lazily created singleton; all state lives in instance fields, so every caller of
 * getInstance shares the same buffer and decoded fields.
 */
public class LicenseCodec {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile LicenseCodec gLicenseCodec = null;

    private final boolean DEBUG_LOG = false;
    private final String TAG = LicenseCodec.class.getSimpleName();

    // Key table of LICENSE_LENGTH entries; set to the real key values
    private final int[] LICENSE_KEY = new int[LICENSE_LENGTH];

    /**
     * Substitution table used only by MakeC2 and CheckC2; it has NUMBER_DEV entries, so any code
     * reduced modulo NUMBER_DEV indexes it within bounds.
     */
    private final int[] CHANGE_CODE = {
            29,  12,  33,  13,  24,   1,  27,   2,  14,   3,  22,   5,  23,   7, 35,   8, 30, 11,  15,   9,
            17,  20,  26,  21,  34,  18,  28,  19,  25,   0,  31,  10,   6,  32,  16,   4
    };

    /**
     * Working buffer of codes in 0..35. ConvertString2Code fills it, Encryption or Decryption
     * transform it in place, and Decode or ConvertCode2String read it back out.
     */
    public int mLicenseCode[] = new int[LICENSE_LENGTH];

    /**
     * Current layout; LICENSE_LENGTH_PREV is the shorter layout that carries a MAC address instead
     * of an ad id.
     */
    public static final int LICENSE_LENGTH = 110;
    public static final int LICENSE_LENGTH_PREV = 95;
    /**
     * Size of the code alphabet: 10 digits plus 26 letters, the modulus of all rotate arithmetic.
     */
    public static final int NUMBER_DEV = 36;

    /**
     * Fields below are written by Decode and read by Encode, so one instance carries a license's
     * contents in both directions.
     */
    public String mStrProduct = "";
    public String mStrSerialNumber = "";
    public String mStrID = "";
    public String mStrAdId = "";
    public String mStrMacAddress = "";

    public int mIntYear = 0;
    public int mIntMonth = 0;
    public int mIntDays = 0;
    public int mIntHour = 0;
    public int mIntMinute = 0;
    public int mIntSecond = 0;

    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads from both creating one.
     */
    public static LicenseCodec getInstance(){
        if( gLicenseCodec == null )
        {
            synchronized( LicenseCodec.class )
            {
                if( gLicenseCodec == null )
                {
                    gLicenseCodec = new LicenseCodec();
                }
            }
        }
        return gLicenseCodec;
    }

    /**
     * Drops the shared instance; the next getInstance builds a fresh one with empty fields and a
     * zeroed buffer.
     */
    public static void releaseInstance()
    {
        if( gLicenseCodec != null )
        {
            synchronized( LicenseCodec.class )
            {
                if( gLicenseCodec != null )
                {
                    gLicenseCodec = null;
                }
            }
        }
    }

    /**
     * Returns 0 on success, -1 for a length other than 110 or 95, -2 for characters outside 0-9,
     * A-Z, '-' and '_', and -3 when Decryption fails any check. Decryption branches on
     * CertManager's mIntLicLength rather than on nLength, so that field must already hold this
     * string's length.
     */
    public int Decode(String[] strCertCode)
    {
        int nRetVal = 0;
        int nLength = strCertCode[0].length();

        if(nLength != LICENSE_LENGTH && nLength != LICENSE_LENGTH_PREV)
            return -1;

        // Uppercasing writes back into the caller's array, and it lets lowercase input pass
        // ConvertString2Code, which accepts only uppercase letters.
        strCertCode[0] = strCertCode[0].toUpperCase();

        if(!ConvertString2Code(strCertCode))
        {
            return -2;
        }
        nRetVal = Decryption();
        if(nRetVal != 0)
            return -3;

        mStrProduct = "";
        // Positions 5..9 hold the five-character product, as Encode places it right after the 2
        // key characters and 3 random fillers.
        for(int i = 5 ; i < 10 ; i++)
        {
            mStrProduct += String.format("%c", ConvertChar(mLicenseCode[i]));
        }
        // The 16 serial characters at 10..25 are regrouped as four blocks of four joined by '-',
        // giving the 19-character form that Encode requires.
        mStrSerialNumber = "";
        for(int i = 10 ; i < 14 ; i++)
        {
            mStrSerialNumber += String.format("%c", ConvertChar(mLicenseCode[i]));
        }
        mStrSerialNumber += "-";
        for(int i = 14 ; i < 18 ; i++)
        {
            mStrSerialNumber += String.format("%c", ConvertChar(mLicenseCode[i]));
        }
        mStrSerialNumber += "-";
        for(int i = 18 ; i < 22 ; i++)
        {
            mStrSerialNumber += String.format("%c", ConvertChar(mLicenseCode[i]));
        }
        mStrSerialNumber += "-";
        for(int i = 22 ; i < 26 ; i++)
        {
            mStrSerialNumber += String.format("%c", ConvertChar(mLicenseCode[i]));
        }

        if (nLength == LICENSE_LENGTH) {
            mStrAdId = "";
            // Positions 30..61 hold the 32-character ad id.
            for(int i = 30 ; i < 62 ; i++)
            {
                mStrAdId += String.format("%c", ConvertChar(mLicenseCode[i]));
            }

            String strIdLength = "";
            for(int i = 65 ; i < 67 ; i++)
            {
                strIdLength += String.format("%c", ConvertChar(mLicenseCode[i]));
            }
            // Two decimal digits written by Encode with %02d; for example, an 8-character ID is
            // stored as "08" and selects positions 70..77.
            int nIdLength = Integer.valueOf(strIdLength);

            mStrID = "";
            // Characters past the ID length up to position 91 are random padding and are ignored.
            for(int i = 70 ; i < 70 + nIdLength ; i++)
            {
                mStrID += String.format("%c", ConvertChar(mLicenseCode[i]));
            }
        } else if (nLength == LICENSE_LENGTH_PREV) {
            mStrMacAddress = "";
            // The shorter layout keeps a 12-character MAC address at 30..41, and its length and ID
            // fields sit 20 positions earlier than in the current layout.
            for(int i = 30 ; i < 42 ; i++)
            {
                mStrMacAddress += String.format("%c", ConvertChar(mLicenseCode[i]));
            }

            String strIdLength = "";
            for(int i = 45 ; i < 47 ; i++)
            {
                strIdLength += String.format("%c", ConvertChar(mLicenseCode[i]));
            }
            int nIdLength = Integer.valueOf(strIdLength);

            mStrID = "";
            for(int i = 50 ; i < 50 + nIdLength ; i++)
            {
                mStrID += String.format("%c", ConvertChar(mLicenseCode[i]));
            }
        }

        // ConvertString2Code maps '_' and '-' to code 0, which comes back as the digit '0'. This
        // turns every '0' in the ID into '_'; for example, an ID "AB_C" returns as "AB0C" and then
        // "AB_C" again.
        mStrID = mStrID.replace('0', '_');

        // Issue date and time (GMT) as written by Encode
        String strYear = "";
        // Encode writes the timestamp as %04d%02d%02d%02d%02d%02d starting at position 95, so
        // year, month, day, hour, minute and second occupy 95-98, 99-100, 101-102, 103-104,
        // 105-106 and 107-108.
        for(int i = 95 ; i < 99 ; i++)
        {
            strYear += String.format("%c", ConvertChar(mLicenseCode[i]));
        }
        mIntYear = Integer.valueOf(strYear);

        String strMonth = "";
        for(int i = 99 ; i < 101 ; i++)
        {
            strMonth += String.format("%c", ConvertChar(mLicenseCode[i]));
        }
        mIntMonth = Integer.valueOf(strMonth);

        String strDays = "";
        for(int i = 101 ; i < 103 ; i++)
        {
            strDays += String.format("%c", ConvertChar(mLicenseCode[i]));
        }
        mIntDays = Integer.valueOf(strDays);

        String strHour = "";
        for(int i = 103 ; i < 105 ; i++)
        {
            strHour += String.format("%c", ConvertChar(mLicenseCode[i]));
        }
        mIntHour = Integer.valueOf(strHour);

        String strMinute = "";
        for(int i = 105 ; i < 107 ; i++)
        {
            strMinute += String.format("%c", ConvertChar(mLicenseCode[i]));
        }
        // Positions 105..108 are also where MakeC1 and MakeC2 store their check codes, so these
        // characters can be letters. A failed parse then leaves the field at 0 instead of aborting
        // the decode.
        try {
            mIntMinute = Integer.valueOf(strMinute);
        }catch (Exception e)
        {
            mIntMinute = 0;
        }

        String strSecond = "";
        for(int i = 107 ; i < 109 ; i++)
        {
            strSecond += String.format("%c", ConvertChar(mLicenseCode[i]));
        }
        try {
            mIntSecond = Integer.valueOf(strSecond);
        }catch(Exception e)
        {
            mIntSecond = 0;
        }

        return 0;
    }

    /**
     * Returns 0 with the encrypted text appended to strCertCode[0]. Returns -1 to -4 when the
     * product is not 5 characters, the serial not 19, the ad id not 32, or the ID not 4..22
     * characters. Returns -5 on characters ConvertString2Code rejects (lowercase included, since
     * only the ID is uppercased), -6 on an Encryption failure, and -7 on a code conversion
     * failure.
     */
    public int Encode(String[] strCertCode)
    {
        String LicenseCode[] = {""};
        int nRetVal = 0;

        // Positions 0 and 1 get n and 35-n, so their codes always sum to 35, the first thing
        // Encryption and Decryption check; for example, n = 12 gives 'C' and 'N' (12 + 23 = 35).
        int nTemp1 = getMathRandom(NUMBER_DEV, 0);
        LicenseCode[0] +=  String.format("%c", ConvertChar(nTemp1));
        LicenseCode[0] +=  String.format("%c", ConvertChar(NUMBER_DEV - nTemp1 - 1));

        for (int i = 0; i < 3; i++) {
            LicenseCode[0] +=  String.format("%c", ConvertChar(getMathRandom(NUMBER_DEV, 0)));
        }
        if(mStrProduct.length() == 5)
        {
            LicenseCode[0] += mStrProduct;
        }
        else
        {
            return -1;
        }
        if(mStrSerialNumber.length() == 19)
        {
            int j = 0;
            // Takes the four 4-character blocks at offsets 0, 5, 10 and 15, skipping the
            // separators at 4, 9 and 14 whatever characters they hold.
            for(int i = 0 ; i < 4 ; i ++)
            {
                LicenseCode[0] += mStrSerialNumber.substring(j, j + 4);
                j += 5;
            }
        }
        else
        {
            return -2;
        }
        for (int i = 0; i < 4; i++) {
            LicenseCode[0] +=  String.format("%c", ConvertChar(getMathRandom(NUMBER_DEV, 0)));
        }

        if (mStrAdId.length() == 32) {
            LicenseCode[0] += mStrAdId;
        } else {
            return -3;
        }

        for (int i = 0; i < 3; i++) {
            LicenseCode[0] +=  String.format("%c", ConvertChar(getMathRandom(NUMBER_DEV, 0)));
        }

        {
            int nTemp = mStrID.length();
            if(nTemp < 4 || nTemp > 22)
            {
                return -4;
            }
            // The length goes in as two digits at positions 65-66, followed by three fillers, so
            // the ID always starts at position 70.
            LicenseCode[0] += String.format("%02d", nTemp);
            for(int i = 0 ; i < 3 ; i++)
            {
                LicenseCode[0] +=  String.format("%c", ConvertChar(getMathRandom(NUMBER_DEV, 0)));
            }
            mStrID = mStrID.toUpperCase();
            LicenseCode[0] += mStrID;
            // Pads the ID field to a fixed 22 positions (70..91); for example, a 10-character ID
            // gets 12 random characters.
            for(int i = 70 + nTemp ; i < 70 + 22; i++)
            {
                LicenseCode[0] +=  String.format("%c", ConvertChar(getMathRandom(NUMBER_DEV, 0)));
            }
        }

        for(int i = 0 ; i < 3 ; i++)
        {
            LicenseCode[0] +=  String.format("%c", ConvertChar(getMathRandom(NUMBER_DEV, 0)));
        }

        // The timestamp is taken in GMT, and the month gets +1 because Calendar.MONTH counts from
        // 0.
        GregorianCalendar c = (GregorianCalendar)Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int nYear = c.get(Calendar.YEAR);
        int nMonth = c.get(Calendar.MONTH) + 1;
        int nDay = c.get(Calendar.DAY_OF_MONTH);
        int nHour = c.get(Calendar.HOUR_OF_DAY);
        int nMinute = c.get(Calendar.MINUTE);
        int nSecond = c.get(Calendar.SECOND);

        LicenseCode[0] +=  String.format("%04d%02d%02d%02d%02d%02d", nYear, nMonth, nDay, nHour, nMinute, nSecond);
        // One last filler makes the plain text exactly 110 characters: 5 + 5 + 16 + 4 + 32 + 3 + 2
        // + 3 + 22 + 3 + 14 + 1.
        LicenseCode[0] +=  String.format("%c", ConvertChar(getMathRandom(NUMBER_DEV, 0)));

        CertManager cert = CertManager.getInstance();
        // Encryption and its helpers choose the layout from this value, so it must be set before
        // Encryption is called.
        cert.mIntLicLength = LicenseCode[0].length();
        if(!ConvertString2Code(LicenseCode))
        {
            return -5;
        }

        // 암호화
        nRetVal = Encryption();
        if(nRetVal != 0)
            return -6;

        if(!ConvertCode2String(strCertCode))
            return -7;

        return 0;
    }


    /**
     * Maps each character to a code: '0'-'9' to 0..9, 'A'-'Z' to 10..35, and '-' or '_' to 0. Any
     * other character is stored as 0 and makes the result false, but the scan still finishes.
     * Bytes are indexed by character position, so the mapping lines up only for single-byte
     * characters, and buffer positions beyond the string's length keep their previous codes.
     */
    public boolean ConvertString2Code( String[] str)
    {
        boolean bResult = true;
        byte[] bTmp = null;

        try
        {
            bTmp = str[0].getBytes("utf8");

            for(int i = 0 ; i < str[0].length() ; i++)
            {
                if((int)bTmp[i] >= 48 && (int)bTmp[i] <= 57)
                {
                    mLicenseCode[i] = bTmp[i] - 48;
                }
                else if((int)bTmp[i] >= 65 && (int)bTmp[i] <= 90)
                {
                    mLicenseCode[i] = bTmp[i] - 65 + 10;
                }
                else if((int)bTmp[i] == 45 || (int)bTmp[i] == 95) // "-, _"
                {
                    mLicenseCode[i] = 0;
                }
                else
                {
                    mLicenseCode[i] = 0;
                    bResult = false;
                }
            }
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return false;
        }
        return bResult;
    }

    /**
     * Appends exactly 110 characters to whatever str[0] already holds; a code outside 0..35 is
     * written as '0' and makes the result false.
     */
    public boolean ConvertCode2String(String[] str)
    {
        boolean bResult = true;
        byte bTmp = 0;

        for(int i = 0 ; i < 110 ; i++)
        {
            if(mLicenseCode[i] >= 0 && mLicenseCode[i] <= 9)
            {
                bTmp = (byte)(mLicenseCode[i] + 48);
            }
            else if(mLicenseCode[i] >= 10 && mLicenseCode[i] < 36)
            {
                bTmp = (byte)(mLicenseCode[i] - 10 + 65);
            }
            else
            {
                bResult = false;
                bTmp = 48;
            }
            str[0] += String.format("%c", bTmp);
        }

        return bResult;
    }


    /**
     * Runs three steps in a fixed order. First it chains each code onto the one before it, then
     * stores the C1 check codes, then rotates positions by key entries and stores the C2 codes.
     * Decryption undoes these in reverse, so the order matters. Returns -1 if the first two codes
     * do not sum to 35 or the length is unknown.
     */
    public int Encryption() {
        int nGap = 0;
        CertManager cert = CertManager.getInstance();

        if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH_PREV) {
            if ((mLicenseCode[0] + mLicenseCode[1]) != 35)
                return -1;

            for (int i = 3; i < 90; i++) {
                mLicenseCode[i] = CodeUpRotate(mLicenseCode[i], mLicenseCode[i - 1]);
            }

            nGap = mLicenseCode[1] + mLicenseCode[2];

            MakeC1();

            for (int i = 3; i < 92; i++) {
                int nKternal = LICENSE_KEY[(nGap++) % cert.mIntLicLength];
                mLicenseCode[i] = CodeUpRotate(mLicenseCode[i], nKternal);
            }

            MakeC2();
        } else if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH){
            if ((mLicenseCode[0] + mLicenseCode[1]) != 35)
                return -1;

            // Running chain: each code adds the already updated previous one. For example, codes
            // 5, 7, 1 at positions 2..4 become 5, 12, 13, and Decryption recovers 13-12 = 1 and
            // 12-5 = 7.
            for (int i = 3; i < 105; i++) {
                mLicenseCode[i] = CodeUpRotate(mLicenseCode[i], mLicenseCode[i - 1]);
            }

            // Positions 1 and 2 are outside the chained range, so Decryption can rebuild the same
            // starting key offset from the stored text.
            nGap = mLicenseCode[1] + mLicenseCode[2];

            MakeC1();

            // Covers 3..106 so the C1 codes at 105 and 106 are rotated too; key indexes wrap
            // modulo the license length.
            for (int i = 3; i < 107; i++) {
                int nKternal = LICENSE_KEY[(nGap++) % cert.mIntLicLength];
                mLicenseCode[i] = CodeUpRotate(mLicenseCode[i], nKternal);
            }

            // C2 is computed over the rotated codes, which lets Decryption verify it before
            // undoing anything.
            MakeC2();
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * Reverses Encryption in the opposite order: C2 check, key rotation undo, C1 check, then
     * unchaining. Returns 0, or -1 for a bad length or a position 0/1 sum other than 35, -2 for a
     * C2 mismatch, and -3 for a C1 mismatch.
     */
    public int Decryption()
    {
        int nGap = 0, i = 0;
        CertManager cert = CertManager.getInstance();

        if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH_PREV) {
            if ((mLicenseCode[0] + mLicenseCode[1]) != 35)
                return -1;

            if(!CheckC2())
                return -2;

            nGap = mLicenseCode[1] + mLicenseCode[2];
            for (int j = 3; j < 92; j++) {
                int nKternal = LICENSE_KEY[(nGap++) % cert.mIntLicLength];
                mLicenseCode[j] = CodeDownRotate(mLicenseCode[j], nKternal);
            }

            if(!CheckC1())
                return -3;

            for (i = 89; i >= 3; i--) {
                mLicenseCode[i] = CodeDownRotate(mLicenseCode[i], mLicenseCode[i - 1]);
            }
        } else if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH){
            if ((mLicenseCode[0] + mLicenseCode[1]) != 35)
                return -1;

            if(!CheckC2())
                return -2;

            nGap = mLicenseCode[1] + mLicenseCode[2];
            for (int j = 3; j < 107; j++) {
                int nKternal = LICENSE_KEY[(nGap++) % cert.mIntLicLength];
                mLicenseCode[j] = CodeDownRotate(mLicenseCode[j], nKternal);
            }

            if(!CheckC1())
                return -3;

            // Runs from high to low so that code[i-1] is still the chained value when subtracted;
            // a forward loop would subtract codes that had already been restored.
            for (i = 104; i >= 3; i--) {
                mLicenseCode[i] = CodeDownRotate(mLicenseCode[i], mLicenseCode[i - 1]);
            }
        } else {
            return -1;
        }
        return 0;
    }


    /**
     * C1 stores two check codes after the chained data. The first is the sum of codes 1..104
     * modulo 36; the second continues from that sum, adding odd positions and subtracting even
     * ones.
     */
    public void MakeC1() {
        int nTmp = 0;
        CertManager cert = CertManager.getInstance();
        if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH_PREV) {
            for (int i = 1; i < 90; i++) {
                nTmp = CodeUpRotate(nTmp, mLicenseCode[i]);
            }
            mLicenseCode[90] = nTmp;
            for (int i = 1; i < 90; i++) {
                if ((i % 2) == 1)
                    nTmp = CodeUpRotate(nTmp, mLicenseCode[i]);
                else
                    nTmp = CodeDownRotate(nTmp, mLicenseCode[i]);
            }
            mLicenseCode[91] = nTmp;
        } else if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH){
            for (int i = 1; i < 105; i++) {
                nTmp = CodeUpRotate(nTmp, mLicenseCode[i]);
            }
            mLicenseCode[105] = nTmp;
            for (int i = 1; i < 105; i++) {
                if ((i % 2) == 1)
                    nTmp = CodeUpRotate(nTmp, mLicenseCode[i]);
                else
                    nTmp = CodeDownRotate(nTmp, mLicenseCode[i]);
            }
            mLicenseCode[106] = nTmp;
        }
    }

    /**
     * Recomputes both C1 codes in the reverse order MakeC1 wrote them, starting the alternating
     * pass from the stored first code. A length matching neither layout returns true.
     */
    public boolean CheckC1()
    {
        int nTmp = 0;

        CertManager cert = CertManager.getInstance();
        if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH_PREV) {
            nTmp = mLicenseCode[90];
            for (int i = 1; i < 90; i++) {
                if ((i % 2) == 1)
                    nTmp = CodeUpRotate(nTmp, mLicenseCode[i]);
                else
                    nTmp = CodeDownRotate(nTmp, mLicenseCode[i]);
            }
            if (mLicenseCode[91] != nTmp)
                return false;

            nTmp = 0;

            for (int i = 1; i < 90; i++) {
                nTmp = CodeUpRotate(nTmp, mLicenseCode[i]);
            }

            if (mLicenseCode[90] != nTmp)
                return false;

            return true;
        } else if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH){
            nTmp = mLicenseCode[105];
            for (int i = 1; i < 105; i++) {
                if ((i % 2) == 1)
                    nTmp = CodeUpRotate(nTmp, mLicenseCode[i]);
                else
                    nTmp = CodeDownRotate(nTmp, mLicenseCode[i]);
            }
            if (mLicenseCode[106] != nTmp)
                return false;

            nTmp = 0;

            for (int i = 1; i < 105; i++) {
                nTmp = CodeUpRotate(nTmp, mLicenseCode[i]);
            }

            if (mLicenseCode[105] != nTmp)
                return false;

            return true;
        }
        return true;
    }


    /**
     * Writes three check codes. The first sums the substituted codes of 1..106; the second
     * continues from it, subtracting odd and adding even positions. The third is 0 minus every
     * code in 1..108, so it also covers the first two.
     */
    public void MakeC2() {
        int nTmp = 0;

        CertManager cert = CertManager.getInstance();
        if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH_PREV) {
            for (int i = 1; i < 92; i++) {
                nTmp = CodeUpRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
            }
            mLicenseCode[92] = nTmp;
            for (int i = 1; i < 92; i++) {
                if ((i % 2) == 1)
                    nTmp = CodeDownRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
                else
                    nTmp = CodeUpRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
            }
            mLicenseCode[93] = nTmp;
            nTmp = 0;
            for (int i = 1; i < 94; i++) {
                nTmp = CodeDownRotate(nTmp, mLicenseCode[i]);
            }
            mLicenseCode[94] = nTmp;
        } else if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH){
            for (int i = 1; i < 107; i++) {
                nTmp = CodeUpRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
            }
            mLicenseCode[107] = nTmp;
            for (int i = 1; i < 107; i++) {
                if ((i % 2) == 1)
                    nTmp = CodeDownRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
                else
                    nTmp = CodeUpRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
            }
            mLicenseCode[108] = nTmp;
            nTmp = 0;
            for (int i = 1; i < 109; i++) {
                nTmp = CodeDownRotate(nTmp, mLicenseCode[i]);
            }
            mLicenseCode[109] = nTmp;
        }
    }

    /**
     * Verifies the three C2 codes from last to first against the same formulas MakeC2 uses. A
     * length matching neither layout returns true.
     */
    public boolean CheckC2() {
        int nTmp = 0;

        CertManager cert = CertManager.getInstance();
        if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH_PREV) {
            for (int i = 1; i < 94; i++) {
                nTmp = CodeDownRotate(nTmp, mLicenseCode[i]);
            }
            if (mLicenseCode[94] != nTmp)
                return false;

            nTmp = mLicenseCode[92];
            for (int i = 1; i < 92; i++) {
                if ((i % 2) == 1)
                    nTmp = CodeDownRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
                else
                    nTmp = CodeUpRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
            }
            if (mLicenseCode[93] != nTmp)
                return false;

            nTmp = 0;

            for (int i = 1; i < 92; i++) {
                nTmp = CodeUpRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
            }

            if (mLicenseCode[92] != nTmp)
                return false;

            return true;
        } else if (cert.mIntLicLength == LicenseCodec.LICENSE_LENGTH){
            for (int i = 1; i < 109; i++) {
                nTmp = CodeDownRotate(nTmp, mLicenseCode[i]);
            }
            if (mLicenseCode[109] != nTmp)
                return false;

            nTmp = mLicenseCode[107];
            for (int i = 1; i < 107; i++) {
                if ((i % 2) == 1)
                    nTmp = CodeDownRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
                else
                    nTmp = CodeUpRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
            }
            if (mLicenseCode[108] != nTmp)
                return false;

            nTmp = 0;

            for (int i = 1; i < 107; i++) {
                nTmp = CodeUpRotate(nTmp, CHANGE_CODE[mLicenseCode[i] % NUMBER_DEV]);
            }

            if (mLicenseCode[107] != nTmp)
                return false;

            return true;
        }
        return true;
    }



    /**
     * Adds modulo 36; for example, 30 and 10 give 4. The result is in 0..35 whenever both inputs
     * are non-negative.
     */
    public int CodeUpRotate(int nTarget, int nGap)
    {
        return ((nTarget%NUMBER_DEV + nGap%NUMBER_DEV)%NUMBER_DEV);
    }

    /**
     * Subtracts modulo 36; the +NUMBER_DEV keeps the difference non-negative, so 5 and 10 give 31.
     */
    public int CodeDownRotate(int nTarget, int nGap)
    {
        return ((nTarget%NUMBER_DEV - nGap%NUMBER_DEV+NUMBER_DEV)%NUMBER_DEV);
    }

    /**
     * Returns a value from min to min+max-1; with (36, 0) it yields any code 0..35.
     */
    public static int getMathRandom(int max, int min)
    {
        return (int)(Math.random() * (double)max) + min;
    }

    /**
     * Same range as getMathRandom using java.util.Random; nextInt throws IllegalArgumentException
     * when max is not positive.
     */
    public static int getRandom(int max, int min)
    {
        Random generator = new Random();
        return generator.nextInt(max) + min;
    }

    /**
     * Maps one character byte to its code, with anything that is not a digit or an uppercase
     * letter mapping to 0.
     */
    public int CovertCode(byte bTmp)
    {
        if((int)bTmp >= 48 && (int)bTmp <= 57)
        {
            return bTmp - 48;
        }
        else if((int)bTmp >= 65 && (int)bTmp <= 90)
        {
            return bTmp - 65 + 10;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Inverse of the character mapping: 0..9 become '0'-'9' and 10..35 become 'A'-'Z' (35 gives
     * 'Z'), while out-of-range codes fall back to '0'.
     */
    public byte ConvertChar(int nCode)
    {
        if(nCode >= 0 && nCode <= 9)
        {
            return (byte)(nCode + 48);
        }
        else if(nCode >= 10 && nCode < 36)
        {
            return (byte)(nCode - 10 + 65);
        }
        else
        {
            return (byte)(48);
        }
    }
}
