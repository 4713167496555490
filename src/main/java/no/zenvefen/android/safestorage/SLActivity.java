/*
 * Abstract base activity that shares application state, reporting and small UI helpers across
 * screens. onCreate fetches the application and its instrumentation helper, which onResume and
 * onPause then use. They report foreground and background events and add the time the activity was
 * visible to the application's total. The static helpers ask the activity tracker whether the most
 * recent activity is one of these and is currently resumed. The rest cover keyboards, toasts,
 * error dialogs, pixel sizes and screen size.
 */
package no.zenvefen.android.safestorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.comoyo.capture.R;

public abstract class SLActivity extends FragmentActivity {
		
	private final static String TAG = "SLActivity";
	
	/**
	 * Shared by all instances; getLastActivity reads the most recent activity from it.
	 */
	private static ActivityTracker sActivityTracker = ActivityTracker.getInstance();
	private long mVisibleStart;
	/**
	 * True between onResume and onPause; read by isLastActivityRunning.
	 */
	private boolean mRunning;
	
	protected SLApplication mApplication;
	protected ComoyoInstrumentation.Helper mInstrumentation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApplication = (SLApplication)getApplication();
		mInstrumentation = mApplication.getInstrumentation();

		LocalyticsContext.onIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	
		LocalyticsContext.onIntent(intent);
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		// mVisibleStart is set in onResume, so this adds the length of the last visible span. For
		// example, resuming at 10000 ms and pausing at 13500 ms adds 3500 ms.
		mApplication.addVisibleTimeMillis(System.currentTimeMillis() - mVisibleStart);
		mRunning = false;
        Log.v(TAG, getClass().getName() + " sendt to background");
        mInstrumentation.sendActivityEvent("activity_to_background", this);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        mVisibleStart = System.currentTimeMillis();
	
		mRunning = true;
	
        mInstrumentation.sendActivityEvent("activity_to_foreground", this);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mInstrumentation.sendActionEvent("phone_rotated");
	}

	
	public boolean isRunning() {
		return mRunning;
	}
	
	/**
	 * Show a keyboard the user can type into on this view.
	 */
	protected void showKeyboardOnField(View view) {
		view.requestFocus();
		InputMethodManager inputMethodManager=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}	
	
	protected boolean isLargeScreen() {
		return isLargeScreen(this);
	}
	
	protected String getActivityMode() {
		return "";
	}
	
    /**
     * Returns a view corresponding to the inherent action bar. 
     * Might return a null view (if action bar is not available)
     */
	public View getActionBarView() {
		Window window = getWindow();
		View v = window.getDecorView();

		// The container id is looked up by name in the platform's resources at run time, not
		// through a compile-time constant.
		int resId = getResources().getIdentifier("action_bar_container", "id", "android");
		return v.findViewById(resId);
    }
	

	static public boolean isLargeScreen(Context context) {
		// Masking keeps only the screen-size bits of screenLayout, so other layout flags set
		// alongside LARGE do not stop the comparison from matching.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == 4; // 4=XL in docs.
	}

	public static boolean isLastActivityRunning() {
		SLActivity slactivity = getLastActivity();
		return (slactivity == null) ? false : slactivity.isRunning();
	}
	

	public static SLActivity getLastActivity() {
		Activity activity = sActivityTracker.getLastActivity(); 
		// Gives null when the tracker has no activity or the last one is not an SLActivity, since
		// instanceof is false for null.
		return (SLActivity) ((activity instanceof SLActivity) ? activity : null);
	}

	protected int dpToPixel(float dp) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by the density relative to the 160 dpi baseline and truncates. 10 dp at 240 dpi
		// gives 15 px, and 1 dp at 120 dpi gives 0.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}
	
	protected void showLongToast(final String text){
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	protected void showLongToast(final int textResource){
		Toast.makeText(this, textResource, Toast.LENGTH_LONG).show();
	}
	
	protected void showErrorMessage(int textResource){
		showErrorMessage(getResources().getString(textResource));
	}

	protected void showErrorMessage(String text){
		showErrorMessage(text, null);
	}

	protected void showErrorMessage(String text, Runnable runnable){
		showErrorMessage(R.string.error_message_title, text, runnable);
	}

	/**
	 * Every error dialog overload ends here. The dialog cannot be cancelled, so it only closes
	 * through OK, which runs the runnable when one is given.
	 */
	protected void showErrorMessage(int header, final String text, final Runnable runnable){
		new AlertDialog.Builder(this)
		.setMessage(text)
		.setCancelable(false)
		.setTitle(header)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				if(runnable != null){
					runnable.run();
				}
			}
		})
		.show();
	}
}
