/*
 * Checks, saves and re-checks the app's product license, and reports each result to either an
 * Android CertListener or a Unity object. A single shared instance holds the typed sale ID and
 * serial, a SharedPreferences file with the encoded license, its status and expiry date, and one
 * HTTP connection at a time. startAuthentication validates typed credentials locally (demo key, ID
 * characters, serial layout), then posts them to the license server on an AsyncTask. The JSON
 * reply is re-encoded through LicenseCodec and saved. checkAuthentication reads that saved license
 * on later launches and either trusts the stored expiry or asks the server again. Results reach
 * callers as CERT_ codes through sendEventByCheckCert; init must run before any method that uses
 * the prefs.
 */
package com.syrodor.eyecastprov2.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable state lives in the one instance held by gCertManager. The AsyncTask inner classes run
 * doInBackground on a worker thread and call back into this instance, so fields such as
 * mConnection, mStrID and the period values are read and written from both the caller's thread and
 * that worker thread.
 */
public class CertManager {
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	public final static boolean USED_CERT_VER2 = true;	/// 새로이 서버가 변경된 경우, 이 값을 true로 설정한다.
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	
	// Debug
    private static final boolean DEBUG_LOG = true;

    /// static members
	private static final String TAG = CertManager.class.getSimpleName();

    /// Key Info.
    public final static int ES_ERROR = 0;
    public final static int ES_DEMO_KEY = 1;
    public final static int ES_AUTH_KEY = 2;
    
     /// 정품인증, 데모키인증 상태값..!!!
    public final static int CERT_FAILED = 0;
    /**
     * Several of these values double as server status codes. Both receive handlers pass any status
     * other than 1 straight to sendEventByCheckCert, so a server status of 12 surfaces as
     * CERT_ALREADY_ID with its matching message from getStringErrorStatus.
     */
    public final static int CERT_WRONG_ID = 15;
    public final static int CERT_WRONG_PW = 14;
    public final static int CERT_WRONG_CFID = 10;
    public final static int CERT_SUCCESS = 5;
    public final static int CERT_USE_DEMO_KEY = 6;
    public final static int CERT_CLEAR = 7;
    public final static int CERT_DATEMOVEBACK = -100;
    public final static int CERT_TRIAL_EXPIRED = 899;
    public final static int CERT_NETWORK_ERROR = 987;
    public final static int CERT_ALREADY_ID = 12;
    public final static int CERT_INACTIVATE = -201;
    /**
     * Initial value of mIntEventType, kept until the first event is dispatched.
     */
    public final static int CERT_DEFAULT = -1;
    /**
     * Sent before any request is made, when neither mobile nor Wi-Fi is connected.
     * CERT_NETWORK_ERROR instead comes from a non-200 HTTP reply in receivedRequestError.
     */
    public final static int CERT_DEVICE_NETWORK_ERROR = 1001;
    
    /// Prefs key.
    public final static String PREFS_NAME = "UserCertInfoData";
    /**
     * Keys inside the UserCertInfoData prefs file. Date* holds the GMT date of the first run or
     * the last reset, and Period* holds the license expiry. AuthStatus is 1 after a
     * server-confirmed license, 0 after a reset, 3 after invalid typed input and -91 when the
     * saved license has an unknown length.
     */
    public final static String PREFS_KEY_DATE_MONTH = "DateMonth";
    public final static String PREFS_KEY_DATE_DAY = "DateDay";
    public final static String PREFS_KEY_DATE_YEAR = "DateYear";
    public final static String PREFS_KEY_DATE_HOUR = "DateHour";
    public final static String PREFS_KEY_DATE_MIN = "DateMin";
    public final static String PREFS_KEY_DATE_SEC = "DateSec";
    public final static String PREFS_KEY_PERIOD_MONTH = "PeriodMonth";
    public final static String PREFS_KEY_PERIOD_DAY = "PeriodDay";
    public final static String PREFS_KEY_PERIOD_YEAR = "PeriodYear";
    public final static String PREFS_KEY_CHECK_APP = "CheckApp";
    public final static String PREFS_KEY_AUTH_STATUS = "AuthStatus";
    public final static String PREFS_KEY_AUTH_MESSAGE = "AuthMessage";
    public final static String PREFS_KEY_LICENSE_INFORMATION = "LicenseInformation";
    public final static String PREFS_KEY_AUTH_ID = "AuthID";
    public final static String PREFS_KEY_AUTH_PW = "AuthPW";
    public final static String PREFS_KEY_AUTH_CFID = "AuthCFID";
    public final static String PREFS_KEY_AUTH_ADDRESS = "AuthAddress";
    public final static String PREFS_KEY_PRODUCT_CODE = "ProductCode";

    // Constant
    private final static int WARNING_EXPIRED_PERIOD_TERM = 30;

    /**
     * 1000 * 60 = 60000 ms, so both the connect timeout and the read timeout are one minute.
     */
    private final int HTTP_TIMEOUT_INTERVAL = 1000 * 60;
    
    /**
     * Written to the ProductCode pref before every request, and stored as the product field of
     * each encoded license.
     */
    private final String STR_PRODUCT_NAME = "VIEWI";
    
    /// 정품인증 정보 주소.. ver1
    private final String HTTP_CERT_ADDRESS = "http://license.example/anypad/adIdNumberRegist";
    /**
     * The system property cert.server, when set, replaces the default host. It is read once, when
     * the instance is built.
     */
    private final String HTTP_CERT_ADDRESS_CHANGE = System.getProperty("cert.server", "http://license.example") + "/anypad/adIdNumberRenew";
    private final String HTTP_PARAM_SALE_ID = "saleID";
    private final String HTTP_PARAM_SERIAL = "serial";
    private final String HTTP_PARAM_ADID = "adid";
    private final String HTTP_PARAM_ADID_1 = "adid1";
    private final String HTTP_PARAM_ADID_2 = "adid2";
    /**
     * The v1-style reply read by receivedRequestCert has the shape {"header":{"status":...,
     * "msg":...}}.
     */
    private final String JSON_TAG_HEADER = "header";
    private final String JSON_TAG_STATUS = "status";
    private final String JSON_TAG_MSG = "msg";

    // ver2
    private final String HTTP_CERT_VER2_ADDRESS = System.getProperty("cert.server", "http://203.0.113.15") + "/~user/auth";
    /**
     * Form fields for the v2 request body: sale ID, serial, device UUID and type=json.
     */
    private final String HTTP_PARAM_VER2_SALE_ID = "sale_id";
    private final String HTTP_PARAM_VER2_SERIAL = "serial_number";
    private final String HTTP_PARAM_VER2_UUID = "uuid";
    private final String HTTP_PARAM_VER2_TYPE = "type";
    private final String HTTP_PARAM_VALUE_JSON = "json";
    /**
     * The v2 reply read by receivedRequestCertVer2 has the shape
     * {"result":{"status":"1","period":"YYYY-MM-DD","msg":...}}.
     */
    private final String JSON_TAG_VER2_RESULT = "result";
    private final String JSON_TAG_VER2_STATUS = "status";
    private final String JSON_TAG_VER2_PERIOD = "period";
    private final String JSON_TAG_VER2_MSG = "msg";

    /**
     * CheckSerialNumber rejects any serial whose first two characters, after uppercasing, match
     * neither prefix.
     */
    private final String PRODUCT_SN_PREFIX0 = "VT";	/// 모델 시리얼번호 prefix 2가지.
    private final String PRODUCT_SN_PREFIX1 = "EN";	/// 모델 시리얼번호 prefix 2가지.

    /// class members
    private Activity mParentView = null;
    /**
     * Stays null when the instance comes from the no-arg constructor, until init is called.
     */
    private Context mContext = null;

    /**
     * When no listener is set, sendEventByCheckCert sends events to Unity instead.
     */
    private CertListener mCertListener = null;

    /// 사용자 계정정보
    private static String mStrCFID = "";
    /**
     * Both are created lazily by generatePrefs. The one editor is reused by every write in this
     * class, and each batch of puts ends in commit.
     */
    private SharedPreferences mPrefs = null;
    private SharedPreferences.Editor mEditor = null;

    /**
     * Only one connection is tracked. Each send method first closes the previous one through
     * finishConnection, and the task then assigns the new one on its worker thread.
     */
    private HttpURLConnection mConnection = null;
    private ProgressDialog mProgressDlg = null;

	/**
	 * Last code passed to sendEventByCheckCert; it is set before dispatch, so a callback can read
	 * it.
	 */
	public int mIntEventType = CERT_DEFAULT;
    private static volatile CertManager gCertManager;

    /**
     * Credentials used for the server request and, after a successful reply, encoded into the
     * saved license. The setters and startAuthentication store them in upper case.
     */
    private String mStrID = "", mStrPW = "";
    /**
     * Filled by getCurrentDate with the GMT date and time; the month runs 1 to 12.
     */
    public int mIntYear = 0, mIntMonth = 0, mIntDay = 0, mIntHour = 0, mIntMin = 0, mIntSec = 0; // 현재의 년,월,일 값
    /**
     * Expiry date used by isWarningExpired, getExpiredTerm and the expiry message. Reset paths set
     * it to today, and server replies set it from their period value.
     */
    private int mIntPeriodYear = 0, mIntPeriodMonth = 0, mIntPeriodDay = 0; // 만료기간 대입 년,월,일 값
    public boolean mIsCheckLicense = false; // 데모키로 인증되었는지에 대한 여부 값
    public boolean mIsServerConnect = false; // 로컬로 검증된 것인지 서버에서 검증된 것인지의 여부 값
    /**
     * Length of the saved license string. checkAuthentication treats 95 as the v1 format and 110
     * as the v2 format.
     */
    public int mIntLicLength = 0; // 라이센스 값의 Length

    /**
     * Target GameObject and method name for UnitySendMessage. They must be set before any event is
     * sent when no listener is registered.
     */
    private String mStrObjectName = "", mStrMethodName = "";

    /// If activated from Android native code
    public CertManager(Context context, Activity parentView) {
        // init opens the prefs and runs first-run setup, so an instance built this way is ready to
        // use.
        init(context, parentView);
    }

    /// If activated from Unity native code
    public CertManager() {
    }

    /// Support multi-thread environment.
    public static CertManager getInstance(Context context, Activity parentView) {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance, and the second check inside the lock stops two threads from both
        // creating one.
        if (gCertManager == null) {
            synchronized (CertManager.class) {
                if (gCertManager == null) {
                    // The arguments matter only on the very first call; later calls return the
                    // existing instance and ignore the context and activity passed.
                    gCertManager = new CertManager(context, parentView);
                }
            }
        }
        return gCertManager;
    }

    public static CertManager getInstance() {
        if (gCertManager == null) {
            synchronized (CertManager.class) {
                if (gCertManager == null) {
                    // An instance created here has no context, so the caller must call init before
                    // using methods that touch mPrefs or mEditor.
                    gCertManager = new CertManager();
                }
            }
        }
        return gCertManager;
    }

    /// Release method
    public static void releaseInstance() {
        if (gCertManager != null) {
            synchronized (CertManager.class) {
                if (gCertManager != null) {
                    // The instance is released before the field is cleared, so its open connection
                    // is closed and the LicenseCodec shared instance is released along with it.
                    gCertManager.release();
                    gCertManager = null;
                }
            }
        }
    }

    /// release instance.
    public void release() {

        finishConnection();

        LicenseCodec.releaseInstance();
    }

    /// init instance.
    public void init(Context context, Activity parentView) {

        // The context must be set before generatePrefs runs, because generatePrefs returns false
        // on a null context. getUserSettings then relies on the prefs it creates.
        mParentView = parentView;
        mContext = context;

        this.generatePrefs();
        this.getUserSettings();
    }

    public void setParentView(Activity parentView) {
        mParentView = parentView;
    }

    public void setListener(CertListener certListener) {
        mCertListener = certListener;
    }

    public void sendEventByCheckCert(final int type) {

    	// The code is recorded before dispatch, so mIntEventType already holds it when the
    	// listener or Unity handler runs.
    	mIntEventType = type;
    	
        if (mCertListener != null) {
            if (mParentView != null) {
                // Events often come from an AsyncTask's doInBackground, so they are posted to the
                // activity's UI thread before the listener sees them.
                mParentView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCertListener.onEventByCheckCert(type, getStringErrorStatus(type));
                    }
                });
            } else {
                // Without an activity, the listener runs on whatever thread called this method,
                // which can be the request's worker thread.
                mCertListener.onEventByCheckCert(type, getStringErrorStatus(type));
            }

        } else {
            if (DEBUG_LOG) Log.d(TAG, "UnitySendMessage() is call.");
            // Unity receives "code|message" as one string, for example "5|Certification success
            // with FORMAL LICENSE." for CERT_SUCCESS.
            UnityPlayer.UnitySendMessage(mStrObjectName, mStrMethodName, new StringBuilder().append(type).append("|").append(getStringErrorStatus(type)).toString());
        }

    }

    public void setUnitySendMessageObjectName(String name) {
        mStrObjectName = name;
    }

    public void setUnitySendMessageMethodName(String name) {
        mStrMethodName = name;
    }

    public void showIndicator(Context context) {
        // Any dialog already showing is dismissed first, so at most one progress dialog is tracked
        // at a time.
        this.hideIndicator();

        mProgressDlg = new ProgressDialog(context);

        mProgressDlg.setCancelable(false);
        mProgressDlg.show();
    }

    public void hideIndicator() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }

    /**
     * Disconnects and drops the shared connection; it does nothing if none is open. It is called
     * before each new request and after each reply.
     */
    private void finishConnection() {

        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }

    /**
     * Opens the prefs file once and keeps one editor. It returns false only when there is no
     * context; later calls reuse the existing objects.
     */
    private boolean generatePrefs() {
        if (mContext == null) {
            if (DEBUG_LOG) Log.d(TAG, "generatePrefs() : context is null");
            return false;
        }

        if (mPrefs == null) {
            if (DEBUG_LOG) Log.d(TAG, "generatePrefs() : prefs generate");
            // Mode 0 is Context.MODE_PRIVATE.
            mPrefs = mContext.getSharedPreferences(PREFS_NAME, 0);
            mEditor = mPrefs.edit();
        }

        if (DEBUG_LOG) Log.d(TAG, "generatePrefs() : prefs exsit");
        return mPrefs != null ? true : false;
    }

    /**
     * Returns false for a local failure. On the network paths it returns true as soon as a server
     * request has been started, and the final result then arrives through sendEventByCheckCert.
     * Some early false returns send no event at all, for example when AuthStatus is not 1.
     */
    public boolean checkAuthentication() {

        // Check license.
        if (!this.generatePrefs()) {
            if (DEBUG_LOG) Log.d(TAG, "checkAuthentication() : prefs generate failed");
            return false;
        }

        // AuthStatus becomes 1 only in the server-success branches of the two receive handlers, so
        // any other value means no confirmed license has been saved.
        int authStatus = mPrefs.getInt(PREFS_KEY_AUTH_STATUS, 0);
        if (DEBUG_LOG) Log.d(TAG, "check the License Status = " + authStatus);

        if (authStatus != 1) {
            if (DEBUG_LOG) Log.d(TAG, "## License : Can't read Auth. Status...");
            return false;
        }

        // 인증체크를 위해 DB에서 라이센스 정보를 가져옵니다.
       	String[] szLicenseInfomation = {mPrefs.getString(PREFS_KEY_LICENSE_INFORMATION, "")};
        mIntLicLength = szLicenseInfomation[0].length();
        if (DEBUG_LOG) Log.d(TAG, "check the saved License Info length = " + mIntLicLength);

        LicenseCodec license = LicenseCodec.getInstance();
        // Decode takes a one-element array holding the saved string; any result other than 0
        // counts as failure.
        int ret = license.Decode(szLicenseInfomation);
        if (ret != 0) {
            // license Decoding failed.
            // Delete license information.
            this.deleteLicInfo();
            return false;
        }

        // The saved ID and PW are refreshed from the decoded license, so getSavedID and getSavedPW
        // match it even if the prefs had drifted.
        mEditor.putString(PREFS_KEY_AUTH_ID, license.mStrID);
        mEditor.putString(PREFS_KEY_AUTH_PW, license.mStrSerialNumber);
    	mEditor.commit();
    	
        if (DEBUG_LOG) Log.d(TAG, "check the License Info's ID = " + license.mStrID);

        // If either typed credential is empty, both are replaced by the license values, so the ID
        // and serial sent to the server stay a matching pair.
        if (this.mStrID.equals("") || this.mStrPW.equals("")) {
            this.mStrID = license.mStrID;
            this.mStrPW = license.mStrSerialNumber;
        }

        // 라이센스 정보의 길이로 버전(v1, v2)을 구분한다.
        if (mIntLicLength == 95) {
        	/// v1
			if (getDeviceUUID(mContext).equals("")) {
				this.sendEventByCheckCert(CERT_WRONG_CFID);
				return false;
			}

			// A v1 license always goes back to the server here; only the v2 branch below can
			// succeed offline.
			if (isNetworkConnected(mContext)) {
				/// devcie network checking.
				this.sendRequestCheckCert(license.mStrID, license.mStrSerialNumber);
				// True here means only that the request was started; the final result arrives
				// later as an event.
				return true;
			} else {
				/// Failed, device network error.
				this.sendEventByCheckCert(CERT_DEVICE_NETWORK_ERROR);
				return false;
			}
        	
        } else if (mIntLicLength == 110) {
        	/// v2
    		if (getDeviceUUID(mContext).equals("")) {
    			this.sendEventByCheckCert(CERT_WRONG_CFID);
    			return false;
    		}

    		// date moveback 체크 (기기의 시간이 변경되었는  지에 대한 체크)
    		CheckDateMoveBack dateMoveBack = new CheckDateMoveBack(mContext);
    		// Any nonzero result from CheckDateMoveBack.Check ends the check with
    		// CERT_DATEMOVEBACK before any date arithmetic is done.
    		if (dateMoveBack.Check() != 0) {
    			this.sendEventByCheckCert(CERT_DATEMOVEBACK);
    			return false;
    		}
        	
    		this.getCurrentDate();

            // Converts today's date into a day number so that two dates can be subtracted; see
            // GetDateValue_Year.
            int nCurrentVal = GetDateValue_Year(mIntYear, mIntMonth, mIntDay); /// 현재 시간

            int nExpPeriod = GetDateValue_Year(license.mIntYear, license.mIntMonth, license.mIntDays);
            // Days passed since the date carried in the decoded license. For example, a license
            // dated 2024-03-01 checked on 2024-03-20 gives 19, which sends a server request;
            // checked on 2024-03-10 it gives 9, and the local expiry check runs instead.
            int nTermVal = nCurrentVal - nExpPeriod;
            if (DEBUG_LOG) Log.d(TAG, "term : " + nTermVal);

            if (nTermVal >= 14) {
        		if (isNetworkConnected(mContext)) {
        			/// devcie network checking.
        			this.sendRequestCheckCert(license.mStrID, license.mStrSerialNumber);
        			return true;
        		} else {
        			/// Failed, device network error.
        			this.sendEventByCheckCert(CERT_DEVICE_NETWORK_ERROR);
        			return false;
        		}
            } else {
            	//  14일 미만이므로 체크하지 않는다.
            	
            	///  만료기간에 대입, 가져오기
                mIntPeriodYear = mPrefs.getInt(PREFS_KEY_PERIOD_YEAR, mIntYear);
                // These defaults apply only if no period was ever stored. They equal today, which
                // gives a term of 0 and so a success result.
                mIntPeriodMonth = mPrefs.getInt(PREFS_KEY_PERIOD_MONTH, mIntMonth);
                mIntPeriodDay = mPrefs.getInt(PREFS_KEY_PERIOD_DAY, mIntDay);
                if (DEBUG_LOG) Log.d(TAG, "[local] check the period = " + mIntPeriodYear + "-" + mIntPeriodMonth + "-" + mIntPeriodDay);
                
                int nPeriodVal = GetDateValue_Year(mIntPeriodYear, mIntPeriodMonth, mIntPeriodDay);
                
                // Days left until expiry. With expiry 2024-03-05 and today 2024-03-06 it is -1, so
                // CERT_TRIAL_EXPIRED is sent; on the expiry day itself it is 0, which still
                // succeeds.
                int nTermVal2 = nPeriodVal - nCurrentVal;
                if (DEBUG_LOG) Log.d(TAG, "[local] period term : " + nTermVal2);
                if (nTermVal2 < 0) {
        			this.sendEventByCheckCert(CERT_TRIAL_EXPIRED);	/// 만료
        			return false;
                } else {
                	if (DEBUG_LOG) Log.d(TAG, "Auth Success");
                	this.sendEventByCheckCert(CERT_SUCCESS);
                	return true;
                }
            }
        	
        } else {
        	/// error
            mEditor.putInt(PREFS_KEY_AUTH_STATUS, -91);
            // A saved license whose length is neither 95 nor 110 is marked with status -91. No
            // event is sent, so the caller only sees the false return.
            mEditor.putString(PREFS_KEY_AUTH_MESSAGE, "Can't read License Information...");
            mEditor.commit();

            if (DEBUG_LOG) Log.d(TAG, "## License : Can't read License Infomation...");
            return false;
        }
    }

    /**
     * Runs after setUserID and setUserPW. It fails fast on local checks in this order: demo key,
     * ID, serial, device UUID, network. Only then does it show the indicator and post the
     * credentials. The server's answer arrives later through receivedRequestCertVer2.
     */
    public void startAuthentication() {

        // Credentials are uppercased first because CheckSaleID accepts only upper-case letters,
        // and the demo-key check and server request get the same normalized text.
        this.mStrID = this.mStrID.toUpperCase();
        this.mStrPW = this.mStrPW.toUpperCase();
        if (DEBUG_LOG) Log.d(TAG, "check the changed ID = " + this.mStrID);

        DemoMasterKey demoMasterKey = new DemoMasterKey(mContext);
        // A demo key succeeds immediately, with no server request and nothing written to the
        // prefs.
        if (demoMasterKey.CheckDemoKey(this.mStrID, this.mStrPW)) {
            // 입력 정정이 데모키 일때
            this.mIsCheckLicense = true;

            this.sendEventByCheckCert(CERT_USE_DEMO_KEY);

        } else {
            // 입력 정보가 데모키가 아니면 아래의 검사 루틴을 수행한다.
            this.mIsCheckLicense = false;

            /// 입력된 ID 와 PW 값으로 정품 여부 체크
            if (!CheckSaleID(mStrID)) {
                // ID가 올바르지 못한 경우 실패 메세지 후 종료
                mEditor.putInt(PREFS_KEY_AUTH_STATUS, 3);
                // Status 3 and the message are committed before the event, so a listener that
                // reads the prefs in its callback already sees the failure.
                mEditor.putString(PREFS_KEY_AUTH_MESSAGE, "Invalid ID");
                mEditor.commit();

                this.sendEventByCheckCert(CERT_WRONG_ID);
                return;
            }
            // CheckSerialNumber returns only 0 or 2, and 2 means valid.
            if (CheckSerialNumber(mStrPW) != 2) {
                // 시리얼 번호가 올바르지 못함.
                mEditor.putInt(PREFS_KEY_AUTH_STATUS, 3);
                mEditor.putString(PREFS_KEY_AUTH_MESSAGE, "Invalid Password");
                mEditor.commit();

                this.sendEventByCheckCert(CERT_WRONG_PW);
                return;
            } else {
                /// 장치의 UUID를 제대로 생성하지 못한 경우..
                if (getDeviceUUID(mContext).equals("")) {
                    // An empty device UUID blocks the request, because the server request needs it
                    // as the uuid field.
                    this.sendEventByCheckCert(CERT_WRONG_CFID);
                    return;
                }

                /// 기기의 네트워크 연결 여부 확인
                if (isNetworkConnected(mContext) == false) {
                    this.sendEventByCheckCert(CERT_DEVICE_NETWORK_ERROR);
                    return;
                }

                // The progress indicator needs an activity; with no activity the request still
                // runs, just without a dialog.
                if (mParentView != null) {
                    this.showIndicator(mParentView);
                }
                /// 웹으로 정품 여부 ID, PW 전달
                this.sendRequestCheckCert(this.mStrID, this.mStrPW);
            }
        }

    }

    /**
     * Resets the license state to a first-run state: today's GMT date as both the stored date and
     * the expiry, status 0, and empty license, ID, PW, CFID and address.
     */
    public void deleteLicInfo() {
        // Clearing CheckApp makes the next getUserSettings call redo its first-run setup,
        // including recording the date through CheckDateMoveBack.SetCurrentDate.
        mEditor.putBoolean(PREFS_KEY_CHECK_APP, false);

        this.getCurrentDate();

        mEditor.putInt(PREFS_KEY_DATE_YEAR, mIntYear);
        mEditor.putInt(PREFS_KEY_DATE_MONTH, mIntMonth);
        mEditor.putInt(PREFS_KEY_DATE_DAY, mIntDay);
        mEditor.putInt(PREFS_KEY_DATE_HOUR, mIntHour);
        mEditor.putInt(PREFS_KEY_DATE_MIN, mIntMin);
        mEditor.putInt(PREFS_KEY_DATE_SEC, mIntSec);
        // After a reset the expiry equals today, so isWarningExpired is true and getExpiredTerm
        // returns 0 until a server reply sets a real period.
        mIntPeriodYear = mIntYear;
        mIntPeriodMonth = mIntMonth;
        mIntPeriodDay = mIntDay;
        mEditor.putInt(PREFS_KEY_PERIOD_YEAR, mIntPeriodYear);
        mEditor.putInt(PREFS_KEY_PERIOD_MONTH, mIntPeriodMonth);
        mEditor.putInt(PREFS_KEY_PERIOD_DAY, mIntPeriodDay);
        mEditor.putInt(PREFS_KEY_AUTH_STATUS, 0);
        mEditor.putString(PREFS_KEY_AUTH_MESSAGE, "");

        mEditor.putString(PREFS_KEY_LICENSE_INFORMATION, "");
        
        mEditor.putString(PREFS_KEY_AUTH_ID, "");
        mEditor.putString(PREFS_KEY_AUTH_PW, "");
        mEditor.putString(PREFS_KEY_AUTH_CFID, "");
        mEditor.putString(PREFS_KEY_AUTH_ADDRESS, "");
        
        mEditor.commit();
    }

    /**
     * First-run setup. It writes the same reset values as deleteLicInfo, but only while CheckApp
     * is false, so on later launches it leaves the saved license untouched.
     */
    public void getUserSettings() {

        /// Initialize prefs.
        if (!this.generatePrefs()) {
            if (DEBUG_LOG) Log.d(TAG, "getUserSettings() : prefs generate failed");
            return;
        }

        // The CheckApp flag is set to true in the same commit as the defaults, so this block runs
        // once per install or reset.
        if (mPrefs.getBoolean(PREFS_KEY_CHECK_APP, false) == false) {
            mEditor.putBoolean(PREFS_KEY_CHECK_APP, true);

            this.getCurrentDate();

            mEditor.putInt(PREFS_KEY_DATE_YEAR, mIntYear);
            mEditor.putInt(PREFS_KEY_DATE_MONTH, mIntMonth);
            mEditor.putInt(PREFS_KEY_DATE_DAY, mIntDay);
            mEditor.putInt(PREFS_KEY_DATE_HOUR, mIntHour);
            mEditor.putInt(PREFS_KEY_DATE_MIN, mIntMin);
            mEditor.putInt(PREFS_KEY_DATE_SEC, mIntSec);
            mIntPeriodYear = mIntYear;
            mIntPeriodMonth = mIntMonth;
            mIntPeriodDay = mIntDay;
            mEditor.putInt(PREFS_KEY_PERIOD_YEAR, mIntPeriodYear);
            mEditor.putInt(PREFS_KEY_PERIOD_MONTH, mIntPeriodMonth);
            mEditor.putInt(PREFS_KEY_PERIOD_DAY, mIntPeriodDay);
            mEditor.putInt(PREFS_KEY_AUTH_STATUS, 0);
            mEditor.putString(PREFS_KEY_AUTH_MESSAGE, "");

            mEditor.putString(PREFS_KEY_LICENSE_INFORMATION, "");
            
            mEditor.putString(PREFS_KEY_AUTH_ID, "");
            mEditor.putString(PREFS_KEY_AUTH_PW, "");
            mEditor.putString(PREFS_KEY_AUTH_CFID, "");
            mEditor.putString(PREFS_KEY_AUTH_ADDRESS, "");
            
            mEditor.commit();

            CheckDateMoveBack dateMoveBack = new CheckDateMoveBack(mContext);
            // The date is recorded only after the prefs commit, so CheckDateMoveBack starts from
            // the same day that was written to Date*.
            dateMoveBack.SetCurrentDate();
        }
    }

    public void getCurrentDate() {
        GregorianCalendar now;
        // GMT is used so that local timezone changes do not move the computed day; all expiry
        // comparisons in this class use these GMT values.
        now = (GregorianCalendar) Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        mIntYear = now.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to give months 1 to 12, the form
        // GetDateValue_Year and the stored period use.
        mIntMonth = now.get(Calendar.MONTH) + 1;
        mIntDay = now.get(Calendar.DATE);
        mIntHour = now.get(Calendar.HOUR_OF_DAY);
        mIntMin = now.get(Calendar.MINUTE);
        mIntSec = now.get(Calendar.SECOND);
        if (DEBUG_LOG) Log.d(TAG, String.format("check the separate date = %04d.%02d.%02d %02d:%02d:%02d", mIntYear, mIntMonth, mIntDay, mIntHour, mIntMin, mIntSec));
    }

    /// 년,월,일 값을 비교 가능한 일 수 값으로 변환한다.
    public int GetDateValue_Year(int nYear, int nMonth, int nDay) {
    	// Turns a calendar date into a running day count so two dates can be subtracted. Days of
    	// earlier years, including leap days, are added to 30 days per earlier month. A correction
    	// then restores the 31-day months and removes the February shortfall. For example,
    	// 2024-02-29 gives 738945 and 2024-03-01 gives 738946.
    	int nMonthIdx = nMonth - 1;
    	// (nYear-1)*365 plus the leap days of earlier years, using the Gregorian rule (every 4th
    	// year, except centuries not divisible by 400). For 2024 this gives 738395 + 505 - 20 + 5
    	// = 738885.
    	int res = (nYear-1) * 365 + (nYear-1)/4 - (nYear-1)/100 + (nYear-1)/400 + nMonthIdx * 30;

    	// Adds one day for each 31-day month already passed. Through July the 31-day months
    	// alternate, so (idx+1)/2 counts them. From September on, five have passed by the end of
    	// August, and the alternation restarts.
    	if ( nMonthIdx >= 8 )
    		res += ( nMonthIdx - 8 ) / 2 + 5;
    	else
    		res += ( nMonthIdx + 1 ) / 2;

    	// For March and later, February is counted as 30 days above, so the total is reduced by 1
    	// in a leap year (29 days) or by 2 otherwise (28 days).
    	if ( nMonthIdx >= 2 )
    	{
    		if ( nYear % 4 == 0 && ( ( nYear % 100 != 0 ) || ( nYear % 400 == 0 ) ) )
    			res -= 1;
    		else
    			res -= 2;
    	}

    	return res + nDay;
    }

    /// 계정 ID 체크.
    public boolean CheckSaleID(String szID) {

        // ID의 글자수가 4보다 작거나 22보다 크면 실패
        int iStrLen = szID.length();
        // IDs must be 4 to 22 characters long, limits included.
        if (iStrLen < 4 || 22 < iStrLen) {
            return false;
        }

        byte[] szUpperID = null;
        try {
            szUpperID = szID.getBytes("utf8");
            if (DEBUG_LOG) Log.d(TAG, "check the szID (UTF8String) = " + szID + " / " + new String(szUpperID, "utf8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // ID의 입력문자열을 하나씩 비교하여 영문대문자, 숫자, '-', '_' 외의 문자가 있으면 실패
        for (int i = 0; i < iStrLen; ++i) {
            // The loop runs over the character count but reads UTF-8 bytes. Any non-ASCII
            // character gives a negative leading byte, which fails the range checks, so only ASCII
            // IDs pass. For example, "AB-12_X" passes and "ab12" fails unless it was uppercased
            // first.
            byte b = szUpperID[i];
            if (b < '0' || b > '9') {
                if (b < 'A' || b > 'Z') {
                    // 0x2D is '-' and 0x5F is '_'; any other byte outside 0-9 and A-Z rejects the
                    // ID.
                    if (b != 0x2D && b != 0x5F) // '-', '_'
                        return false;
                }
            }
        }
        return true;
    }

    /// 제품 시리얼번호 체크, Return 값은, 0:Invalid 값, 2:Valid 값.
    public int CheckSerialNumber(String strSerial) {

        // Accepts only a 19-character serial of the form PPxx-xxxx-xxxx-xxxx, where PP is VT or
        // EN, which SerialDecoder then accepts.
        if (DEBUG_LOG) Log.d(TAG, "check the strSerial length = " + strSerial.length());

        // Serial 전문의 문자열길이 검사
        int iStrLen = strSerial.length();
        // Any length other than 19 is rejected before the other checks, so the substring and byte
        // indexing below stay inside the string.
        if (iStrLen != 19) {
            return 0; // Invalid
        }

        // 소문자가 사용되었으면 대문자로 변환
        boolean isCompare = false;
        // The input is uppercased here, so prefix and character checks ignore case; the caller's
        // string itself is not changed.
        String szUpperSerial = strSerial.toUpperCase();
        // 시리얼번호의 prefix 2가지 비교
        if (szUpperSerial.substring(0, 2).equals(PRODUCT_SN_PREFIX0) ||
                szUpperSerial.substring(0, 2).equals(PRODUCT_SN_PREFIX1)) {
            isCompare = true;
        }

        if (isCompare != true) {
            return 0; // Invalid
        }

        byte[] szUpperBytSerial = null;
        try {
            szUpperBytSerial = szUpperSerial.getBytes("utf8");
            if (DEBUG_LOG) Log.d(TAG, "1. check the szUpperSerial (UTF8String)");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only the first group of four is checked here for digits and upper-case letters. The
        // first two of these are already known to be VT or EN.
        for (int i = 0; i < 4; ++i) {
            isCompare = false;
            byte b = szUpperBytSerial[i];
            if (b < '0' || b > '9') {
                if (b < 'A' || b > 'Z') {
                    // 숫자나 알파벳 대문자가 아니면
                    isCompare = true;
                }
            }

            if (isCompare) {
                return 0; // Invalid
            }
        }

        if (DEBUG_LOG) Log.d(TAG, "2. check the szUpperSerial");

        // 시리얼 번호가 19자리면,
        if (iStrLen == 19) {
            // 제품 시리얼번호에 '-'이 제대로 들어가 있는지 확인
            int tmpPos = 4;
            // With the length fixed at 19, hyphens must sit at indexes 4, 9 and 14. This splits
            // the serial into four groups of four, as in VT12-3456-7890-ABCD.
            for (int i = 0; i < 3; ++i) {
                if (szUpperBytSerial[tmpPos] != 0x2D) { // '-'
                    return 0; // Invalid
                }
                tmpPos += 5;
            }
        }

        if (DEBUG_LOG) Log.d(TAG, "3. check the szUpperSerial");

        // 시리얼 번호 정보를 받아와서 비교하고 검증한다.
        SerialDecoder serialDecoder = new SerialDecoder();
        // The final check is done by SerialDecoder on the uppercased bytes; any nonzero result
        // means invalid.
        if (serialDecoder.Decoding(szUpperBytSerial) != 0) // Decoding
        {
            return 0; // Invalid
        }
        if (DEBUG_LOG) Log.d(TAG, "4. check the szUpperSerial");

        return 2; // Valid
    }

    public void setUserID(String strID) {
        // Stored uppercased, matching what startAuthentication and the encoded license use.
        mStrID = strID.toUpperCase();
    }

    public void setUserPW(String strPW) {
        mStrPW = strPW.toUpperCase();
    }

    public String getID() {
        if (DEBUG_LOG) Log.d(TAG, "check the m_strID = " + mStrID);
        
        return mStrID;
    }

    public String getPW() {
        if (DEBUG_LOG) Log.d(TAG, "check the m_strPW length = " + mStrPW.length());
        
        return mStrPW;
    }

    /**
     * Reads from mPrefs directly, so generatePrefs must already have run through init.
     */
    public String getSavedID() {
    	String savedID = mPrefs.getString(PREFS_KEY_AUTH_ID, "");
        if (DEBUG_LOG) Log.d(TAG, "check the savedID = " + savedID);
        
        return savedID;
    }

    public String getSavedPW() {
    	String savedPW = mPrefs.getString(PREFS_KEY_AUTH_PW, "");
        if (DEBUG_LOG) Log.d(TAG, "check the savedPW length = " + savedPW.length());
        
        return savedPW;
    }

    public String getSavedAdId() {
    	String savedAdID = mPrefs.getString(PREFS_KEY_AUTH_CFID, "");
        if (DEBUG_LOG) Log.d(TAG, "check the savedAdID = " + savedAdID);
        
        return savedAdID;
    }

    public String getSavedAddress() {
    	String savedAddr = mPrefs.getString(PREFS_KEY_AUTH_ADDRESS, "");
        if (DEBUG_LOG) Log.d(TAG, "check the savedAddress = " + savedAddr);
        
        return savedAddr;
    }

    public String getSavedLicenseInformation() {
    	String savedLicInfo = mPrefs.getString(PREFS_KEY_LICENSE_INFORMATION, "");
        if (DEBUG_LOG) Log.d(TAG, "check the savedLicenseInformation length = " + savedLicInfo.length());
        
        return savedLicInfo;
    }

    /**
     * Maps a CERT_ code to the text sent with every event. Codes not listed, such as CERT_DEFAULT
     * or an unknown server status, give an empty string.
     */
    public String getStringErrorStatus(int status) {
        String strMessage = "";

        switch (status) {
            case CERT_SUCCESS:
                strMessage = "Certification success with FORMAL LICENSE.";
                break;
            case CERT_USE_DEMO_KEY:
                strMessage = "Certification success with DEMO LICENSE.";
                break;	
            case CERT_NETWORK_ERROR:
                strMessage = "Internal network error has occurred.\nPlease try again later.";
                break;
            case CERT_DEVICE_NETWORK_ERROR:
                strMessage = "The network connection error has occurred.\nPlease check the Network.";
                break;
            case CERT_ALREADY_ID:
                strMessage = "This password has already been used.\nPlease contact to your provider.";
                break;
            case CERT_WRONG_ID:
                strMessage = "The username is incorrect.\nPlease check and try again.";
                break;
            case CERT_WRONG_PW:
                strMessage = "The password is incorrect.\nPlease check and try again.";
                break;
            case CERT_WRONG_CFID:
                strMessage = "Error code:002A,\nPlease delete the application and install again.";
                break;
            case CERT_FAILED:
                strMessage = "License information is incorrect.";
                break;
            case CERT_TRIAL_EXPIRED:
                // Uses the stored expiry and getStringMonth's trailing space. For example, period
                // 2024-3-5 gives "The license has expired on 05 March 2024."
                strMessage = String.format("The license has expired on %02d %s%04d.", mIntPeriodDay, getStringMonth(mIntPeriodMonth), mIntPeriodYear);
                break;
            case CERT_DATEMOVEBACK:
                strMessage = "The license is no longer valid.";
                break;
            case CERT_CLEAR:
                strMessage = "Clear complete.";
                break;
            case CERT_INACTIVATE:
                strMessage = "That password has been blocked.\nPlease contact to your provider.";
                break;
        }
        return strMessage;
    }
    
    public int getPeriodYear() {
    	return mIntPeriodYear;
    }
    
    public int getPeriodMonth() {
    	return mIntPeriodMonth;
    }

    public int getPeriodDay() {
    	return mIntPeriodDay;
    }
    
    /**
     * Demo-key users never get the warning. For others it is true when 30 or fewer days remain,
     * and this includes an expiry already passed, where the difference is negative.
     */
    public boolean isWarningExpired() {
    	if (mIsCheckLicense)
    		return false;

    	this.getCurrentDate();

        int nCurrentVal = GetDateValue_Year(mIntYear, mIntMonth, mIntDay);	/// 현재 시간

        int nPeriodVal = GetDateValue_Year(mIntPeriodYear, mIntPeriodMonth, mIntPeriodDay);
        
        int n = nPeriodVal - nCurrentVal;
        // If the period fields were never set they are 0, GetDateValue_Year gives -395 for them,
        // and the difference is far below 30, so the warning shows.
        if (n <= CertManager.WARNING_EXPIRED_PERIOD_TERM)
        	return true;
        else
        	return false;
    }
    
    /**
     * Days left until the stored expiry, computed fresh from today's GMT date; it is negative once
     * the license has expired.
     */
    public int getExpiredTerm() {
    	this.getCurrentDate();

        int nCurrentVal = GetDateValue_Year(mIntYear, mIntMonth, mIntDay);	/// 현재 시간

        int nPeriodVal = GetDateValue_Year(mIntPeriodYear, mIntPeriodMonth, mIntPeriodDay);
        
        int ret = nPeriodVal - nCurrentVal;
        return ret;
    }
    
    private String getStringMonth(int iMonth) {
    	
    	// Out-of-range months give an empty string with no trailing space, so the expiry message
    	// would read, for example, "05 2024".
    	if (iMonth < 1 || iMonth > 12)
    		return "";
    	
    	String strMonth = "";
        switch (iMonth) {
            case 1:
                strMonth = "January";
                break;
            case 2:
                strMonth = "February";
                break;
            case 3:
                strMonth = "March";
                break;
            case 4:
                strMonth = "April";
                break;
            case 5:
                strMonth = "May";
                break;
            case 6:
                strMonth = "June";
                break;
            case 7:
                strMonth = "July";
                break;
            case 8:
                strMonth = "August";
                break;
            case 9:
                strMonth = "September";
                break;
            case 10:
                strMonth = "October";
                break;
            case 11:
                strMonth = "November";
                break;
            case 12:
                strMonth = "December";
                break;
        }

    	// The trailing space lets the expiry format place the year directly after the month name.
    	return new StringBuilder().append(strMonth).append(" ").toString();
    }

    /**
     * A new DemoMasterKey is built for each call; nothing is cached.
     */
    public DemoMasterKey getInstanceForDemoMasterKey() {
        return (new DemoMasterKey(mContext));
    }

    public CheckDateMoveBack getInstanceForCheckDateMoveBack() {
        return (new CheckDateMoveBack(mContext));
    }

    /**
     * HTTP Body Query 생성.
     *
     * @param params
     * @return
     */
    private String getURLQuery(List<BasicNameValuePair> params) {
        // Builds an application/x-www-form-urlencoded body such as
        // sale_id=AB12&serial_number=VT12-3456-7890-ABCD. Each name and value is URL-encoded as
        // UTF-8, and pairs are joined by '&' with no leading separator.
        StringBuilder query = new StringBuilder();
        boolean first = true;

        for (BasicNameValuePair pair : params) {
            if (first)
                first = false;
            else
                query.append("&");

            try {
                query.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                query.append("=");
                query.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return query.toString();
    }

    /**
     * 인증 요청 Request.
     *
     * @param szID
     * @param szPW
     */
    public void sendRequestCheckCert(String szID, String szPW) {

        if (DEBUG_LOG) Log.d(TAG, "check the ID = " + szID);

        /// CFID가 불량인 경우 에러를 반환한다.
        if (CertManager.getDeviceUUID(mContext).equals("")) {
            this.sendEventByCheckCert(CERT_WRONG_CFID);
            return;
        }

        // Any connection left from an earlier request is closed before the new task assigns
        // mConnection.
        finishConnection();

        mEditor.putString(PREFS_KEY_PRODUCT_CODE, STR_PRODUCT_NAME);
        mEditor.commit();

        // This method always uses the ver2 endpoint, so the reply is handled by
        // receivedRequestCertVer2.
        new sendRequestCheckCertVer2Task().execute(new String[]{szID, szPW});
    }

    /**
     * 인증 변경 요청 Request.
     *
     */
    public void sendRequestChangeCert() {

        /// CFID가 불량인 경우 에러를 반환한다.
        if (CertManager.getDeviceUUID(mContext).equals("")) {
            // Refreshes mStrCFID, which the change task sends as adid2 next to the saved ID in
            // adid1.
            this.sendEventByCheckCert(CERT_WRONG_CFID);
            return;
        }

        finishConnection();

        mEditor.putString(PREFS_KEY_PRODUCT_CODE, STR_PRODUCT_NAME);
        mEditor.commit();

        // The change reply is parsed in the v1 header format by receivedRequestCert.
        new sendRequestChangeCertTask().execute();
    }

    /**
     * Receive Execute.
     *
     * @param response
     */
    public void receivedRequestCertVer2(String response) {

        // If the JSON cannot be parsed, nStatus stays 0 and the default branch sends CERT_FAILED,
        // unless msg was already read as "check SerialNumber".
        int nStatus = 0;

        finishConnection();

        String strLicPeriod = "", strMsg = "";
        try {
            JSONObject resObject = new JSONObject(response);
            // Status, period and message all sit under the result object.
            JSONObject headerObject = resObject.getJSONObject(JSON_TAG_VER2_RESULT);

            String strStatus = headerObject.getString(JSON_TAG_VER2_STATUS);
            strLicPeriod = headerObject.getString(JSON_TAG_VER2_PERIOD);
            strMsg = headerObject.getString(JSON_TAG_VER2_MSG);

            if (DEBUG_LOG) Log.d(TAG, "check the Result = " + strStatus + " / " + strLicPeriod + " / " + strMsg);

            // The status arrives as a string, for example "1", and is converted to an int here.
            nStatus = Integer.valueOf(strStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (nStatus) {
            // Status 1 means the server accepted the credentials; the license is rebuilt and saved
            // locally.
            case 1:

                // success update information.
                // index 0 : license information
                String[] szLicenseInfomation = {""};

                // read Advertising Identifier
                String strCFID = CertManager.getDeviceUUID(mContext);

                // register license information
                String szID = this.getID();
                // The license is built from the credentials held in this instance, not from
                // anything in the reply, so mStrID and mStrPW must still hold what was sent.
                String szPw = this.getPW();
                if (DEBUG_LOG) Log.d(TAG, "check the Advertising Identifier = " + strCFID);
                if (DEBUG_LOG) Log.d(TAG, "check the ID = " + szID);

                LicenseCodec license = LicenseCodec.getInstance();
                license.mStrID = szID;
                license.mStrSerialNumber = szPw;
                license.mStrAdId = strCFID;
                license.mStrProduct = STR_PRODUCT_NAME;

                // Encode writes the license string into element 0; only a result of 0 leads to
                // saving.
                int ret = license.Encode(szLicenseInfomation);
                if (DEBUG_LOG) Log.d(TAG, "check the license info's length = " + szLicenseInfomation[0].length());

                if (ret == 0) {
                    
                    // 만료기간 체크하여 대입
                    StringTokenizer strToken = new StringTokenizer(strLicPeriod, "-");
                    // The period is read only when it splits on '-' into exactly three parts. For
                    // example, "2025-03-05" sets year 2025, month 3 and day 5; any other shape
                    // leaves the previous period fields in place.
                    if (strToken.countTokens() == 3) {
                    	mIntPeriodYear = Integer.valueOf(strToken.nextToken());
                    	mIntPeriodMonth = Integer.valueOf(strToken.nextToken());
                    	mIntPeriodDay = Integer.valueOf(strToken.nextToken());
                    	if (DEBUG_LOG) Log.d(TAG, "[server] check the period = " + mIntPeriodYear + "-" + mIntPeriodMonth + "-" + mIntPeriodDay);
                        mEditor.putInt(PREFS_KEY_PERIOD_YEAR, mIntPeriodYear);
                        mEditor.putInt(PREFS_KEY_PERIOD_MONTH, mIntPeriodMonth);
                        mEditor.putInt(PREFS_KEY_PERIOD_DAY, mIntPeriodDay);
                    }
                    
                    mEditor.putString(PREFS_KEY_LICENSE_INFORMATION, szLicenseInfomation[0]);
                    mEditor.putInt(PREFS_KEY_AUTH_STATUS, nStatus);
                    mEditor.putString(PREFS_KEY_AUTH_MESSAGE, "FORMAL LICENSE");

                    mEditor.putString(PREFS_KEY_AUTH_ID, szID);
                    mEditor.putString(PREFS_KEY_AUTH_PW, szPw);
                    mEditor.putString(PREFS_KEY_AUTH_CFID, strCFID);
                    mEditor.putString(PREFS_KEY_AUTH_ADDRESS, "");
                    // License, status, credentials and period are committed together, so a later
                    // checkAuthentication sees a consistent set.
                    mEditor.commit();

                    // Marks that this result came from the server rather than from the local
                    // check.
                    this.mIsServerConnect = true;
                    
                    // 만료기간을 체크하여 결과 알려주기
                    this.getCurrentDate();
                    int nCurrentVal = this.GetDateValue_Year(mIntYear, mIntMonth, mIntDay);	/// 현재 시간
                	int nPeriodVal = this.GetDateValue_Year(mIntPeriodYear, mIntPeriodMonth, mIntPeriodDay);
                	// Remaining days; a negative value means the server granted a period that has
                	// already ended, which is reported as expired even though the license was
                	// saved.
                	int nTermVal = nPeriodVal - nCurrentVal;
                	if (DEBUG_LOG) Log.d(TAG, "[server] period term : " + nTermVal);

                    if (nTermVal < 0) {
                    	this.sendEventByCheckCert(CERT_TRIAL_EXPIRED);	// 만료
                    } else {
                    	// 정상
                        this.sendEventByCheckCert(CERT_SUCCESS);
                    }
                    
                } else {
                    /// encode failed.
                    this.sendEventByCheckCert(CERT_FAILED);
                }
                break;
            default:
                // This specific message is reported as a wrong ID whatever the status number.
                if (strMsg.equals("check SerialNumber")) {
                    this.sendEventByCheckCert(CERT_WRONG_ID);
                } else {
                    // Any other server status is passed through unchanged as the event code, for
                    // example 15 becomes CERT_WRONG_ID and -201 becomes CERT_INACTIVATE.
                    this.sendEventByCheckCert(nStatus);
                }
                break;
        }
    }

    /**
     * Receive Execute.
     *
     * @param response
     */
    public void receivedRequestCert(String response) {

    	// Same flow as receivedRequestCertVer2 but for the header-format reply, which has no
    	// period. On success it saves the license and reports CERT_SUCCESS without an expiry
    	// check.
    	int nStatus = 0;

    	finishConnection();

    	String strMsg = "";
    	try {
    		JSONObject resObject = new JSONObject(response);
    		// This format nests status and msg under header rather than result.
    		JSONObject headerObject = resObject.getJSONObject(JSON_TAG_HEADER);

    		String strStatus = headerObject.getString(JSON_TAG_STATUS);
    		strMsg = headerObject.getString(JSON_TAG_MSG);

    		if (DEBUG_LOG) Log.d(TAG, "check the Result = " + strStatus + " / " + strMsg);

    		nStatus = Integer.valueOf(strStatus);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}

    	switch (nStatus) {
    	case 1:

			// success update information.
			// index 0 : license information
			String[] szLicenseInfomation = {""};

			// read Advertising Identifier
			String strCFID = CertManager.getDeviceUUID(mContext);

			// register license information
			String szID = this.getID();
			String szPw = this.getPW();
			if (DEBUG_LOG) Log.d(TAG, "check the Advertising Identifier = " + strCFID);
			if (DEBUG_LOG) Log.d(TAG, "check the ID = " + szID);

			LicenseCodec license = LicenseCodec.getInstance();
			license.mStrID = szID;
			license.mStrSerialNumber = szPw;
			license.mStrAdId = strCFID;
			license.mStrProduct = STR_PRODUCT_NAME;

			int ret = license.Encode(szLicenseInfomation);
			if (DEBUG_LOG) Log.d(TAG, "check the license info's length = " + szLicenseInfomation[0].length());

			// Unlike the v2 handler, success leaves the stored period fields untouched.
			if (ret == 0) {
				mEditor.putString(PREFS_KEY_LICENSE_INFORMATION, szLicenseInfomation[0]);
				mEditor.putInt(PREFS_KEY_AUTH_STATUS, nStatus);
				mEditor.putString(PREFS_KEY_AUTH_MESSAGE, "FORMAL LICENSE");

				mEditor.putString(PREFS_KEY_AUTH_ID, szID);
				mEditor.putString(PREFS_KEY_AUTH_PW, szPw);
				mEditor.putString(PREFS_KEY_AUTH_CFID, strCFID);
				mEditor.putString(PREFS_KEY_AUTH_ADDRESS, "");
				mEditor.commit();

				this.mIsServerConnect = true;
				this.sendEventByCheckCert(CERT_SUCCESS);
			} else {
				/// encode failed.
				this.sendEventByCheckCert(CERT_FAILED);
			}
			break;
		default:
			if (strMsg.equals("check SerialNumber")) {
				this.sendEventByCheckCert(CERT_WRONG_ID);
			} else {
				this.sendEventByCheckCert(nStatus);
			}
			break;
		}
	}

    /**
     * 서버의 응답이 에러이면 넘어오는 인자 값.
     *
     * @param callbackCode
     */
    public void receivedRequestError(int callbackCode) {

        // Any non-200 HTTP code is reported as the same CERT_NETWORK_ERROR; the code itself is
        // only logged.
        if (DEBUG_LOG) Log.d(TAG, "receivedRequestError : ResponseCode = " + callbackCode);
        this.sendEventByCheckCert(CERT_NETWORK_ERROR);
    }

    /// getDeviceUUID.
    public static String getDeviceUUID(Context context) {

        // Each call rebuilds the UUID and overwrites the static mStrCFID, so request tasks post
        // whatever value was computed last. An empty result is treated as failure by every caller
        // in this class.
        mStrCFID = (new DeviceUuidFactory(context)).getStringDeviceUuid();
        if (DEBUG_LOG) Log.d(TAG, "device UUID = " + mStrCFID);

        return mStrCFID;
    }

    /// isNetworkConnected
    public static boolean isNetworkConnected(Context context) {
        // Only the mobile and Wi-Fi network types are checked, so any other connection type counts
        // as not connected here.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        /// condition.
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean is3g = mobileInfo != null && mobileInfo.isConnected();
        boolean isWifi = wifiInfo != null && wifiInfo.isConnected();

        /// Return false.. not connected.
        return (is3g || isWifi);
    }

    /*
        class is asyncTask.
    */
    private class sendRequestCheckCertTask extends AsyncTask<String, Void, Void> {

        /**
         * Posts saleID, serial and adid to the v1 registration address on a worker thread, then
         * hands a 200 reply to receivedRequestCert or any other code to receivedRequestError.
         */
        @Override
        protected Void doInBackground(String... params) {

            try {
                URL url = new URL(HTTP_CERT_ADDRESS);
                mConnection = (HttpURLConnection) url.openConnection();

                mConnection.setRequestMethod("POST");
                mConnection.setConnectTimeout(HTTP_TIMEOUT_INTERVAL);
                mConnection.setReadTimeout(HTTP_TIMEOUT_INTERVAL);
                mConnection.setDoInput(true);
                mConnection.setDoOutput(true);

                String country = Locale.getDefault().getLanguage();
                if (DEBUG_LOG) Log.d(TAG, "sendRequestCheckCertTask Language = " + country);
                mConnection.setRequestProperty("Accept-Language", country);

                // mStrCFID was refreshed by getDeviceUUID before the task started, and it supplies
                // the adid value.
                if (DEBUG_LOG) Log.d(TAG, "sendRequestCheckCertTask Params = " + params[0] + " / " + mStrCFID);

                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                nameValuePairs.add(new BasicNameValuePair(HTTP_PARAM_SALE_ID, params[0]));
                nameValuePairs.add(new BasicNameValuePair(HTTP_PARAM_SERIAL, params[1]));
                nameValuePairs.add(new BasicNameValuePair(HTTP_PARAM_ADID, mStrCFID));

                OutputStream os = mConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getURLQuery(nameValuePairs));
                writer.flush();
                writer.close();
                os.close();

                mConnection.connect();

                String line = null;
                StringBuilder sb = new StringBuilder();
                int ResponseCode = mConnection.getResponseCode();
                if (ResponseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        // A '\n' is appended after each line, so the body keeps its line breaks;
                        // the JSON parser ignores this whitespace.
                        sb.append(line + '\n');
                    }
                    br.close();

                    String text = sb.toString();
                    if (DEBUG_LOG) Log.d(TAG, HTTP_CERT_ADDRESS + " = " + text);
                    // The reply handler runs on this worker thread, which is why
                    // sendEventByCheckCert posts to the UI thread when it has an activity.
                    receivedRequestCert(text);
                } else {
                    receivedRequestError(ResponseCode);
                }

                finishConnection();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /// ver2 인증 요청
    private class sendRequestCheckCertVer2Task extends AsyncTask<String, Void, Void> {

        /**
         * Sends the typed sale ID and serial, the current UUID and type=json to the ver2 address.
         * It reads the full reply and passes a 200 reply to receivedRequestCertVer2; any other
         * code goes to receivedRequestError.
         */
        @Override
        protected Void doInBackground(String... params) {

            try {
                URL url = new URL(HTTP_CERT_VER2_ADDRESS);
                mConnection = (HttpURLConnection) url.openConnection();

                mConnection.setRequestMethod("POST");
                mConnection.setConnectTimeout(HTTP_TIMEOUT_INTERVAL);
                mConnection.setReadTimeout(HTTP_TIMEOUT_INTERVAL);
                mConnection.setDoInput(true);
                mConnection.setDoOutput(true);

                String country = Locale.getDefault().getLanguage();
                if (DEBUG_LOG) Log.d(TAG, "sendRequestCheckCertVer2Task Language = " + country);
                mConnection.setRequestProperty("Accept-Language", country);

                if (DEBUG_LOG) Log.d(TAG, "sendRequestCheckCertVer2Task Params = " + params[0] + " / " + mStrCFID);

    			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
    			nameValuePairs.add(new BasicNameValuePair(HTTP_PARAM_VER2_SALE_ID, params[0]));
    			nameValuePairs.add(new BasicNameValuePair(HTTP_PARAM_VER2_SERIAL, params[1]));
    			nameValuePairs.add(new BasicNameValuePair(HTTP_PARAM_VER2_UUID, mStrCFID));
    			// The type field asks for the result/status/period/msg JSON format that
    			// receivedRequestCertVer2 parses.
    			nameValuePairs.add(new BasicNameValuePair(HTTP_PARAM_VER2_TYPE, HTTP_PARAM_VALUE_JSON));

                OutputStream os = mConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getURLQuery(nameValuePairs));
                writer.flush();
                writer.close();
                os.close();

                mConnection.connect();

                String line = null;
                StringBuilder sb = new StringBuilder();
                int ResponseCode = mConnection.getResponseCode();
                if (ResponseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        sb.append(line + '\n');
                    }
                    br.close();

                    String text = sb.toString();
                    if (DEBUG_LOG) Log.d(TAG, HTTP_CERT_VER2_ADDRESS + " = " + text);
                    receivedRequestCertVer2(text);
                } else {
                    receivedRequestError(ResponseCode);
                }

                finishConnection();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Requests a license change for the saved account. It sends the saved ID, the saved PW, the
     * UUID saved with the license as adid1 and the current UUID as adid2. The reply is parsed in
     * the header format.
     */
    private class sendRequestChangeCertTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                URL url = new URL(HTTP_CERT_ADDRESS_CHANGE);
                mConnection = (HttpURLConnection) url.openConnection();

                mConnection.setRequestMethod("POST");
                mConnection.setConnectTimeout(HTTP_TIMEOUT_INTERVAL);
                mConnection.setReadTimeout(HTTP_TIMEOUT_INTERVAL);
                mConnection.setDoInput(true);
                mConnection.setDoOutput(true);

                String country = Locale.getDefault().getLanguage();
                if (DEBUG_LOG) Log.d(TAG, "sendRequestChangeCertTask Language = " + country);
                mConnection.setRequestProperty("Accept-Language", country);

                // Credentials come from the prefs, not from mStrID and mStrPW, but
                // receivedRequestCert encodes the new license from mStrID and mStrPW.
                String strID = getSavedID();
            	String strPW = getSavedPW();
            	String strAdID = getSavedAdId();
                if (DEBUG_LOG) Log.d(TAG, "sendRequestChangeCertTask Params = " + strID + " / " + strAdID + " / " + mStrCFID);

                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                nameValuePairs.add(new BasicNameValuePair(HTTP_PARAM_SALE_ID, strID));
                nameValuePairs.add(new BasicNameValuePair(HTTP_PARAM_SERIAL, strPW));
                nameValuePairs.add(new BasicNameValuePair(HTTP_PARAM_ADID_1, strAdID));
                nameValuePairs.add(new BasicNameValuePair(HTTP_PARAM_ADID_2, mStrCFID));

                OutputStream os = mConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getURLQuery(nameValuePairs));
                writer.flush();
                writer.close();
                os.close();

                mConnection.connect();

                String line = null;
                StringBuilder sb = new StringBuilder();
                int ResponseCode = mConnection.getResponseCode();
                if (ResponseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        sb.append(line + '\n');
                    }
                    br.close();

                    String text = sb.toString();
                    if (DEBUG_LOG) Log.d(TAG, HTTP_CERT_ADDRESS_CHANGE + " = " + text);
                    // The change reply shares the v1 handler, so a successful change is saved and
                    // reported the same way as a v1 registration.
                    receivedRequestCert(text);
                } else {
                    receivedRequestError(ResponseCode);
                }

                finishConnection();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

}
