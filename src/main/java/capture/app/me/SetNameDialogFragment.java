/*
 * Dialog for editing the user's name. showEditNameDialog wraps a Function callback in an
 * OnNameSetListener, builds the fragment with the listener and current name in fields, and shows
 * it. The Done button stays enabled only while the text passes MiscUtil.isValidUserName, checked
 * when the dialog is shown and on every text change. Done hands the entered text to the listener;
 * Cancel only closes the dialog.
 */
package capture.app.me;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import capture.app.R;
import capture.lib.util.MiscUtil;
import capture.lib.util.async.Function;

/**
 * DialogFragment for adjusting current user name.
 */
public class SetNameDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, TextWatcher {

    /**
     * The listener and name are kept only in fields, not in arguments, so they are null after the
     * fragment is recreated; the dialog then closes on resume.
     */
    private OnNameSetListener doneListener;
    private String name;

    private EditText edittext;

    /**
     * Any exception thrown by the callback is rethrown wrapped in a RuntimeException on the click
     * path. A null callback makes Done close the dialog without effect.
     */
    public static void showEditNameDialog(FragmentManager fm, String currentName, Function<String, Void> doneSetname) {
        SetNameDialogFragment dialog = setNameDialog(currentName, newName -> {
            if (doneSetname != null) {
                try {
                    doneSetname.call(newName);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        dialog.show(fm, null);
    }

    private static SetNameDialogFragment setNameDialog(String currentName, OnNameSetListener doneListener) {
        SetNameDialogFragment fragment = new SetNameDialogFragment();
        fragment.doneListener = doneListener;
        fragment.name = currentName;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // The layout is inflated with a null parent because the AlertDialog supplies the container
        // through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_set_name, null);

        edittext = view.findViewById(R.id.edit_username);
        // The text is set before the watcher is attached, so this initial value does not trigger
        // onTextChanged.
        edittext.setText(name);
        edittext.addTextChangedListener(this);

        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.Account_Profile_SetName))
                .setView(view)
                .setPositiveButton(R.string.Generic_Action_Done, this)
                .setNegativeButton(R.string.Generic_Cancel, this)
                .create();

        // The positive button exists only once the dialog is shown, so its initial enabled state
        // is set here. For example, an invalid starting name opens with Done disabled.
        dialog.setOnShowListener(di -> ((AlertDialog)di).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isValidText(edittext.getText())));

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt without its caller's listener, the dialog could not pass on the name entered.
        if (doneListener == null) {
            dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only a positive click with a listener does anything; a negative click just lets the
        // dialog close.
        if (which == DialogInterface.BUTTON_POSITIVE && doneListener != null) {
            doneListener.onNameSet(edittext.getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Ignore
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The null check covers text changes arriving while no dialog is attached.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isValidText(s));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Ignore
    }

    private static boolean isValidText(CharSequence s) {
        return MiscUtil.isValidUserName(s.toString());
    }

    @FunctionalInterface
    public interface OnNameSetListener {
        void onNameSet(String newName);
    }
}
