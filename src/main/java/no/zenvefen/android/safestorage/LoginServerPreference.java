/*
 * A dialog preference for picking the login server host. The dialog offers four preset host
 * buttons and a text field; confirming it saves the field's text under the preference key, and the
 * summary then shows a readable label. The four host strings are read from resources once in the
 * constructor and shared by the buttons, the summary and the custom-host check. onCreateDialogView
 * has to run before any button handler or updateEnablement, because it is what assigns mHostField.
 */
package no.zenvefen.android.safestorage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.comoyo.capture.R;

public class LoginServerPreference extends DialogPreference 
{
	/**
	 * Assigned only in onCreateDialogView, so it stays null until the dialog view has been built.
	 */
	EditText mHostField;
	String mHostProduction;
	String mHostStaging;
	String mHostTesting;
	String mHostCustom;

	public LoginServerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setDialogLayoutResource(R.layout.login_server_preference);
		
		mHostProduction = getContext().getString(R.string.login_host_production);
		mHostStaging = getContext().getString(R.string.login_host_staging);
		mHostTesting = getContext().getString(R.string.login_host_testing);
		mHostCustom = getContext().getString(R.string.login_host_custom);
	}
	
	@Override
	protected View onCreateDialogView() {
		View result = super.onCreateDialogView();
		
		//get input field
		mHostField = (EditText)result.findViewById(R.id.EditTextHost);
		
		setupButton(result, R.id.ButtonProduction, mHostProduction);
		setupButton(result, R.id.ButtonStaging, mHostStaging);
		setupButton(result, R.id.ButtonTesting, mHostTesting);
		setupButton(result, R.id.ButtonCustom, mHostCustom);
		
		// Prefills the field with the stored host, or the production host when nothing is stored,
		// then sets focus to match that value.
		mHostField.setText(getHost());
		updateEnablement();
		return result;
	}
	
	private void setupButton(View parent, int buttonId, final String host)
	{
		Button b = (Button)parent.findViewById(buttonId);
		
		// Each button copies its preset into the field and re-evaluates editability, so choosing
		// the custom preset unlocks typing.
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mHostField.setText(host);
				updateEnablement();
			}
		});
	}
	
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
		super.onSetInitialValue(restoreValue, defaultValue);
		
		updateSummary();
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if(positiveResult)
		{
			String new_host = mHostField.getText().toString();
			trySetPreference(new_host);
		}
		
		updateSummary();
	}
	
	/**
	 * Saves newHost only when it is non-empty, Uri.parse neither throws nor returns null, and the
	 * change listener accepts it. Every other path, a listener veto included, falls through to the
	 * error dialog.
	 */
	private void trySetPreference(String newHost)
	{
		if(!SLUtil.isEmpty(newHost))
		{
			try
			{
				Uri uri = Uri.parse(newHost);
				
				if(uri != null)
				{
					if(callChangeListener(newHost))
					{
						// commit writes synchronously, so the updateSummary call in
						// onDialogClosed, which runs right after, already reads the new value.
						getEditor().putString(getKey(), newHost).commit();
						return;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		//show error dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		builder.setTitle("Invalid URI");
		builder.setMessage("Could not parse " + newHost + " as a URI.");
		
		builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	}
	
	private String getHost()
	{
		return getSharedPreferences().getString(getKey(), mHostProduction);
	}
	
	/**
	 * Counts the host as custom when SLUtil.anyOf finds no match among the production, staging and
	 * testing hosts; mHostCustom is not one of the values compared.
	 */
	private boolean isCustom(String toTest)
	{
		return !SLUtil.anyOf(toTest, mHostProduction, mHostStaging, mHostTesting);
	}
	
	public void updateSummary()
	{
		String host = getHost();
		
		// A host equal to a preset shows that preset's label. Any other stored host, such as a
		// typed custom address, is shown as is.
		if(host.equals(mHostProduction))
		{
			setSummary("Production");
		}
		else if(host.equals(mHostStaging))
		{
			setSummary("Staging");
		}
		else if(host.equals(mHostTesting))
		{
			setSummary("Testing");
		}
		else
		{
			setSummary(host);
		}
	}
	
	private void updateEnablement()
	{
		String host = mHostField.getText().toString();
		
		// A custom host makes the field editable and raises the soft keyboard. A preset host makes
		// it non-focusable, so the preset value cannot be typed over.
		if(isCustom(host))
		{
			mHostField.setFocusableInTouchMode(true);
			mHostField.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mHostField, InputMethodManager.SHOW_IMPLICIT);
		}
		else
		{
			mHostField.setFocusable(false);
		}
	}
}
