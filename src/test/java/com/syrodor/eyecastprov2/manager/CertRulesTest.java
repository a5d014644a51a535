/*
 * Tests CertManager's input rules and the licence helpers under Robolectric: sale ID and serial
 * checks, a LicenseCodec encode and decode round trip with rejection of altered input, the
 * saved-date move-back check, day-number date arithmetic, and a demo key used outside its window.
 * CertManager is a singleton taken from getInstance, so it is released after each test and the
 * next test starts from a fresh one.
 */
package com.syrodor.eyecastprov2.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void release() {
        CertManager.releaseInstance();
    }

    @Test
    public void saleIdTakesFourToTwentyTwoOfUpperCaseDigitsDashAndUnderscore() {
        CertManager certManager = CertManager.getInstance();

        // Length bounds: 3 characters fail, 4 pass, 22 pass and 23 fail; lower case and a space
        // fail at any length.
        assertFalse(certManager.CheckSaleID("AB1"));
        assertTrue(certManager.CheckSaleID("A-9_"));
        assertTrue(certManager.CheckSaleID("ABCDEFGHIJKLMNOPQRSTUV"));
        assertFalse(certManager.CheckSaleID("ABCDEFGHIJKLMNOPQRSTUVW"));
        assertFalse(certManager.CheckSaleID("test1"));
        assertFalse(certManager.CheckSaleID("TE ST"));
    }

    @Test
    public void serialNeedsFormPrefixAndDecoderChecksum() {
        CertManager certManager = CertManager.getInstance();

        // CheckSerialNumber answers 2 when it accepts a serial, and lower case is accepted. It
        // answers 0 for a short last group, a wrong first letter, a character that is not a letter
        // or digit, an underscore as separator, or a changed final character.
        assertEquals(2, certManager.CheckSerialNumber("VT01-55E9-F267-4576"));
        assertEquals(2, certManager.CheckSerialNumber("EN5A-4A99-C64C-5342"));
        assertEquals(2, certManager.CheckSerialNumber("vt01-82b0-a14a-b803"));
        assertEquals(0, certManager.CheckSerialNumber("VT01-55E9-F267-457"));
        assertEquals(0, certManager.CheckSerialNumber("XT01-55E9-F267-4576"));
        assertEquals(0, certManager.CheckSerialNumber("VT0!-55E9-F267-4576"));
        assertEquals(0, certManager.CheckSerialNumber("VT01-55E9_F267-4576"));
        assertEquals(0, certManager.CheckSerialNumber("VT01-55E9-F267-4577"));
    }

    @Test
    public void licenceDecodesToWhatWasEncodedAndRejectsAChangedCharacter() {
        LicenseCodec codec = LicenseCodec.getInstance();
        codec.mStrID = "TEST-1";
        codec.mStrSerialNumber = "VT01-55E9-F267-4576";
        codec.mStrAdId = new DeviceUuidFactory(context).getStringDeviceUuid();
        codec.mStrProduct = "VIEWI";
        // One-element array used as an out parameter: Encode writes the licence into licence[0].
        String[] licence = {""};

        // 0 means success, and for these inputs the licence is 110 characters long.
        assertEquals(0, codec.Encode(licence));
        assertEquals(110, licence[0].length());

        LicenseCodec decoded = new LicenseCodec();
        assertEquals(0, decoded.Decode(new String[] {licence[0]}));
        assertEquals("VIEWI", decoded.mStrProduct);
        assertEquals("VT01-55E9-F267-4576", decoded.mStrSerialNumber);
        assertEquals(codec.mStrAdId, decoded.mStrAdId);
        // The ID comes back as TEST_1: the dash does not survive the round trip.
        assertEquals("TEST_1", decoded.mStrID);
        // The licence carries the current GMT year and month. mIntMonth counts from 1, while
        // Calendar.MONTH counts from 0, hence the +1.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        assertEquals(today.get(Calendar.YEAR), decoded.mIntYear);
        assertEquals(today.get(Calendar.MONTH) + 1, decoded.mIntMonth);

        char[] changed = licence[0].toCharArray();
        // The swap always changes the character: an A becomes B and anything else becomes A.
        // Decode must then return something other than 0.
        changed[40] = changed[40] == 'A' ? 'B' : 'A';
        assertNotEquals(0, new LicenseCodec().Decode(new String[] {new String(changed)}));
        // A licence one character short is answered with -1.
        assertEquals(-1, new LicenseCodec().Decode(new String[] {licence[0].substring(1)}));

        // Encode answers an ad ID as short as this with -3.
        codec.mStrAdId = "SHORT";
        assertEquals(-3, codec.Encode(new String[] {""}));
    }

    @Test
    public void dateMoveBackCheckAnswersMissingChangedAndFutureDates() {
        CheckDateMoveBack check = new CheckDateMoveBack(context);
        // Nothing is saved under CurrentDate yet, so Check answers -3.
        assertEquals(-3, check.Check());

        check.SetCurrentDate();
        assertEquals(0, check.Check());

        String stored = context.getSharedPreferences(CertManager.PREFS_NAME, 0).getString("CurrentDate", "");
        char[] changed = stored.toCharArray();
        // Changing one character of the saved value makes Check treat it like a missing date, so
        // it answers -3.
        changed[10] = changed[10] == 'a' ? 'b' : 'a';
        context.getSharedPreferences(CertManager.PREFS_NAME, 0).edit()
                .putString("CurrentDate", new String(changed)).commit();
        assertEquals(-3, check.Check());

        // One instant reads 26 hours apart at GMT+14 and GMT-12. The date saved in the first zone
        // is therefore ahead of the date seen in the second, and Check reports it as the clock
        // moved back (-1). The finally block puts back the default zone so later tests do not
        // inherit it.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
            check.SetCurrentDate();
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
            assertEquals(-1, check.Check());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dateValueCountsDaysAcrossMonthsYearsAndLeapYears() {
        CertManager certManager = CertManager.getInstance();

        // GetDateValue_Year returns a day number, so consecutive dates must differ by 1 across
        // month and year ends. 2024 is a leap year, so Feb 28 to Mar 1 is 2 days. 2100 divides by
        // 100 but not by 400, so it is not a leap year and the same step is 1 day.
        assertEquals(1, certManager.GetDateValue_Year(2026, 2, 1) - certManager.GetDateValue_Year(2026, 1, 31));
        assertEquals(1, certManager.GetDateValue_Year(2026, 1, 1) - certManager.GetDateValue_Year(2025, 12, 31));
        assertEquals(1, certManager.GetDateValue_Year(2026, 9, 1) - certManager.GetDateValue_Year(2026, 8, 31));
        assertEquals(2, certManager.GetDateValue_Year(2024, 3, 1) - certManager.GetDateValue_Year(2024, 2, 28));
        assertEquals(1, certManager.GetDateValue_Year(2100, 3, 1) - certManager.GetDateValue_Year(2100, 2, 28));
        assertEquals(366, certManager.GetDateValue_Year(2025, 1, 1) - certManager.GetDateValue_Year(2024, 1, 1));
        assertEquals(365, certManager.GetDateValue_Year(2026, 1, 1) - certManager.GetDateValue_Year(2025, 1, 1));
    }

    @Test
    public void demoKeyIsRefusedOutsideItsWindow() {
        DemoMasterKey demoMasterKey = new DemoMasterKey(context);

        // Outside the demo window CheckDemoTime is false, and CheckDemoKey refuses this ID and
        // password pair.
        assertFalse(demoMasterKey.CheckDemoTime());
        assertFalse(demoMasterKey.CheckDemoKey("DEMO_ID_PLACEHOLDER", "DEMO_PW_PLACEHOLDER"));
    }
}
