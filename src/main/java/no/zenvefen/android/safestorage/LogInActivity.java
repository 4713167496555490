/*
 * Runs the whole sign-in and sign-up flow inside one activity, swapping layouts with
 * setContentView instead of starting new activities. onCreate picks one of three modes: a SAML web
 * page whose SAMLResponse is handed to SLClientService, a plain username and password form also
 * sent to that service, or the OAuth flow that opens on the intro wizard. In the OAuth flow each
 * screen checks its input on the main thread, runs loginOauth and SLServer calls in an AsyncTask,
 * and picks the next screen from the returned status code, with mOAuthAccessToken carrying the
 * token between steps. Most screens set mBackAction so Back returns to the previous screen, and
 * success paths end in finish(), which opens MainActivity. Service results arrive as broadcasts
 * that authReceiver handles only between onResume and onPause.
 */
package no.zenvefen.android.safestorage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.comoyo.capture.R;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.zenvefen.android.safestorage.LocalyticsContext.EventName;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on mApplication, mInstrumentation and showErrorMessage, which are not declared here and
 * so are inherited from SLActivity.
 */
public class LogInActivity extends SLActivity {

	private static final String TAG = "LogInActivity";
	/**
	 * Intent action compared in onCreate; when it started the activity, a successful service login
	 * also asks the service for a metadata update before finishing.
	 */
	public static final String REFRESH_ON_SUCCESS = "refresh_on_success";

	private WebView mWebView = null;
	private ProgressDialog mDialog;
	private IntentFilter mIntentFilter;
	private String oauthLoginURL;
	/**
	 * Set once in onCreate from the launch action and read only by authReceiver after an OK
	 * authentication broadcast.
	 */
	private boolean mRefreshOnSuccess = false;
	/**
	 * Access token parsed by the last loginOauth call that got a 200. It is written on AsyncTask
	 * background threads and read later by the same task or by a later screen such as
	 * insertPassword or the terms screen, so a second loginOauth call replaces it unless the
	 * caller saves it first, as verifyPhoneNumber does.
	 */
	protected String mOAuthAccessToken = null;
	
	private ViewPager mPager;
	private WizardPagerAdapter mPageAdapter;
	/**
	 * Handler for Back on the current screen; each screen method replaces it, and null sends Back
	 * to the WebView history or moves the task to the background.
	 */
	protected BackAction mBackAction;
	private RadioGroup mPagerIndicator;
	/**
	 * Analytics context of the current screen; setContentView ends and clears it, so only the
	 * intro wizard holds one while it is shown.
	 */
	private LocalyticsContext mLocalyticsContext;
	/**
	 * Counts clicks on the hidden button, but only clicks made while the pager is past its first
	 * page, because the increment sits after the short-circuit test.
	 */
	private int secretClickCount;
	SLServer mServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation request comes before super.onCreate so non-large screens are set to
		// portrait before anything else runs.
		if (!isLargeScreen())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);

		final String action = this.getIntent().getAction();
		Log.i(TAG, "Started with action = " + action);
		// Comparing with the constant first means a launch intent with no action gives false
		// instead of throwing.
		mRefreshOnSuccess = REFRESH_ON_SUCCESS.equals(action);

		final String samlLoginURL = getString(R.string.saml_login_url);
		oauthLoginURL = mApplication.getOauthLoginUrl();
		// A non-empty SAML URL resource wins over an OAuth URL; compareTo("") returns 0 only for
		// the empty string, so this is a non-empty test.
		if ((samlLoginURL != null) && (0 != samlLoginURL.compareTo(""))) { //SAML login
			createSAMLLogin(samlLoginURL);
		}
		else if ((oauthLoginURL != null) && (0 != oauthLoginURL.compareTo(""))) { //OAuth login
			// The OAuth flow opens on the intro wizard rather than the simple createOAuthLogin
			// form.
			loginOrSignUp();
		}
		else { // Old style regular basic user-name password login
			createUserNamePasswordLogin();
		}
		
		// The server client and progress dialog are created after the first screen is laid out;
		// the screens use them from click handlers and WebView callbacks, which run after onCreate
		// returns.
		mServer = new SLServer(this, false);
		SLServer.resetHostNames();

		mDialog = new ProgressDialog(this);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the spinner stays until hideProgressDialog is called from a task
		// result or from authReceiver.
		mDialog.setCancelable(false);
		
		// Clears the application cache on a separate thread so onCreate does not wait for it;
		// nothing joins or checks this thread.
		new Thread() {
			public void run() {
				mApplication.emptyCache();
			}
		}.start();

		// The filter is only built here; authReceiver is registered with it in onResume and
		// unregistered in onPause.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET");
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientBase.AUTHENTICATION");

	}
	
	/**
	 * Back handler set by each screen; onBackPressed calls it in place of the default behaviour.
	 */
	protected interface BackAction {
		public void onBack();
	}

	/**
	 * Sets the message and shows the shared spinner; callers that start an AsyncTask call this
	 * after execute(), which is fine because onPostExecute only runs on the main thread after the
	 * click handler returns.
	 */
	protected void showProgressDialog(String dialogText) {
		mDialog.setMessage(dialogText);
		mDialog.show();
	}

	/**
	 * Resolves a string resource id and passes the text to the String overload.
	 */
	protected void showProgressDialog(int dialogText) {
		showProgressDialog(getResources().getString(dialogText));
	}

	protected void hideProgressDialog() {
		SMLib.safeDialogDismiss(mDialog);
	}

	/**
	 * Fails only when the application reports CONNECT_OFF, and shows the connection error itself,
	 * so callers just return without doing anything on false.
	 */
	protected boolean connectionOK() {

		boolean connection_ok = true;

		if (mApplication.connectionType() == SLApplication.CONNECT_OFF) {
			connection_ok = false;
			showErrorMessage(R.string.inadequate_internet_connection);
		}

		return connection_ok;
	}

	/**
	 * Null-safe email check using the platform email pattern; an empty string does not match, so
	 * it gives false.
	 */
	protected boolean emailOK(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Accepts one or more ASCII digits and nothing else: "912345" passes, while "+47912345", "91
	 * 23 45" and "" fail.
	 */
	protected boolean phoneNumberOK(String phoneNumber) {
		return phoneNumber != null && phoneNumber.matches("\\d+");
	}

	/**
	 * Accepts codes of at least four digits: "1234" and "123456" pass, "123" and "12a4" fail.
	 */
	protected boolean pinOK(String pin) {
		return pin != null && pin.matches("\\d{4,}");
	}

	/**
	 * Basic login: credentials go straight to SLClientService with INITIAL_AUTHENTICATE, and the
	 * outcome comes back as an AUTHENTICATION broadcast handled by authReceiver.
	 */
	protected void createUserNamePasswordLogin() {

		setContentView(R.layout.login_layout);

		// Setup log in button
		Button button = (Button) findViewById(R.id.LogInButton);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// If the button is pushed, log in
				EditText temp;
				temp = (EditText) findViewById(R.id.UsernameData);
				final String username = temp.getText().toString();

				temp = (EditText) findViewById(R.id.PasswordData);
				final String password = temp.getText().toString();

				Intent i = new Intent(v.getContext(), SLClientService.class);
				i.putExtra("Action", SLClientBase.Action.INITIAL_AUTHENTICATE);
				i.putExtra("username", username);
				i.putExtra("password", password);
				startService(i);

				// The spinner stays up until authReceiver hides it when the service broadcasts its
				// result.
				showProgressDialog(R.string.dialog_authenticate_message);
			}
		});

	}
	
	/**
	 * Performs an OAuth password grant against oauthLoginURL and returns the HTTP status code. On
	 * 200 it stores the access token in mOAuthAccessToken and hands the refresh token to the
	 * application; other codes leave mOAuthAccessToken unchanged. It blocks on the network, so
	 * callers run it inside doInBackground. With isPin true the password is the SMS code and an
	 * extra form field marks the request as a PIN login.
	 */
	protected int loginOauth(String username, String password, boolean isPin) throws ClientProtocolException, IOException, org.json.JSONException {

		HttpClient httpclient = new DefaultHttpClient();
		Log.d(TAG, "OAuthenticating against " + oauthLoginURL);
		HttpPost http_post = new HttpPost(oauthLoginURL);
		http_post.addHeader("Accept", "application/json");
		http_post.addHeader("Content-type", "application/x-www-form-urlencoded"); 
		http_post.addHeader("Connection", "Keep-alive");
		
		// The client itself is identified with HTTP Basic auth built from the oauth_client_id
		// resource and the application's OAuth password; the user's credentials travel separately
		// in the form body.
		BasicScheme bs = new BasicScheme();
		Header h;
		try {
			
			UsernamePasswordCredentials cs = new UsernamePasswordCredentials(getString(R.string.oauth_client_id), mApplication.getOauthLoginPassword());
			h = bs.authenticate(cs,http_post);
			
		} catch (AuthenticationException e) {
			// A failure to build the Basic header is a configuration fault, so it is raised
			// unchecked rather than returned as a status code.
			throw new RuntimeException("Config failure. Could not make a sensible basic authentication." + getString(R.string.oauth_client_id));
		}
		
		http_post.addHeader(h);
		
		// Logs every header but replaces the Authorization value with a placeholder so the client
		// credentials are kept out of the log.
		Log.d(TAG, "Headers:");
		for (Header header : http_post.getAllHeaders())
			Log.d(TAG, header.getName() + " " + ("Authorization".equalsIgnoreCase(header.getName()) ? "<hidden>" : header.getValue()));
		
		// Form for the password grant: grant_type, username, password and a fixed scope, sent
		// URL-encoded as UTF-8.
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "password"));
		form.add(new BasicNameValuePair("username", username));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("scope", "netlife.capture"));
		
		// In PIN mode the username is the MSISDN and the password is the verification code.
		if (isPin)
			form.add(new BasicNameValuePair("telenordigital_authentication_method","pin"));

		String form_data = URLEncodedUtils.format(form, HTTP.UTF_8);
		StringEntity se;
		se = new StringEntity(form_data);
		
		http_post.setEntity(se);

		int status_code;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {

			HttpResponse resp = httpclient.execute(http_post);
			status_code = resp.getStatusLine().getStatusCode();

			HttpEntity entity = resp.getEntity();
			// The body is read for every status, but only its length is logged, and it is parsed
			// only when the status is 200.
			if (entity != null) {
				entity.writeTo(data);
				String body = data.toString();
				Log.d(TAG,"Body from OAuth: " + body.length() + " characters");
				if (status_code == 200) {
					JSONObject auth_data = new JSONObject(body);
					// getString throws JSONException if the 200 body lacks access_token or
					// refresh_token; the refresh token is then never stored, and callers map the
					// exception to their 900 case.
					mOAuthAccessToken = auth_data.getString("access_token");
					String refresh_token = auth_data.getString("refresh_token");
					mApplication.setRefreshToken(refresh_token);
				}

			} else {
				// A response without a body is reported as 500, which callers treat as an
				// unexpected failure.
				status_code = 500;
			}

		} finally {
			// Closing the in-memory buffer runs on every path, including when execute or parsing
			// throws.
			if (data != null)
				data.close();
		}

		return status_code;
	}


	/**
	 * Shared failure dialog for OAuth logins; also sends the wrong_password_email analytics event.
	 */
	protected void showOauthUnauthorizedDialog() {
		// Fail
		AlertDialog.Builder builder = new AlertDialog.Builder(LogInActivity.this);
		builder.setTitle(R.string.login_wrong_username_or_password_title);
		builder.setMessage(R.string.login_wrong_username_or_password_message);
		builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
		mInstrumentation.sendActionEvent("wrong_password_email");
	}

	/**
	 * Failure dialog for the PIN screens, used when the code was rejected without an exception.
	 */
	protected void showWrongPinCodeDialog() {
		// Fail
		AlertDialog.Builder builder = new AlertDialog.Builder(LogInActivity.this);
		builder.setTitle(R.string.login_wrong_pin_code_title);
		builder.setMessage(R.string.login_wrong_pin_code_message);
		builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
		mInstrumentation.sendActionEvent("wrong_pin_entered");
	}
	
	/**
	 * Offers to switch to the login screen with the same country code and number filled in, with
	 * the screen opening in phone-number mode.
	 */
	protected void showPhoneNumberAllreadyRegisteredDialog(final String countryCode, final String phoneNumber) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LogInActivity.this);
		builder.setTitle(R.string.phone_number_allready_registered_dialog_title);
		builder.setMessage(R.string.phone_number_allready_registered_dialog_message);
		
		builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				loginWithUsernameOrPhoneNumber(countryCode, phoneNumber);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Explains that the number is not supported; "learn more" opens the server-supplied errorUrl,
	 * or the resource URL when that is empty or cannot be parsed.
	 */
	protected void showUnsupportedMsisdnDialog(final String errorUrl) {
		mInstrumentation.sendActionEvent("alert_error_MSISDN");
		AlertDialog.Builder builder = new AlertDialog.Builder(LogInActivity.this);
		builder.setMessage(R.string.register_unsupported_msisdn_message);
		builder.setPositiveButton(R.string.learn_more, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mInstrumentation.sendActionEvent("alert_error_MSISDN_ok");
				dialog.dismiss();
				Uri uri = null;
				try {
					if (!SLUtil.isEmpty(errorUrl))
						uri = Uri.parse(errorUrl);
				} catch (Exception e){};
				if (uri == null)
					uri = Uri.parse(getString(R.string.register_unsupported_msisdn_url));
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(uri);
				startActivity(i);
			}
		});

		builder.setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mInstrumentation.sendActionEvent("alert_error_MSISDN_cancel");
				dialog.dismiss();
			}
		});
		
		builder.show();

		
	}

	/**
	 * Password grant for the simple OAuth form. Nothing happens without a connection; otherwise
	 * the grant runs in the background and the spinner is shown.
	 */
	protected void oAuthLogin(final String username, final String password) {
		
		if (connectionOK()) {
			new AsyncTask<Void, Void, Integer>() {
				private int mErrorMessage = 0;
				@Override
				protected Integer doInBackground(Void... arg0) { 
					
					// 900 is this task's own marker for an exception, set together with
					// mErrorMessage so onPostExecute can show the matching text.
					int status_code;
					try {
						status_code = loginOauth(username,password, false);

					} catch (ClientProtocolException e) {
						e.printStackTrace();
						mErrorMessage = R.string.protocol_failure_message;
						status_code = 900;
					} catch (IOException e) {
						e.printStackTrace();
						mErrorMessage = R.string.io_failure_message;
						status_code = 900;
					} catch (org.json.JSONException e) {
						mErrorMessage = R.string.invalid_json_message;
						status_code = 900;
						e.printStackTrace();
					}
					
					return status_code;
				}

				@Override
				protected void onPostExecute(Integer status_code) {

					// On 200 the token is handed to SLClientService as the password with the fixed
					// username "oauth_token"; the spinner is left up for authReceiver to hide when
					// the service broadcasts its result.
					if (status_code == 200) {
						Intent i = new Intent(LogInActivity.this, SLClientService.class);
						i.putExtra("Action", SLClientBase.Action.INITIAL_AUTHENTICATE);
						i.putExtra("username", "oauth_token");
						i.putExtra("password", mOAuthAccessToken);
						startService(i);
					} else {
						hideProgressDialog();

						// 400 and 401 from the token endpoint both mean the credentials were
						// refused; any other code, such as 500 for an empty response, gets the
						// generic message with the code in it.
						if ((status_code == 400) || (status_code == 401)) {
							showOauthUnauthorizedDialog();
						} else if (status_code == 900){
							showErrorMessage(mErrorMessage);
						} else {
							showErrorMessage("Unexpected code returned by OAuth (" + status_code + ")");
						}
					}


				}


			}.execute();

			showProgressDialog(R.string.dialog_authenticate_message);
		}
	}
	
	/**
	 * Simple OAuth form: the forgotten-password text is rendered from HTML with clickable links,
	 * and the login button reads both fields and calls oAuthLogin.
	 */
	protected void createOAuthLogin(String o_auth_login_url) {
		setContentView(R.layout.login_layout);
		Log.i(TAG,"Preparing OAuth login.");
		
		TextView forgot = (TextView) findViewById(R.id.LogInForgotPassword);
		forgot.setText(Html.fromHtml(getString(R.string.forgotten_password_with_link)));
		forgot.setMovementMethod( LinkMovementMethod.getInstance() );
		
		findViewById(R.id.LogInButton).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {


				// If the button is pushed, log in
				EditText temp;
				temp = (EditText) findViewById(R.id.UsernameData);
				final String username = temp.getText().toString();

				temp = (EditText) findViewById(R.id.PasswordData);
				final String password = temp.getText().toString();

				oAuthLogin(username, password);


			}
		});
		
	}

	/**
	 * Null check needed because only the intro wizard sets a context; on other screens resume and
	 * pause do nothing here.
	 */
	private void localyticsEnter() {
		if (mLocalyticsContext != null)
			mLocalyticsContext.enter();
	}

	private void localyticsLeave() {
		if (mLocalyticsContext != null)
			mLocalyticsContext.leave();
	}
	
// Shows the intro wizard. Its layout's id is login_signup_or_login
	protected void loginOrSignUp() {
		// Back on the intro screen has no handler, so onBackPressed falls through to moving the
		// task to the background.
		mBackAction = null;

		// setContentView must come before the new analytics context is created, because the
		// overridden setContentView leaves and clears mLocalyticsContext; done the other way
		// round, the fresh context would be dropped at once.
		setContentView(R.layout.login_signup_or_login);

		// Kept in a final local because the page listener below refers to this context even after
		// mLocalyticsContext is cleared by a later screen change.
		LocalyticsContext localyticsContext = new LocalyticsContext(EventName.INTRO_SCREEN_VIEWED);
		mLocalyticsContext = localyticsContext;
		mLocalyticsContext.enter();

		findViewById(R.id.Signup).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				signup(null, null);
			}
		});

		findViewById(R.id.LoginWithUser).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				loginWithUsernameOrPhoneNumber(null, null);
			}
		});
		
		// Hidden button: every eighth click past the first page offers the developer options
		findViewById(R.id.SecretButton).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				if (mPager.getCurrentItem() > 0 && ++secretClickCount % 8 == 0)
					startSettingsDialog();
			}
		});

		// The adapter hands out views that already exist in the layout, so all three pages come
		// from login_signup_or_login itself.
		mPageAdapter = new WizardPagerAdapter();
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mPageAdapter);
		// With three pages, keeping two on either side of the current one leaves every page
		// attached, so pages are not torn down and rebuilt while swiping.
		mPager.setOffscreenPageLimit(2);
		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the radio indicator in step with swipes and records analytics; page 1
				// sends only its pageview, while pages 2 and 3 also pass their number to maxAttr.
				switch (position) {
				case 0:
					mPagerIndicator.check(R.id.pager_indicator_1);
					mInstrumentation.sendActionEvent("pageview_start_screen_tutorial1");
					break;
				case 1:
					mPagerIndicator.check(R.id.pager_indicator_2);
					mInstrumentation.sendActionEvent("pageview_start_screen_tutorial2");
					localyticsContext.maxAttr(LocalyticsContext.AttrName.INTRO_IMAGE_REACHED, 2);
					break;
				case 2:
					mPagerIndicator.check(R.id.pager_indicator_3);
					mInstrumentation.sendActionEvent("pageview_start_screen_tutorial3");
					localyticsContext.maxAttr(LocalyticsContext.AttrName.INTRO_IMAGE_REACHED, 3);
					break;
				}
			}
		});

		// The first tutorial pageview is sent here for the page the wizard opens on, since the
		// listener above is only triggered by a page change.
		mInstrumentation.sendActionEvent("pageview_start_screen_tutorial1");

		// Assigned after the pager listener is installed; that listener reads this field only when
		// a page changes, by which point it is set.
		mPagerIndicator = (RadioGroup) findViewById(R.id.pager_indicator);
		mPagerIndicator.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Tapping an indicator moves the pager, which makes the listener above check the
				// same button again, keeping both controls in agreement.
				if (checkedId == R.id.pager_indicator_1) mPager.setCurrentItem(0); else
					if (checkedId == R.id.pager_indicator_2) mPager.setCurrentItem(1); else
						if (checkedId == R.id.pager_indicator_3) mPager.setCurrentItem(2);
			}
		});

		mInstrumentation.sendScreenEvent("start_screen");
	}
	
	/**
	 * Pager adapter over the three fixed page views in the intro layout rather than inflated
	 * views.
	 */
	class WizardPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(View container, int position) {
			int resId = 0;

			switch (position) {
			case 0:
				resId = R.id.first_page;
				break;
			case 1:
				resId = R.id.second_page;
				break;
			case 2:
				resId = R.id.third_page;
				break;
			}

			// Returns the existing page view found by id and does not add it to the container, so
			// the pages must already be children of the pager in the layout; a position outside 0
			// to 2 looks up id 0.
			return findViewById(resId);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			// Must match the three cases in instantiateItem and the three radio indicators.
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}
	}
	
	/**
	 * Confirmation before opening SettingsActivity with the developer options shown; it cannot be
	 * dismissed without choosing yes or no.
	 */
	private void startSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(android.R.drawable.stat_sys_warning);
		builder.setTitle("Show developer/debug options?");
		builder.setCancelable(false);
		builder.setMessage("Using the developer/debug options may cause the application to behave unexpectedly or crash. " +
				"Are you sure you want to show these options?");
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent i = new Intent(LogInActivity.this, SettingsActivity.class);
				// Boolean extra read by SettingsActivity to show its hidden options.
				i.putExtra("no.zenvefen.android.safestorage.EXTRA_IS_SECRET", true);
				startActivity(i);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		builder.show();

	}

	private String getPhoneNumber() {
        return null;
	}

	/**
	 * Fills an email field from the device accounts whose names are valid emails: the first one
	 * becomes the text and all of them are offered in the drop-down. A valid defaultValue then
	 * replaces that text; with no matching accounts and no valid default the field is left as it
	 * was.
	 */
	private void initEmailField(final AutoCompleteTextView view, String defaultValue) {
        
		ArrayList<String> addresses = new ArrayList<String>();
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccounts();
		for (Account account : accounts) {
			if (emailOK(account.name))
				addresses.add(account.name);
		}

		if (addresses.size() != 0) {
			view.setText(addresses.get(0));
			view.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, addresses));
		}
		
        if (defaultValue != null && emailOK(defaultValue))
            view.setText(defaultValue);

	}
	
    /**
     * Sets up a country calling code field that shows the SIM country code as a hint and keeps a
     * leading "+" on the text. With a default the field starts with it and falls back to it when
     * left empty; without one the field may stay empty so the hint shows.
     */
    private void initCountryCodeField(final EditText countryCodeField,
                                      final String defaultValue) {
        // The hint is only a suggestion; click handlers that read this field substitute the same
        // SIM code themselves when it is empty.
        countryCodeField.setHint("+" + mApplication.getSimCountryCallingCode());
        if (defaultValue != null) {
            countryCodeField.setText(defaultValue);
            countryCodeField.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // All "+" signs are stripped before the check, so on leaving the field
                        // "47" and "++47" both become "+47", and a lone "+" counts as empty.
                        String countryCode =
                            countryCodeField.getText().toString().replace("+", "");
                        if (!hasFocus) {
                            if (countryCode.equals(""))
                                countryCodeField.setText(defaultValue);
                            else
                                countryCodeField.setText("+" + countryCode);
                        }
                    }
                });

        } else {
            // Without a default, focusing an empty field types "+" for the user, and leaving it
            // with nothing but "+" clears it again so the hint returns.
            countryCodeField.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        String countryCode =
                            countryCodeField.getText().toString().replace("+", "");
                        if (hasFocus) {
                            if (countryCode.equals(""))
                                countryCodeField.setText("+");
                        } else {
                            if (countryCode.equals(""))
                                countryCodeField.setText(null);
                            else
                                countryCodeField.setText("+" + countryCode); 
                        }
                        // set cursor to last position
                        countryCodeField.setSelection(countryCodeField.getText().toString().length());
                    }
                });
        }
    }

	/**
	 * Focusing the field alone may not raise the soft keyboard, so it is also asked for
	 * implicitly.
	 */
	final void setKeyboardFocus(EditText field) {

		field.requestFocus();
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);

	}

	// Shows the signup screen. Its layout's id is login_signup
	protected void signup(final String countryCode, final String phoneNumber) {

		// Sign-up screen: country code, phone number and email are checked locally, the MSISDN is
		// registered with the server, and a PIN verification screen follows. Back returns to the
		// intro wizard.
		setContentView(R.layout.login_signup);

        // This may hide the footer if the screen becomes too narrow
		setupFooterHiding();

		TextView signup_terms_link = (TextView) findViewById(R.id.SignupText);

		signup_terms_link.setText( Html.fromHtml(getString(R.string.signup_tos_accept_text_with_link)));
		signup_terms_link.setMovementMethod( LinkMovementMethod.getInstance() );

		// The click listener only records analytics; opening the terms link is handled by the link
		// movement method set above.
		signup_terms_link.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mInstrumentation.sendActionEvent("pageview_terms_of_service");
			} 
		}); 
		

		final EditText countryCodeField  = (EditText) findViewById(R.id.CountryCode);
		initCountryCodeField(countryCodeField, countryCode);

		final EditText phoneNumberField = (EditText) findViewById(R.id.PhoneNumber);

		final AutoCompleteTextView emailField = (AutoCompleteTextView) findViewById(R.id.Email);
		// No default email is given, so the field is only prefilled from device accounts.
		initEmailField(emailField, null);
		
		final String simNumber = getPhoneNumber();

		// A valid number passed in, for example when returning from the PIN screen, takes
		// precedence over the SIM number; focus goes to the first field the user still has to
		// fill.
		if (phoneNumberOK(phoneNumber)) {
			phoneNumberField.setText(phoneNumber);
			setKeyboardFocus(emailField);
		} else if (phoneNumberOK(simNumber)) {
			phoneNumberField.setText(simNumber);
			setKeyboardFocus(emailField);
		} else {
			setKeyboardFocus(phoneNumberField);
		}
		
		// The listener fields start from the method arguments but are overwritten on each click,
		// so the result handlers below see what was typed at that click.
		findViewById(R.id.Signup).setOnClickListener( new OnClickListener() {
			private String mCountryCode = countryCode;
			private String mPhoneNumber = phoneNumber;

			public void onClick(View v) {
				// An empty field falls back to the SIM country code, matching the hint; for
				// example an empty field on a SIM from country 47 sends "47".
				mCountryCode = countryCodeField.getText().toString().replace("+", "");
				if (mCountryCode == null || mCountryCode.equals(""))
					mCountryCode = mApplication.getSimCountryCallingCode();
				mPhoneNumber = phoneNumberField.getText().toString();
				// Built before validation so the background task can capture it; it is only used
				// once every check below has passed.
				final String msisdn = makeMSISDN(mCountryCode, mPhoneNumber);
				final String email = emailField.getText().toString().trim();
				
				// Checks run in field order and only the first failing field gets an error, so the
				// user fixes one field per attempt.
				if (!CountryCallingCodes.validateCCode(mCountryCode)) {
					countryCodeField.setError(getString(R.string.invalid_country_calling_code));
				} else if (!phoneNumberOK(mPhoneNumber)) {
					phoneNumberField.setError(getString(R.string.invalid_phone_number));
				} else if (!emailOK(email)) {
					emailField.setError(getString(R.string.invalid_email_address));
				} else if (connectionOK()) {
                                    mInstrumentation.setCountryCode(countryCode);
                                    mApplication.setCountryCallingCode(countryCode);
					mInstrumentation.setEmail(email);
					mInstrumentation.setMsisdn(msisdn);
					new AsyncTask<Void, Void, Integer>() {
						@Override
						protected Integer doInBackground(Void... params) {
							// register returns one of the SLServer result codes handled below.
							return mServer.register(msisdn);
						}

						@Override
						protected void onPostExecute(Integer result) {
							hideProgressDialog();

							// Results without a case, such as OK, only hide the spinner and leave
							// the form as it is.
							switch (result) {
							case SLServer.INVALID_MSISDN:
								phoneNumberField.setError(getString(R.string.invalid_phone_number));
								break;

							case SLServer.USER_ALREADY_EXISTS:
								// The dialog gets the typed values while the field is cleared, so
								// choosing login carries the number over to the login screen.
								showPhoneNumberAllreadyRegisteredDialog(mCountryCode, mPhoneNumber);
								phoneNumberField.setText("");
								setKeyboardFocus(phoneNumberField);
								Log.i(TAG, "Showing user already exists dialog.");
								break;

							case SLServer.MSISDN_TOKEN_MISSING:
								phoneNumberField.setError(getString(R.string.invalid_phone_number));
								setKeyboardFocus(phoneNumberField);
								break;

							// The server has sent a PIN to the number; the next screen verifies it
							// and registers the email entered here.
							case SLServer.PIN_VERIFICATION_NEEDED:
								insertVerificationCode(mCountryCode, mPhoneNumber, email);
								break;

							case SLServer.UNKNOWN_REPLY:
								showErrorMessage("Unexpected reply from server");
								break;

							case SLServer.SERVER_BUSY:
								SMLib.showServerBusyDialog(LogInActivity.this);
								break;

							case SLServer.UNSUPPORTED_MSISDN:
								// getErrorUrl is read after register returns, so it reflects this
								// reply.
								showUnsupportedMsisdnDialog(mServer.getErrorUrl());
								setKeyboardFocus(phoneNumberField);
								break;
							}
						}
					}.execute();
					showProgressDialog(R.string.progress_text_sigining_up);
				}
			}
		});

		mInstrumentation.sendScreenEvent("signup");
		// Back from sign-up always returns to the intro wizard.
		mBackAction = new BackAction() {
			@Override
			public void onBack() {
				mInstrumentation.sendActionEvent("pressed_back_from_signup");
				loginOrSignUp();
			}
		}; 

	}
	
	/**
	 * Login screen with two modes, email or phone number, sharing one password field; the
	 * visibility of the email field decides which mode the Next button uses. A non-null
	 * phoneNumber opens it in phone mode with that number.
	 */
	protected void loginWithUsernameOrPhoneNumber(final String countryCode, final String phoneNumber) {
		setContentView(R.layout.login_with_email_or_phone_number);
        
		// This may hide the footer if the screen becomes too narrow
		setupFooterHiding();
		final TextView loginWithOther = (TextView) findViewById(R.id.LogInWithOther);
		// In email mode the toggle offers phone login; the label is flipped whenever the mode
		// changes.
		loginWithOther.setText(R.string.login_with_phone_number);
		
		final AutoCompleteTextView UsernameField  = (AutoCompleteTextView) findViewById(R.id.UsernameData);
		initEmailField(UsernameField, null);
		setKeyboardFocus(UsernameField);
		
		final LinearLayout phoneLoginCredentials = (LinearLayout) findViewById(R.id.PhoneLoginCredentials);
		final EditText countryCodeField = (EditText) findViewById(R.id.CountryCode);
        initCountryCodeField(countryCodeField, countryCode);
		final EditText phoneNumberField = (EditText) findViewById(R.id.PhoneNumber);
		
		// Phone mode is entered here when the number came from a previous screen, and the MSISDN
		// and country code are recorded before the user has entered anything.
		if (phoneNumber != null) {
			phoneNumberField.setText(phoneNumber);
			UsernameField.setVisibility(View.GONE);
			phoneLoginCredentials.setVisibility(View.VISIBLE);
			setKeyboardFocus(phoneNumberField);
			loginWithOther.setText(R.string.login_with_email);
			mInstrumentation.setMsisdn(makeMSISDN(countryCode, phoneNumber));
			mInstrumentation.setCountryCode(countryCode);
			mApplication.setCountryCallingCode(countryCode);
			mInstrumentation.sendScreenEvent("login_msisdn");
		} else {
			phoneNumberField.setText(getPhoneNumber());
			mInstrumentation.sendScreenEvent("login_email");
		}

		// Switches between the two modes by swapping which input group is visible, moving focus
		// and relabelling the toggle.
		loginWithOther.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (View.VISIBLE == UsernameField.getVisibility()) {
					UsernameField.setVisibility(View.GONE);
					phoneLoginCredentials.setVisibility(View.VISIBLE);
					setKeyboardFocus(phoneNumberField);
					loginWithOther.setText(R.string.login_with_email);
					mInstrumentation.sendScreenEvent("login_msisdn");
				}
				else {
					UsernameField.setVisibility(View.VISIBLE);
					phoneLoginCredentials.setVisibility(View.GONE);
					setKeyboardFocus(UsernameField);
					loginWithOther.setText(R.string.login_with_phone_number);
					mInstrumentation.sendScreenEvent("login_email");
				}
			}
		});
		
		// Leads to the reset screen, whose Back returns to this login screen in email mode.
		findViewById(R.id.LogInForgotPassword).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				mInstrumentation.sendActionEvent("pressed_missing_password");
				resetPasswordInLogin();
			}
		});
		final EditText passwordData = (EditText) findViewById(R.id.PasswordData);
		// countryCode and phoneNumber here are listener fields that hide the method arguments;
		// they hold the values read at the last click and are passed on when the server asks for
		// sign-up or PIN verification.
		findViewById(R.id.Next).setOnClickListener(new OnClickListener() {
			String countryCode= null;
			String phoneNumber=  null;
			public void onClick(View v) {
				final String password = passwordData.getText().toString();
				String account_name = null;
				// account_name stays null when any check fails, which stops the login below.
				if (View.VISIBLE == UsernameField.getVisibility()) {
					Log.i(TAG,"Login in with username.");
					final String username = UsernameField.getText().toString().trim();
					if (!emailOK(username)) {
						UsernameField.setError(getString(R.string.invalid_email_address));
					} else if ( password == null || password.equals("")) {
						passwordData.setError(getString(R.string.missing_password));
					} else {
						account_name = username;
						mInstrumentation.setEmail(account_name);
					}
				}
				else {
					Log.i(TAG,"Login in with phone number.");
					// An empty country code falls back to the SIM code, then the MSISDN is built
					// from the digits: country "47" and "0912345" give "47912345".
					countryCode = ((EditText) findViewById(R.id.CountryCode)).getText().toString().replace("+", "");
					if (countryCode == null || countryCode.equals(""))
						countryCode = mApplication.getSimCountryCallingCode();
					phoneNumber = phoneNumberField.getText().toString();
					if (!CountryCallingCodes.validateCCode(countryCode)) {
						countryCodeField.setError(getString(R.string.invalid_country_calling_code));
					} else if (!phoneNumberOK(phoneNumber)) {
						phoneNumberField.setError(getString(R.string.invalid_phone_number));
					} else if (password == null || password.equals("")) {
						passwordData.setError(getString(R.string.missing_password));;
					} else {
						account_name = makeMSISDN(countryCode, phoneNumber);
						mInstrumentation.setMsisdn(account_name);
						mInstrumentation.setCountryCode(countryCode);
					}
				}
				// Runs only after validation produced an account name and a connection is
				// available.
				if (account_name != null && connectionOK()) {
					// Login
					new AsyncTask<String, Void, Integer>() {
						private int mErrorMessage = 0;

						@Override
						protected Integer doInBackground(String... arg0) {
							final String account_name = arg0[0];
							int last_login_code;
							try {
								// Email and phone login both use the password grant; the account
								// name is the email or the MSISDN.
								last_login_code = loginOauth(account_name, password, false);
			
							} catch (ClientProtocolException e) {
								e.printStackTrace();
								mErrorMessage = R.string.protocol_failure_message;
								last_login_code = 900;
							} catch (IOException e) {
								e.printStackTrace();
								mErrorMessage = R.string.io_failure_message;
								last_login_code = 900;
							} catch (org.json.JSONException e) {
								mErrorMessage = R.string.invalid_json_message;
								last_login_code = 900;
								e.printStackTrace();
							}

							// Result codes from SLServer and HTTP status codes flow through the
							// same Integer; codes that match no case below fall to the default
							// branch.
							if (last_login_code == 200) {
								return mServer.login(mOAuthAccessToken, null, false);
							} else if (last_login_code == 400 && phoneLoginCredentials.getVisibility() == View.VISIBLE) {
								return mServer.register(account_name);
							}
							return last_login_code;
						}

						@Override
						protected void onPostExecute(Integer result) {
							hideProgressDialog();
							// Picks the next step from the server or OAuth result; only OK ends
							// the activity.
							switch (result) {
							case SLServer.OK:
								mInstrumentation.sendActionEvent("login_complete");
								LocalyticsHelper.getInstance().tagEvent(EventName.LOG_IN_COMPLETED);
								finish();
								break;

							case SLServer.INVALID_MSISDN:
								phoneNumberField.setError(getString(R.string.invalid_phone_number));
								break;

							// Here USER_ALREADY_EXISTS can only come from the register call made
							// after a 400, so it is shown as a wrong password.
							case SLServer.USER_ALREADY_EXISTS:
								showOauthUnauthorizedDialog();
								break;

							// The account has no email, so the user is moved to sign-up with the
							// number entered here.
							case SLServer.USER_MISSING_EMAIL:
								showErrorMessage("Please signup with email.");
								signup(countryCode, phoneNumber);
								break;

							case SLServer.TOS_NOT_ACCEPTED:
								// Passing null means the terms screen logs in with the email token
								// in mOAuthAccessToken alone.
								acceptTermsAndConditionsAfterLogin(null); // No msisdn access-token
								break;

							case SLServer.PIN_VERIFICATION_NEEDED:
								insertVerificationCodeAndEmail(countryCode, phoneNumber);
								break;

							case SLServer.OAUTH_TOKEN_REJECTED:
								showErrorMessage("oauth token rejected");
								break;

							// The account has no phone number yet, so the user is asked to
							// register one.
							case SLServer.MISSING_MSISDN:
								registerMSISDN();
								break;

							case SLServer.SERVER_BUSY:
								SMLib.showServerBusyDialog(LogInActivity.this);
								break;

							case SLServer.UNSUPPORTED_MSISDN:
								showUnsupportedMsisdnDialog(mServer.getErrorUrl());
								setKeyboardFocus(phoneNumberField);
								break;

							// A nonzero mErrorMessage means an exception; otherwise the code was a
							// refusal such as 400 or 401, or some other unmatched code.
							default:
								if (mErrorMessage != 0)
									showErrorMessage(mErrorMessage);
								else {
									showOauthUnauthorizedDialog();
									Log.i(TAG,"OAuth failed with " + result);
								}
							}
						}

					}.execute(account_name);

					showProgressDialog(R.string.dialog_authenticate_message);
				}
			}
		});
		mBackAction = new BackAction() {
			@Override
			public void onBack() {
				mInstrumentation.sendActionEvent("pressed_back_from_login");
				loginOrSignUp();
			}
		}; 
	}


	/**
	 * Joins the country code with the number after stripping leading zeros, while the lookahead
	 * keeps a lone "0" intact: ("47", "00912") gives "47912" and ("47", "0") gives "470".
	 */
	protected String makeMSISDN(String countryCode, String phoneNumber) {
		return countryCode + phoneNumber.replaceFirst("^0+(?!$)", "");
	}


	/**
	 * Shows no dialog: it sends the sign-up analytics events and finishes, and finish() opens
	 * MainActivity.
	 */
	protected void showRegisterSuccessDialog() {
		mInstrumentation.sendActionEvent("signup_complete");
		LocalyticsHelper.getInstance().tagEvent(EventName.SIGN_UP_COMPLETED);
		finish();
	}
	
	// Verifies the pin code sent to the phone number. Also registers the users email with the pin code (if valid).
	protected void insertVerificationCode(final String countryCode, final String phoneNumber, final String email) {
		// The MSISDN is fixed when the screen opens, so the PIN is always checked against the
		// number entered on the sign-up screen.
		final String msisdn = makeMSISDN(countryCode, phoneNumber);
		setContentView(R.layout.login_insert_verification_code);

		final EditText verificationField = (EditText) findViewById(R.id.VerificationCode);
		setKeyboardFocus(verificationField);

        // The analytics and application country code are updated as soon as this screen opens,
        // before any PIN is entered.
        mInstrumentation.setMsisdn(msisdn);
        mInstrumentation.setCountryCode(countryCode);
        mApplication.setCountryCallingCode(countryCode);
		mInstrumentation.setEmail(email);

		findViewById(R.id.Next).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				mInstrumentation.sendActionEvent("pressed_verify_pin");
				final String verificationCode = verificationField.getText().toString();
				// The code is not trimmed here, so a space typed after the digits fails the check.
				if (!pinOK(verificationCode)) {
					verificationField.setError("Invalid code");
				} else {
					if (connectionOK()) {
						new AsyncTask<Void, Void, Integer>() {
							private int mErrorMessage = 0;

							@Override
							protected Integer doInBackground(Void... params) {
								int status_code;
								try {
									// A PIN login: the MSISDN is the username and the code the
									// password, and a 200 leaves the phone's token in
									// mOAuthAccessToken.
									status_code = loginOauth(msisdn, verificationCode, true);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
									mErrorMessage = R.string.protocol_failure_message;
									status_code = 900;
								} catch (IOException e) {
									e.printStackTrace();
									mErrorMessage = R.string.io_failure_message;
									status_code = 900;
								} catch (org.json.JSONException e) {
									mErrorMessage = R.string.invalid_json_message;
									status_code = 900;
									e.printStackTrace();
								}
								
								// The PIN was accepted, so the email from sign-up is registered
								// using the phone token.
								if (status_code == 200) {
									mInstrumentation.sendActionEvent("sms-pin_verified");
									return mServer.registerWithPin(email, mOAuthAccessToken);
								} else
									return status_code;
							}

							@Override
							protected void onPostExecute(Integer result) {
								hideProgressDialog();

								switch (result) {
								case SLServer.OK:
									showRegisterSuccessDialog();
									break;

								// The email already has an account; the user enters its password,
								// and the phone token is passed on so it can be attached at login.
								case SLServer.USER_ALREADY_EXISTS:
									insertPassword(msisdn, email, mOAuthAccessToken);
									break;

								// Email problems send the user back to sign-up with the same
								// number prefilled.
								case SLServer.INVALID_EMAIL:
								case SLServer.EMAIL_MISSING:
								case SLServer.NONEXISTING_EMAIL:
									showErrorMessage(R.string.invalid_email_address);
									signup(countryCode, phoneNumber);
									break;

								// MSISDN_TOKEN_MISSING only hides the spinner and leaves the user
								// on this screen.
								case SLServer.MSISDN_TOKEN_MISSING:
									break;

								case SLServer.UNKNOWN_REPLY:
									showErrorMessage("Unkown reply from server");
									break;

								case SLServer.OAUTH_TOKEN_REJECTED:
									showErrorMessage("oauth token rejected");
									break;

								case SLServer.SERVER_BUSY:
									SMLib.showServerBusyDialog(LogInActivity.this);
									break;

								// Without an exception, an unmatched result means the PIN was
								// refused.
								default:
									if (mErrorMessage != 0)
										showErrorMessage(mErrorMessage);
									else {
										showWrongPinCodeDialog();
										Log.i(TAG,"OAuth failed with " + result);
									}
								}
							}

						}.execute();

						showProgressDialog(R.string.dialog_authenticate_message);
					}
				}
			}
		});
		mInstrumentation.sendScreenEvent("pin_verification");
		// Back returns to sign-up with the number filled in, which puts focus on the email field.
		mBackAction = new BackAction() {
			@Override
			public void onBack() {
				mInstrumentation.sendActionEvent("pressed_back_from_pin_verification");
				signup(countryCode, phoneNumber);
			}
		}; 
	}
	
	/**
	 * Hides the footer whenever the main area plus footer would not fit in the root, for example
	 * after the soft keyboard shrinks the window: a 800 pixel root with a 600 pixel main and 250
	 * pixel footer gives 850, so the footer goes. The check runs again on every layout pass, so it
	 * comes back when space returns.
	 */
	private void setupFooterHiding() {
		final View root = findViewById(R.id.root);
		final View main = findViewById(R.id.main);
		final View footer = findViewById(R.id.footer);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (main.getHeight() + footer.getHeight() > root.getHeight()) {
					footer.setVisibility(View.GONE);
				} else {
					footer.setVisibility(View.VISIBLE);
				}
			}
		});
		
	}
	
	/**
	 * Like insertVerificationCode, but used when login needs PIN verification and no email is
	 * known yet, so the email is asked for on the same screen along with the terms text.
	 */
	protected void insertVerificationCodeAndEmail(final String countryCode, final String phoneNumber) {
		final String msisdn = makeMSISDN(countryCode, phoneNumber);
		setContentView(R.layout.login_insert_verification_code_and_email);
        
		// This may hide the footer if the screen becomes too narrow
		setupFooterHiding();

		final TextView signup_terms_link = (TextView) findViewById(R.id.SignupText);
		signup_terms_link.setText( Html.fromHtml(getString(R.string.signup_tos_accept_text_with_link)));
		signup_terms_link.setMovementMethod( LinkMovementMethod.getInstance() );

		final EditText verificationField = (EditText) findViewById(R.id.VerificationCode);
		final AutoCompleteTextView emailField  = (AutoCompleteTextView) findViewById(R.id.Email);
		initEmailField(emailField, null);
		setKeyboardFocus(verificationField);

		findViewById(R.id.Next).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				mInstrumentation.sendActionEvent("pressed_verify_pin");
				// The code and email are trimmed here, unlike the plain PIN screen, so trailing
				// spaces do not fail the checks.
				final String verificationCode = verificationField.getText().toString().trim();
				final String email = emailField.getText().toString().trim();
				if (!pinOK(verificationCode)) {
					verificationField.setError("Invalid code");
				} else if (!emailOK(email)) {
					emailField.setError(getString(R.string.invalid_email_address));
				} else {
					// Analytics and the application country code are updated only after both
					// fields are valid and a connection exists.
					if (connectionOK()) {
						mInstrumentation.setMsisdn(msisdn);
						mInstrumentation.setCountryCode(countryCode);
						mApplication.setCountryCallingCode(countryCode);
						mInstrumentation.setEmail(email);
						new AsyncTask<Void, Void, Integer>() {
							private int mErrorMessage = 0;

							@Override
							protected Integer doInBackground(Void... params) {
								int status_code;
								try {
									status_code = loginOauth(msisdn, verificationCode, true);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
									mErrorMessage = R.string.protocol_failure_message;
									status_code = 900;
								} catch (IOException e) {
									e.printStackTrace();
									mErrorMessage = R.string.io_failure_message;
									status_code = 900;
								} catch (org.json.JSONException e) {
									mErrorMessage = R.string.invalid_json_message;
									status_code = 900;
									e.printStackTrace();
								}
								
								if (status_code == 200) {
									mInstrumentation.sendActionEvent("sms-pin_verified");
									return mServer.registerWithPin(email, mOAuthAccessToken);
								} else
									return status_code;
							}

							@Override
							protected void onPostExecute(Integer result) {
								hideProgressDialog();

								// Same result handling as the plain PIN screen: success finishes,
								// an existing email asks for its password, and email problems
								// return to sign-up.
								switch (result) {
								case SLServer.OK:
									showRegisterSuccessDialog();
									break;

								case SLServer.USER_ALREADY_EXISTS:
									insertPassword(msisdn, email, mOAuthAccessToken);
									break;

								case SLServer.INVALID_EMAIL:
								case SLServer.EMAIL_MISSING:
								case SLServer.NONEXISTING_EMAIL:
									showErrorMessage(R.string.invalid_email_address);
									signup(countryCode, phoneNumber);
									break;

								case SLServer.MSISDN_TOKEN_MISSING:
									break;

								case SLServer.UNKNOWN_REPLY:
									showErrorMessage("Unkown reply from server");
									break;

								case SLServer.OAUTH_TOKEN_REJECTED:
									showErrorMessage("oauth token rejected");
									break;

								case SLServer.SERVER_BUSY:
									SMLib.showServerBusyDialog(LogInActivity.this);
									break;

								default:
									if (mErrorMessage != 0)
										showErrorMessage(mErrorMessage);
									else {
										showWrongPinCodeDialog();
										Log.i(TAG,"OAuth failed with " + result);
									}
								}
							}

						}.execute();

						showProgressDialog(R.string.dialog_authenticate_message);
					}
				}
			}
		});
		mInstrumentation.sendScreenEvent("pin_verification_and_email");
		mBackAction = new BackAction() {
			@Override
			public void onBack() {
				mInstrumentation.sendActionEvent("pressed_back_from_pin_verification_and_email");
				signup(countryCode, phoneNumber);
			}
		}; 
	}


	/**
	 * Every screen change ends the current analytics context and clears it, so each screen method
	 * starts without one unless it creates its own after this call.
	 */
	@Override
	public void setContentView (int layoutResID) {
		super.setContentView(layoutResID);
		localyticsLeave();
		mLocalyticsContext = null;
	}

	// Has access acquired from OAuth.
	protected void acceptTermsAndConditionsAfterLogin(final String msisdnAccessToken) {
		// Shown when the server reports the terms as not accepted; accepting logs in again with
		// the email token and, when given, the phone token. Back has no handler here.
		setContentView(R.layout.login_accept_terms);

		TextView tac_link = (TextView) findViewById(R.id.TermsAndConditionsLink);
		tac_link.setText( Html.fromHtml(getString(R.string.accept_terms_text_with_link)));
		tac_link.setMovementMethod( LinkMovementMethod.getInstance() );

		findViewById(R.id.accept).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {

				if (connectionOK()) {
					new AsyncTask<Void, Void, Integer>() {
						@Override
						protected Integer doInBackground(Void... params) {
							// Uses the token left in mOAuthAccessToken by the login that led to
							// this screen.
							return mServer.login(mOAuthAccessToken, msisdnAccessToken, true);
						}

						@Override
						protected void onPostExecute(Integer result) {
							hideProgressDialog();

							// TOS_NOT_ACCEPTED here is logged as an error and shown as an
							// unexpected reply; unmatched codes are handled the same way.
							switch (result) {
							case SLServer.OK:
								mInstrumentation.sendActionEvent("login_complete");
								finish();
								break;
							// USER_MISSING_EMAIL only hides the spinner.
							case SLServer.USER_MISSING_EMAIL:
								break;
							case SLServer.TOS_NOT_ACCEPTED:
								Crashlytics.log(Log.ERROR, TAG, "TOS_NOT_ACCEPTED received from server. Should not happen in acceptTermsAndConditionsAfterLogin!");
								showErrorMessage(R.string.unexpected_reply_from_server_message);
								break;
							case SLServer.OAUTH_TOKEN_REJECTED:
								showErrorMessage("oauth token rejected");
								break;
							case SLServer.SERVER_BUSY:
								SMLib.showServerBusyDialog(LogInActivity.this);
								break;
							default:
								Crashlytics.log(Log.ERROR, TAG, "Received unknown status code in acceptTermsAndConditionsAfterLogin: " + result);
								showErrorMessage(R.string.unexpected_reply_from_server_message);
								break;
							}
						}
					}.execute();
					showProgressDialog(R.string.progress_processing);
				}
			}
		});
		mInstrumentation.sendScreenEvent("accept_tos");
		// With no Back handler, Back moves the task to the background rather than leaving this
		// step.
		mBackAction = null;
	}
	
	// Activity for inserting password.
	protected void insertPassword(final String msisdn, final String email, final String msisdnAccessToken) {
		// Asks for the password of an email that already has an account, then logs in with that
		// email token together with the phone token from PIN verification.
		setContentView(R.layout.login_insert_password);

		final EditText passwordField = (EditText) findViewById(R.id.PasswordData);
		setKeyboardFocus(passwordField);
		
		// Set represcribe password action to button.
		TextView forgot = (TextView) findViewById(R.id.LogInForgotPassword);
		forgot.setText(Html.fromHtml(getString(R.string.forgotten_password_with_link)));
		// Leads to the reset screen for this email; its Back handler and its success both return
		// here.
		forgot.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				mInstrumentation.sendActionEvent("pressed_missing_password");
				resetPasswordAfterSignup(msisdn, email, msisdnAccessToken);
			}
		});

		findViewById(R.id.Login).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				final String password = passwordField.getText().toString();

				if (null == password || password.equals("")) {
					passwordField.setError(getString(R.string.missing_password));
				} else {
					if (connectionOK()) {
						mInstrumentation.setMsisdn(msisdn);
						mInstrumentation.setEmail(email);
						new AsyncTask<Void, Void, Integer>() {
							private int mErrorMessage = 0;

							@Override
							protected Integer doInBackground(Void... params) { 
								int status_code;
								try {
									// The email from the earlier screen is the username; the phone
									// number is not used for this grant.
									status_code = loginOauth(email, password, false);

								} catch (ClientProtocolException e) {
									e.printStackTrace();
									mErrorMessage = R.string.protocol_failure_message;
									status_code = 900;
								} catch (IOException e) {
									e.printStackTrace();
									mErrorMessage = R.string.io_failure_message;
									status_code = 900;
								} catch (org.json.JSONException e) {
									mErrorMessage = R.string.invalid_json_message;
									status_code = 900;
									e.printStackTrace();
								}
								
								// On 200 both tokens go to the server login: mOAuthAccessToken now
								// holds the email token, while msisdnAccessToken holds the earlier
								// phone token.
								if (status_code == 200) 	
									return mServer.login(mOAuthAccessToken, msisdnAccessToken, true);
								else 
									return status_code;
							}

							@Override
							protected void onPostExecute(Integer result) {
								hideProgressDialog();
								
	
								switch (result) {
								case SLServer.OK:
									mInstrumentation.sendActionEvent("login_complete");
									finish();
									break;

								case SLServer.USER_MISSING_EMAIL:
									break;
									
								// The phone token is passed on so the terms screen can send it
								// again with its login.
								case SLServer.TOS_NOT_ACCEPTED:
									acceptTermsAndConditionsAfterLogin(msisdnAccessToken);
									break;
									
								case SLServer.OAUTH_TOKEN_REJECTED:
									showErrorMessage("oauth token rejected");
									break;
									
								case SLServer.SERVER_BUSY:
									SMLib.showServerBusyDialog(LogInActivity.this);
									break;
									
								default:
									if (mErrorMessage != 0)
										showErrorMessage(mErrorMessage);
									else {
										showOauthUnauthorizedDialog();
										Log.i(TAG,"OAuth failed with " + result);
									}
								}


							}

						}.execute();
						
						showProgressDialog(R.string.dialog_authenticate_message);
					}
				}
			}
		});
		
		mInstrumentation.sendScreenEvent("user_all_ready_registered");
		// Back returns to an empty sign-up screen; the number and email are not carried over.
		mBackAction = new BackAction() {
			@Override
			public void onBack() {
				mInstrumentation.sendActionEvent("pressed_back_from_insert_password");
				signup(null, null);
			}
		}; 
	}
	
	/**
	 * Confirmation shown after a reset request succeeds; the caller changes screen at the same
	 * moment.
	 */
	private void showPasswordResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(LogInActivity.this);
		builder.setTitle(R.string.reset_password_successfull_dialog_title);
		builder.setMessage(R.string.reset_password_successfull_dialog_message);
		builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Password reset from the login screen; success shows the confirmation and returns to login in
	 * email mode.
	 */
	protected void resetPasswordInLogin() {
		setContentView(R.layout.login_reset_password);
		final AutoCompleteTextView emailField = (AutoCompleteTextView) findViewById(R.id.UsernameData);	
		initEmailField(emailField, null);
		setKeyboardFocus(emailField);
		findViewById(R.id.ResetPassword).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				final String email = emailField.getText().toString().trim();
				if (!emailOK(email)) {
					emailField.setError(getString(R.string.invalid_email_address));
				} else if (connectionOK()) {
					// The email is recorded for analytics only after it passed the local check and
					// a connection is available.
					mInstrumentation.setEmail(email);
					new AsyncTask<Void, Void, Integer>() {
						@Override
						protected Integer doInBackground(Void... params) { 
							return mServer.resetPassword(email);
						}

						@Override
						protected void onPostExecute(Integer result) {
							hideProgressDialog();
	
							// Results without a case only hide the spinner and leave the form as
							// it is.
							switch (result) {
							case SLServer.OK:
								showPasswordResetDialog();
								loginWithUsernameOrPhoneNumber(null, null);
								break;
								
							case SLServer.INVALID_EMAIL:
							case SLServer.NONEXISTING_EMAIL:
								emailField.setError(getString(R.string.invalid_email_address));
								break;

							case SLServer.UNKNOWN_REPLY:
								showErrorMessage("Reset failed. Please try again later");
								break;

							case SLServer.SERVER_BUSY:
								SMLib.showServerBusyDialog(LogInActivity.this);
								break;
							}
						}
					}.execute();

					showProgressDialog(R.string.progress_resetting_password);
				}
			}
		});
		mInstrumentation.sendScreenEvent("reset_password");
		mBackAction = new BackAction() {
			@Override
			public void onBack() {
				mInstrumentation.sendActionEvent("pressed_back_from_reset_password_in_login");
				loginWithUsernameOrPhoneNumber(null, null);
			}
		}; 

	}


	/**
	 * Password reset from the insert-password screen, with the email field prefilled from the
	 * email given there when it is valid.
	 */
	protected void resetPasswordAfterSignup(final String msisdn, String email, final String msisdnAccessToken) {
		setContentView(R.layout.login_reset_password);
		final AutoCompleteTextView usernameField = (AutoCompleteTextView) findViewById(R.id.UsernameData);	
		initEmailField(usernameField, email);
		setKeyboardFocus(usernameField);
		findViewById(R.id.ResetPassword).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				// This local hides the email argument, so on success the password screen gets the
				// email typed here, while Back still returns with the original argument.
				final String email = usernameField.getText().toString().trim();

				if (!emailOK(email)) {
					usernameField.setError(getString(R.string.invalid_email_address));
				} else if (connectionOK()) {
					new AsyncTask<Void, Void, Integer>() {
						@Override
						protected Integer doInBackground(Void... params) { 
							return mServer.resetPassword(email);
						}

						@Override
						protected void onPostExecute(Integer result) {
							hideProgressDialog();
	
							switch (result) {
							case SLServer.OK:
								showPasswordResetDialog();
								// Returns to the password screen with the same MSISDN and phone
								// token so the new password can be used at once.
								insertPassword(msisdn, email, msisdnAccessToken);
								break;
								
							case SLServer.INVALID_EMAIL:
							case SLServer.NONEXISTING_EMAIL:
								usernameField.setError(getString(R.string.invalid_email_address));
								break;

							case SLServer.UNKNOWN_REPLY:
								showErrorMessage("Reset failed. Please try again later");
								break;

							case SLServer.SERVER_BUSY:
								SMLib.showServerBusyDialog(LogInActivity.this);
								break;
							}
						}
					}.execute();

					showProgressDialog(R.string.progress_resetting_password);
				}
			}
		});
		mInstrumentation.sendScreenEvent("reset_password");
		// Uses the email the screen was opened with, not anything typed.
		mBackAction = new BackAction() {
			@Override
			public void onBack() {
				mInstrumentation.sendActionEvent("pressed_back_from_reset_password_in_signup");
				insertPassword(msisdn, email, msisdnAccessToken);
			}
		}; 

	}
	
	/**
	 * Asks for a phone number when the server says the logged-in account lacks one; registering it
	 * leads to verifyPhoneNumber, which attaches it at login.
	 */
	protected void registerMSISDN() {
		setContentView(R.layout.login_register_msisdn);
		final EditText countryCodeField = (EditText) findViewById(R.id.CountryCode);
		// With no default the field may stay empty; the click handler below then uses the SIM
		// country code.
		initCountryCodeField(countryCodeField, null);
		final EditText phoneNumberField = (EditText) findViewById(R.id.PhoneNumber);
		setKeyboardFocus(phoneNumberField);
		// Only a non-null number is copied in; otherwise the field is left empty for the user.
		String simNumber = getPhoneNumber();
		if (simNumber != null)
			phoneNumberField.setText(simNumber);
		findViewById(R.id.Register).setOnClickListener(new OnClickListener() {
			private String mCountryCode;
			private String mPhoneNumber;
			
			public void onClick(View v) {
				// Read fresh at each click, and the listener fields keep these values for the
				// result handlers.
				mCountryCode = countryCodeField.getText().toString().replace("+", "");
				if (mCountryCode == null || mCountryCode.equals(""))
					mCountryCode = mApplication.getSimCountryCallingCode();
				mPhoneNumber = phoneNumberField.getText().toString();
				final String msisdn = makeMSISDN(mCountryCode, mPhoneNumber);
				if (!CountryCallingCodes.validateCCode(mCountryCode)) {
					countryCodeField.setError(getString(R.string.invalid_country_calling_code));
				} else if (!phoneNumberOK(mPhoneNumber)) {
					phoneNumberField.setError(getString(R.string.invalid_phone_number));
				} else if (connectionOK()) {
					mInstrumentation.setMsisdn(msisdn);
					mInstrumentation.setCountryCode(mCountryCode);
                                        mApplication.setCountryCallingCode(mCountryCode);
					new AsyncTask<Void, Void, Integer>() {
						@Override
						protected Integer doInBackground(Void... params) { 
							return mServer.register(msisdn);
						}

						@Override
						protected void onPostExecute(Integer result) {
							hideProgressDialog();

							// USER_ALREADY_EXISTS offers to log in with that number instead and
							// clears the field; results without a case only hide the spinner.
							switch (result) {
							case SLServer.USER_ALREADY_EXISTS:
								showPhoneNumberAllreadyRegisteredDialog(mCountryCode, mPhoneNumber);
								phoneNumberField.setText("");
								setKeyboardFocus(phoneNumberField);
								break;

							case SLServer.MSISDN_TOKEN_MISSING:
								phoneNumberField.setError(getString(R.string.invalid_phone_number));
								setKeyboardFocus(phoneNumberField);
								break;

							case SLServer.PIN_VERIFICATION_NEEDED:
								// The server sent a PIN, so the next screen checks it and links
								// the number to the current login.
								verifyPhoneNumber(mCountryCode, mPhoneNumber);
								break;

							case SLServer.UNKNOWN_REPLY:
								showErrorMessage("Unexpected reply from server");
								break;

							case SLServer.SERVER_BUSY:
								SMLib.showServerBusyDialog(LogInActivity.this);
								break;
								
							case SLServer.UNSUPPORTED_MSISDN:
								showUnsupportedMsisdnDialog(mServer.getErrorUrl());
								setKeyboardFocus(phoneNumberField);
								break;
							}
						}
					}.execute();
					showProgressDialog(R.string.progress_text_sigining_up);
				}
			}
		});
		mInstrumentation.sendScreenEvent("missing_msisdn");
		mBackAction = new BackAction() {
			@Override
			public void onBack() {
				mInstrumentation.sendActionEvent("pressed_back_from_register_msisdn");
				loginWithUsernameOrPhoneNumber(null, null);
			}
		}; 
	}
	
	
	/**
	 * Both buttons return to the login screen; the positive one also opens the help URL from
	 * resources.
	 */
	protected void showCannotTransferMsisdnDialog(final String msisdn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LogInActivity.this);
		builder.setMessage(R.string.cannot_transfer_msisdn_dialog_text);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				loginWithUsernameOrPhoneNumber(null, null);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.cannot_transfer_msisdn_url)));
				startActivity(i);
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				loginWithUsernameOrPhoneNumber(null, null);
			}
		});

		builder.show();
	}

	/**
	 * Verifies the PIN for a number being added to an account that is already logged in by email.
	 * The PIN grant would overwrite the email token in mOAuthAccessToken, so it is saved first and
	 * restored, and both tokens are then sent to the server login.
	 */
	protected void verifyPhoneNumber(final String countryCode, final String phoneNumber) {
		final String msisdn = makeMSISDN(countryCode, phoneNumber);
		setContentView(R.layout.login_insert_verification_code);
		final EditText verificationField = (EditText) findViewById(R.id.VerificationCode);
		setKeyboardFocus(verificationField);

		findViewById(R.id.Next).setOnClickListener( new OnClickListener() {
			public void onClick(View v) {

				final String verificationCode = verificationField.getText().toString();
				if (!pinOK(verificationCode)) {
					verificationField.setError("Invalid code");
				} else {
					if (connectionOK()) {
						mInstrumentation.setMsisdn(msisdn);
						mInstrumentation.setCountryCode(countryCode);
						mApplication.setCountryCallingCode(countryCode);
						new AsyncTask<Void, Void, Integer>() {
							private int mErrorMessage = 0;

							@Override
							protected Integer doInBackground(Void... params) { 
								int status_code;
								// Holds the email token from the earlier login before loginOauth
								// replaces it.
								final String temporary_oauth_token = mOAuthAccessToken;
								
								try {
									status_code = loginOauth(msisdn, verificationCode, true);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
									mErrorMessage = R.string.protocol_failure_message;
									status_code = 900;
								} catch (IOException e) {
									e.printStackTrace();
									mErrorMessage = R.string.io_failure_message;
									status_code = 900;
								} catch (org.json.JSONException e) {
									mErrorMessage = R.string.invalid_json_message;
									status_code = 900;
									e.printStackTrace();
								}
								
								// After a 200 this is the phone token; after a failure
								// mOAuthAccessToken was not changed, so it is still the email
								// token but goes unused.
								final String msisdnAccessToken = mOAuthAccessToken;
								
								// Restore temporarily overwritten mOAuthAccessToken
								mOAuthAccessToken = temporary_oauth_token;

								// The restored email token is the main credential and the phone
								// token is attached to it.
								if (status_code == 200) 	
									return mServer.login(mOAuthAccessToken, msisdnAccessToken, false);
								else
									return status_code;
							}

							@Override
							protected void onPostExecute(Integer result) {
								hideProgressDialog();

								switch (result) {
								case SLServer.OK:
									mInstrumentation.sendActionEvent("login_complete");
									finish();
									break;
								case SLServer.USER_MISSING_EMAIL:
									Crashlytics.log(Log.ERROR, TAG, "Received user-missing-email in verifyPhoneNumber");
									showErrorMessage(R.string.unexpected_reply_from_server_message);
									break;
								case SLServer.TOS_NOT_ACCEPTED:
									acceptTermsAndConditionsAfterLogin(null);
									break;
								case SLServer.OAUTH_TOKEN_REJECTED:
									showErrorMessage("oauth token rejected");
									break;
								case SLServer.SERVER_BUSY:
									SMLib.showServerBusyDialog(LogInActivity.this);
									break;
								// The number could not be moved to this account; the dialog sends
								// the user back to the login screen.
								case SLServer.CANNOT_TRANSFER_MSISDN:
									showCannotTransferMsisdnDialog(msisdn);
									break;
								default:
									if (mErrorMessage != 0)
										showErrorMessage(mErrorMessage);
									else {
										showOauthUnauthorizedDialog();
										Log.i(TAG,"OAuth failed with " + result);
									}
								}
							}

						}.execute();

						showProgressDialog(R.string.dialog_authenticate_message);
					}
				}
			}
		});
		mInstrumentation.sendScreenEvent("pin_verification");
		// Back returns to entering a number, which starts empty.
		mBackAction = new BackAction() {
			@Override
			public void onBack() {
				mInstrumentation.sendActionEvent("pressed_back_from_verify_phone_number");
				registerMSISDN();
			}
		}; 

	}
	
	/**
	 * SAML login in an embedded WebView: the identity provider's pages load here, and the first
	 * navigation whose URL carries SAMLResponse sends that value to SLClientService as the
	 * password.
	 */
	protected void createSAMLLogin(String samlLoginURL){

		setContentView(R.layout.saml_login_layout);
		// The sync manager is created before CookieManager is used, and all cookies are cleared so
		// the login page does not start from a session left by an earlier login.
		CookieSyncManager.createInstance(this);
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
		mWebView = (WebView) findViewById(R.id.LoginWebView);
		final ProgressBar loginProgress = (ProgressBar) findViewById(R.id.LoginProgress);
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Taps ask for focus so text fields in the web page can take keyboard input.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				// Returning false lets the WebView handle the touch as usual after focus is
				// requested.
				return false;
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {

			String LogTag = "SamlLoginView";
			
			private void checkSamlResponse(WebView view, String url) {
				// Watches each navigation for a SAMLResponse query parameter and passes its raw,
				// still URL-encoded value to the service. A value at the end of the URL, with no
				// "&" after it, runs to the end of the URL.
				int index = url.indexOf("SAMLResponse=");
				if (index > -1) {
					String saml = url.substring(index + "SAMLResponse=".length());
					index = saml.indexOf("&");
					if (index > -1)
						saml = saml.substring(0, index);
					Intent i = new Intent(view.getContext(), SLClientService.class);
					i.putExtra("Action", SLClientBase.Action.INITIAL_AUTHENTICATE);
					i.putExtra("username", "SAMLResponse");
					i.putExtra("password", saml);
					startService(i);
					showProgressDialog(R.string.dialog_authenticate_message);
					Log.d(LogTag, "saml response received");
				}
			}
			
			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				Log.d(LogTag,"onFormResubmission");
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d(LogTag,"onReceivedError " + description + " " + failingUrl);
			}
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				Log.d(LogTag,"onReceivedSslError");
			}
			
			// Checks each new page URL for the SAML response and shows the progress bar until that
			// page finishes loading.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(LogTag,"onPageStarted " + url);
				checkSamlResponse(view, url);
				loginProgress.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished (WebView view, String url) {
				Log.d(LogTag,"onPageFinished " + url);
				loginProgress.setVisibility(View.GONE);
			}
			@Override
			public void onLoadResource (WebView view, String url) {
				Log.d(LogTag,"onLoadResource " + url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(LogTag,"shouldOverrideUrlLoading " + url);
				// The URL is loaded explicitly and true is returned, so every navigation
				// stays in this WebView and is loaded once.
				view.loadUrl(url);
				return true;
			}
		});
		// JavaScript is switched on because the login pages are run inside this WebView.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(samlLoginURL);
	}
	
	/**
	 * Reads the OAuth URL again because settings may change it while the activity is paused, and
	 * starts listening for service broadcasts while visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		oauthLoginURL = mApplication.getOauthLoginUrl();
		SLServer.resetHostNames();
		// Paired with unregisterReceiver in onPause; broadcasts sent while paused are not seen
		// here.
		registerReceiver(authReceiver, mIntentFilter);
		localyticsEnter();
	}

	/**
	 * Stops listening and ends the analytics context; onResume starts both again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(authReceiver);
		localyticsLeave();
	}
	
	/**
	 * A screen's own Back handler wins; with none, the SAML WebView steps back through its
	 * history; otherwise the task goes to the background so the login screen is never simply
	 * closed.
	 */
	@Override
	public void onBackPressed() {
		if (mBackAction != null)
			mBackAction.onBack();
		else if (mWebView != null && mWebView.canGoBack())
			mWebView.goBack();
		else
			moveTaskToBack(true);
	}
	
	/**
	 * Every finish, including the success paths, opens MainActivity first, so leaving this
	 * activity always leads there.
	 */
	@Override
	public void finish() {
		startActivity(new Intent(this, MainActivity.class));
		super.finish();
	}


	/**
	 * Receives the results of service work started from this activity; both handled actions hide
	 * the spinner first.
	 */
	private BroadcastReceiver authReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			Bundle data = intent.getExtras();

			// The service had no connection, so the request never reached the server.
			if (action.equals("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET")) {
				hideProgressDialog();
				showErrorMessage(R.string.inadequate_internet_connection);
			} else if (action.equals("no.zenvefen.telenor.SLClientBase.AUTHENTICATION")) {
				hideProgressDialog();


				// Any status other than "OK" is shown as the error text itself; an AUTHENTICATION
				// broadcast without a "status" extra would throw here.
				if (data.getString("status").equals("OK")) {
					// Login succeeded!
					SLServer.setAuthentication(mApplication.getAuthString());
					// Only when launched with REFRESH_ON_SUCCESS, a metadata update for the
					// default job is started before finishing.
					if (mRefreshOnSuccess) {
						Intent i = new Intent(mApplication, SLClientService.class);
						i.putExtra("Action", SLClientBase.Action.UPDATE_METADATA);
						i.putExtra("jobid", mApplication.getDefaultJobId());
						startService(i);
					}
					// Finish activity
					finish();
				} else {
					showErrorMessage(data.getString("status"));
				}
			}
		}
	};

}
