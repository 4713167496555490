/*
 * Shows a dialog promoting a contacts app, choosing one of two app packages by whether the country
 * code is "47". newInstance stores the code in the arguments bundle, and onCreateDialog reads it
 * to pick the title, message, icon and store link. Both buttons send an instrumentation action
 * event and dismiss the dialog. A static helper reports whether the matching package is installed,
 * and onActivityCreated sets bottom gravity, full display width and an animation style on the
 * dialog window.
 */
package no.zenvefen.android.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.comoyo.capture.R;

import no.zenvefen.android.safestorage.ComoyoInstrumentation;
import no.zenvefen.android.safestorage.SLApplication;

public class CommercialDialogFragment extends DialogFragment {

	/**
	 * Code "47" selects one package and any other code selects the other; countryCode must be
	 * non-null because equals is called on it.
	 */
	public static boolean isAllreadyInstalled(Context context, String countryCode) {

		PackageManager pm = context.getPackageManager();
		boolean isInstalled = false;

		try {
			if (countryCode.equals("47")) {
				pm.getPackageInfo("no.telenor.sync",
						PackageManager.GET_ACTIVITIES);
			} else {
				pm.getPackageInfo("com.telenordigital.contacts",
						PackageManager.GET_ACTIVITIES);
			}
			// Reached only when getPackageInfo did not throw, so a NameNotFoundException leaves
			// the result false.
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return isInstalled;
	}

	/**
	 * Create a new instance of CommercialDialogFragment, providing
	 * "countryCode" as an argument.
	 */
	public static CommercialDialogFragment newInstance(String countryCode) {
		CommercialDialogFragment f = new CommercialDialogFragment();

		// Supply the country code as an argument.
		Bundle args = new Bundle();
		args.putString("countryCode", countryCode);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Read from the bundle written by newInstance, so the fragment must be created through
		// that factory.
		final String countryCode = getArguments().getString(
				"countryCode");
		// The cast requires the hosting activity's application to be an SLApplication.
		final ComoyoInstrumentation.Helper instrumentation = ((SLApplication) getActivity()
				.getApplication()).getInstrumentation();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (countryCode.equals("47")) {
			builder.setTitle(R.string.commercial_dialog_title_norway);
			builder.setMessage(R.string.commercial_dialog_message_norway);
			builder.setIcon(R.drawable.mine_kontakter_icon);
		} else {
			builder.setTitle(R.string.commercial_dialog_title_other);
			builder.setMessage(R.string.commercial_dialog_message_other);
			builder.setIcon(R.drawable.my_contacts_icon);
		}

		builder.setPositiveButton(R.string.commercial_dialog_confirm,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						Intent intent = new Intent(Intent.ACTION_VIEW);

						// Uses the same country test as the title, so the store link matches the
						// advertised app.
						if (countryCode.equals("47")) {
							intent.setData(Uri
									.parse("market://details?id=no.telenor.sync"));
						} else {
							intent.setData(Uri
									.parse("market://details?id=com.telenordigital.contacts"));
						}

						// Without this catch, a device with no app able to open market links would
						// throw here.
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// No application can open the store link; just close the dialog.
						}
						// Sent whether or not the store opened.
						instrumentation
								.sendActionEvent("alert_my_contacts_dialogue_download");
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.commercial_dialog_decline,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								instrumentation
										.sendActionEvent("alert_my_contacts_dialogue_no");
								dialog.dismiss();
							}
						});
		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Window window = getDialog().getWindow();

		WindowManager.LayoutParams params = window.getAttributes();
		// The layout params belong to the window, so changes made to them apply to this window.
		params.windowAnimations = R.style.DialogAnimation;
		params.gravity = (Gravity.BOTTOM);
		Display display = window.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The dialog width is set to the full display width in pixels, for example 1080 on a
		// 1080x1920 display.
		params.width = size.x;

	}
}
