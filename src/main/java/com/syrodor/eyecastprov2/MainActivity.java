/*
 * Gates the app behind a license check. onCreate asks the shared CertManager whether stored
 * authentication is valid, falls back to a demo key if not, and then shows either the main panel
 * or the sign-in panel. The sign-in panel collects a user code and serial number, hands them to
 * CertManager and starts authentication. CertManager reports back through onEventByCheckCert with
 * an integer event code and a message, and that callback stores the code in
 * certManager.mIntEventType. onResume reads that stored code to decide whether to resend a
 * request, re-check, or do nothing.
 */
package com.syrodor.eyecastprov2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrodor.digifit.R;
import com.syrodor.eyecastprov2.manager.CertListener;
import com.syrodor.eyecastprov2.manager.CertManager;
import com.syrodor.eyecastprov2.manager.CheckDateMoveBack;
import com.syrodor.eyecastprov2.manager.DemoMasterKey;

public class MainActivity extends Activity
    implements CertListener
{
	private final boolean DEBUG_LOG = false;
	private final String TAG = "CertChecker";
	private final String TEST_USER_CODE = "TEST1";
	private final String TEST_SERIAL_NUMBER = "XXXX-XXXX-XXXX-XXXX";

	/**
	 * Shared instance obtained in onCreate; every lifecycle method and listener dereferences it,
	 * so nothing here may run before onCreate assigns it.
	 */
	private CertManager certManager = null;
	/**
	 * Set only in onCreate: true when stored authentication passes or a demo key loads, and it
	 * alone picks which panel onCreate shows.
	 */
	private boolean bStart = false;

	// UIComponent
	private Button btnReset = null;

	// CheckCert
	private EditText etUserCode = null;
	private EditText etSerialNumber = null;
	private Button btnEnter = null;
	private TextView tvResult = null;

	// MainActivity
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// layout initialize
		initLayoutMainUI();
		// Both init methods must run before any onEventByCheckCert call, because that callback
		// writes to etUserCode, etSerialNumber, btnEnter and tvResult without null checks.
		initLayoutSignDialog();

		certManager = CertManager.getInstance(getApplicationContext(), this);
		certManager.setListener(this);

		if (certManager.checkAuthentication())
		{
			bStart = true;
		}

		else
		{
			// When stored authentication fails, the server-connection flag is cleared before the
			// demo-key fallback decides mIsCheckLicense.
			if (certManager.mIsServerConnect)
			{
				certManager.mIsServerConnect = false;
			}

			DemoMasterKey demoMasterKey = new DemoMasterKey(getApplicationContext());
			if (!demoMasterKey.LoadDemoKey())
			{
				certManager.mIsCheckLicense = false;
				bStart = false;
			}
			else
			{
				certManager.mIsCheckLicense = true;
				bStart = true;
			}
		}

		if (bStart)
		{
			// A valid license inside the warning window goes through event 5 instead of opening
			// the main panel directly; the return skips loadLayoutMainUI because event 5 swaps
			// panels itself after a delay.
			if (certManager.isWarningExpired())
			{
				// 30-day expiry warning
				onEventByCheckCert(CertManager.CERT_SUCCESS, "");
				return;
			}

			loadLayoutMainUI();
		}
		else
		{
			loadLayoutSignDialog();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		certManager.setParentView(this);

		// mIntEventType holds the last code passed to onEventByCheckCert, so resuming reacts to
		// how the previous check ended; any code other than 1001, 10 and -100 does nothing here.
		if (certManager.mIntEventType == CertManager.CERT_DEVICE_NETWORK_ERROR)
		{
			if (CertManager.isNetworkConnected(getApplicationContext()))
			{
				certManager.showIndicator(this);
				String strInputID = certManager.getID();
				String strInputPW = certManager.getPW();
				// If either current field is empty, both values come from the saved pair, so a
				// half-entered pair is never sent.
				if(strInputID.equals("") || strInputPW.equals(""))
				{
					strInputID = certManager.getSavedID();
					strInputPW = certManager.getSavedPW();
				}
				certManager.sendRequestCheckCert(strInputID, strInputPW);
			}
		}
		else if (certManager.mIntEventType == CertManager.CERT_WRONG_CFID)
		{
			// For event 10, a saved license plus a network connection triggers event 7 locally,
			// which clears and re-enables the sign-in fields.
			if (!certManager.getSavedLicenseInformation().equals(""))
			{
				if (CertManager.isNetworkConnected(getApplicationContext()))
				{
					certManager.showIndicator(this);
					onEventByCheckCert(CertManager.CERT_CLEAR, "");
				}
			}
		}
		else if (certManager.mIntEventType == CertManager.CERT_DATEMOVEBACK)
		{
			if (!certManager.getSavedLicenseInformation().equals(""))
			{
				if (CertManager.isNetworkConnected(getApplicationContext()))
				{
					// Authentication is re-run only when Check returns 0; any other result leaves
					// the screen unchanged.
					CheckDateMoveBack checkDateMoveBack = new CheckDateMoveBack(getApplicationContext());
					if (checkDateMoveBack.Check() == 0)
					{
						certManager.showIndicator(this);
						if (certManager.checkAuthentication())
						{
							if (certManager.isWarningExpired())
							{
								// 30-day expiry warning
								onEventByCheckCert(CertManager.CERT_SUCCESS, "");
								return;
							}
							loadLayoutMainUI();
						}
					}
				}
			}
		}
	}

	@Override
	protected void  onPause()
	{
		// Cleared before super.onPause so CertManager stops pointing at an activity that is no
		// longer in front; onResume sets it again.
		certManager.setParentView(null);
		super.onPause();
	}

	@Override
	protected void  onDestroy()
	{
		// Releases the shared instance taken in onCreate, so the next onCreate gets it again
		// through getInstance.
		CertManager.releaseInstance();
		super.onDestroy();
	}

	// MainUI layout
	private void initLayoutMainUI()
	{
		// Reset
		btnReset = (Button)findViewById(R.id.btnReset);
		btnReset.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View clickview)
				{
					if (clickview.getId() == R.id.btnReset)
					{
						// Reset deletes the stored license info, re-enables the inputs and returns
						// to the sign-in panel, undoing what events 987, 1001 and 5 disabled.
						certManager.deleteLicInfo();

						etUserCode.setEnabled(true);
						etSerialNumber.setEnabled(true);
						btnEnter.setEnabled(true);
						tvResult.setTextColor(Color.parseColor("#FF0000"));
						tvResult.setText("Authentication status or greeting info board.\nIt should be changed.");

						dismissLayoutMainUI();
						loadLayoutSignDialog();
					}
				}
			}
		);
	}

	private void loadLayoutMainUI()
	{
		// All panel toggles post to the UI thread, so they may be called from CertManager
		// callbacks on any thread; they only change visibility and never rebuild views.
		this.runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlMainUI);
					layout.setVisibility(View.VISIBLE); 
				}
			}
		);
	}

	private void dismissLayoutMainUI()
	{
		this.runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlMainUI);
					layout.setVisibility(View.GONE);
				} 
			}
		);
	}

	// SignDialog layout
	private void initLayoutSignDialog()
	{
		// 1. User-code
		etUserCode = (EditText)findViewById(R.id.etUserCode);

		// Test
		etUserCode.setText(TEST_USER_CODE);

		etUserCode.setOnEditorActionListener
		(
			new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Handles both the IME Done action and a hardware Enter key; event is null for
					// IME actions, hence the null check.
					if (actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					{
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etUserCode.getWindowToken(), 0);

						// Rewrites the field in upper case, so "ab1" becomes "AB1" before it is
						// ever submitted.
						String strUserCode = etUserCode.getText().toString().toUpperCase();
						etUserCode.setText(strUserCode);

						etUserCode.clearFocus();
					}

					// Returning false lets the default editor handling still run after the
					// keyboard is hidden.
					return false;
				}
			}
		);

		etUserCode.setOnFocusChangeListener
		(
			new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// Runs on both gaining and losing focus, so any focus change resets the result
					// board to the black help message.
					tvResult.setTextColor(Color.parseColor("#000000"));
					tvResult.setText("Visit your Hoyanet website or contact your local area sales manager for further information.");
				}
			}
		);

		// 2. Serial-number
		etSerialNumber = (EditText)findViewById(R.id.etSerialNumber);

		// Test
		etSerialNumber.setText(TEST_SERIAL_NUMBER);

		etSerialNumber.setOnEditorActionListener
		(
			new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					if (actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					{
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etSerialNumber.getWindowToken(), 0);

						String strSerialNumber = etSerialNumber.getText().toString().toUpperCase();
						etSerialNumber.setText(strSerialNumber);

						etSerialNumber.clearFocus();
					}

					return false;
				}
			}
		);

		etSerialNumber.setOnFocusChangeListener
		(
			new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					tvResult.setTextColor(Color.parseColor("#000000"));
					tvResult.setText("Visit your Hoyanet website or contact your local area sales manager for further information.");
				}
			}
		);

		// 3. Enter
		btnEnter = (Button)findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View clickview)
				{
					if (clickview.getId() == R.id.btnEnter)
					{
						String strUserCode = etUserCode.getText().toString();
						// An empty field is still passed on as an empty string, so the previous
						// user ID in CertManager is always overwritten.
						if (strUserCode != null && strUserCode.length() > 0)
						{
							certManager.setUserID(strUserCode);
						}
						else
						{
							certManager.setUserID("");
						}

						String strSerialNumber = etSerialNumber.getText().toString();
						if (strSerialNumber != null && strSerialNumber.length() > 0)
						{
							certManager.setUserPW(strSerialNumber);
						}
						else
						{
							certManager.setUserPW("");
						}

						etUserCode.clearFocus();
						etSerialNumber.clearFocus();

						// startAuthentication is called only after setUserID and setUserPW, so it
						// sees the values just entered.
						certManager.startAuthentication();
					}
				}
			}
		);

		// 4. Result message
		tvResult = (TextView)findViewById(R.id.tvResult);
	}

	private void loadLayoutSignDialog()
	{
		this.runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlSignDialog);
					layout.setVisibility(View.VISIBLE); 
				} 
			}
		);
	}

	private void dismissLayoutSignDialog()
	{
		this.runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					RelativeLayout layout = (RelativeLayout)findViewById(R.id.rlSignDialog);
					layout.setVisibility(View.GONE);
				} 
			}
		);
	}

	@Override
	public void onEventByCheckCert(int eventByCheckCert, String result)
	{
		// Stored before the switch so onResume sees every code, including ones that fall to
		// default.
		certManager.mIntEventType = eventByCheckCert;
		switch (eventByCheckCert)
		{
			// Failure codes clear both fields but leave them enabled so the user can type again.
			case CertManager.CERT_FAILED:
			{
				etUserCode.setText("");
				etSerialNumber.setText("");
				tvResult.setTextColor(Color.parseColor("#FF0000"));
				tvResult.setText(result);
			}
			break;

			case CertManager.CERT_INACTIVATE:
			case CertManager.CERT_ALREADY_ID:
			case CertManager.CERT_WRONG_PW:
			case CertManager.CERT_WRONG_ID:
			{
				etUserCode.setText("");
				etSerialNumber.setText("");
				tvResult.setTextColor(Color.parseColor("#FF0000"));
				tvResult.setText(result);
			}
			break;

			case CertManager.CERT_TRIAL_EXPIRED:
			{
				tvResult.setTextColor(Color.parseColor("#FF0000"));
				tvResult.setText(result);
			}
			break;

			// Keeps the entered values but locks input; for 1001 onResume resends the request on
			// the next resume.
			case CertManager.CERT_NETWORK_ERROR:
			case CertManager.CERT_DEVICE_NETWORK_ERROR:
			{
				etUserCode.setEnabled(false);
				etSerialNumber.setEnabled(false);
				btnEnter.setEnabled(false);

				tvResult.setTextColor(Color.parseColor("#FF0000"));
				tvResult.setText(result);
			}
			break;

			// Clears and re-enables everything with an empty message, returning the dialog to a
			// fresh state.
			case CertManager.CERT_CLEAR:
			{
				etUserCode.setText("");
				etSerialNumber.setText("");

				etUserCode.setEnabled(true);
				etSerialNumber.setEnabled(true);
				btnEnter.setEnabled(true);

				tvResult.setTextColor(Color.parseColor("#FF0000"));
				tvResult.setText("");
			}
			break;

			// 30-day expiry warning
			case CertManager.CERT_SUCCESS:
			{
				// Still inside the warning window: the fixed blue message shows on the sign-in
				// panel, and the return skips the panel swap below. Example: onCreate sends event
				// 5, the message stays for 3000 ms, then the delayed runnable opens the main panel
				// and hides the indicator.
				if (certManager.isWarningExpired())
				{
					etUserCode.setText("");
					etSerialNumber.setText("");

					etUserCode.setEnabled(false);
					etSerialNumber.setEnabled(false);
					btnEnter.setEnabled(false);

					tvResult.setTextColor(Color.parseColor("#0000FF"));
					tvResult.setText("This certification period remained 30 days.");

					// Handler() binds to the calling thread's Looper, so event 5 must be raised on
					// a thread that has one.
					new Handler().postDelayed
					(
						new Runnable()
						{
							@Override
							public void run()
							{
								dismissLayoutSignDialog();
								loadLayoutMainUI();
								certManager.hideIndicator();
							}
						},
						3000
					);
					return;
				}

				// Reached when the warning window has passed by now: the caller's message is shown
				// in blue, and the code below still opens the main panel.
				etUserCode.setText("");
				etSerialNumber.setText("");

				etUserCode.setEnabled(false);
				etSerialNumber.setEnabled(false);
				btnEnter.setEnabled(false);

				tvResult.setTextColor(Color.parseColor("#0000FF"));
				tvResult.setText(result);
			}
			break;

			case CertManager.CERT_USE_DEMO_KEY:
			{
				etUserCode.setText("");
				etSerialNumber.setText("");

				etUserCode.setEnabled(false);
				etSerialNumber.setEnabled(false);
				btnEnter.setEnabled(false);

				tvResult.setTextColor(Color.parseColor("#0000FF"));
				tvResult.setText(result);
			}
			break;

			case CertManager.CERT_WRONG_CFID:
			{
				etUserCode.setText("");
				etSerialNumber.setText("");

				etUserCode.setEnabled(false);
				etSerialNumber.setEnabled(false);
				btnEnter.setEnabled(false);

				tvResult.setTextColor(Color.parseColor("#FF0000"));
				tvResult.setText(result);
			}
			break;

			case CertManager.CERT_DATEMOVEBACK:
			{
				etUserCode.setEnabled(false);
				etSerialNumber.setEnabled(false);
				btnEnter.setEnabled(false);

				tvResult.setTextColor(Color.parseColor("#FF0000"));
				tvResult.setText(result);
			}
			break;

			default:
			break;
		}

		// Only codes 5 and 6 reach the main panel; every other code, including unhandled ones,
		// shows the sign-in panel. Example: 899 shows a red message and keeps the sign-in panel.
		if (eventByCheckCert == CertManager.CERT_SUCCESS ||
			eventByCheckCert == CertManager.CERT_USE_DEMO_KEY)
		{
			dismissLayoutSignDialog();
			loadLayoutMainUI();
		}
		else
		{
			dismissLayoutMainUI();
			loadLayoutSignDialog();
		}

		// Hides the indicator on every path except the early return for event 5, where the delayed
		// runnable hides it instead.
		certManager.hideIndicator();
	}
}
