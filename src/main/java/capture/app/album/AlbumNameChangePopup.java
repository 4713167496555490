/*
 * Builds a non-cancelable rename dialog around one text field prefilled from the props, and hands
 * the field's current text to the props' confirm or cancel callback. The dialog is created once in
 * the constructor. show() displays it, then attaches the text listener and sets the OK button's
 * initial state. That order matters because the dialog's buttons can only be looked up after it
 * has been shown. From then on, OK is enabled only while the trimmed text is non-empty.
 */
package capture.app.album;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import capture.app.R;
import capture.app.util.TextWatcherAdapter;
import capture.lib.CaptureStrings;
import capture.lib.logger.Logger;
import capture.lib.views.album.AlbumNameChangeProps;

public class AlbumNameChangePopup {

  private final AlertDialog dialog;
  private final EditText editText;

  public AlbumNameChangePopup(Fragment fragment, AlbumNameChangeProps props) {
    View content = fragment.getLayoutInflater().inflate(R.layout.dialog_album_change_name, null);
    editText = (EditText) content.findViewById(R.id.album_name);
    editText.setHint(props.hint);
    editText.setSingleLine(true);
    editText.setMaxLines(3);
    editText.setHorizontallyScrolling(false);
    editText.setVerticalScrollBarEnabled(false);
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    editText.setText(props.currentName);
    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
    editText.setFocusable(true);
    editText.setFocusableInTouchMode(true);
    editText.setContentDescription("album_details_name_edit");
    // Places the cursor after the prefilled name instead of at the start, so typing continues the
    // existing name.
    editText.setSelection(editText.getText().length());
    AlertDialog.Builder adb = new AlertDialog.Builder(fragment.getActivity());
    adb.setTitle(props.dialogTitle);
    // Not cancelable, so back presses and outside taps leave it open; only the two buttons dismiss
    // it.
    adb.setCancelable(false);
    adb.setPositiveButton(CaptureStrings.getString("Generic_Ok"), (dialog, which) -> {
      if (props.positiveAction != null) {
        try {
          // Any exception from the callback is logged and swallowed, so the dismiss below still
          // runs.
          props.positiveAction.call(editText.getText().toString());
        } catch (Exception e) {
          Logger.exception(e, "Exception on album title change confirmation!");
        }
      }

      dialog.dismiss();
    });
    adb.setNegativeButton(android.R.string.no, (dialog, which) -> {
      if (props.negativeAction != null) {
        try {
          // The cancel callback also receives the field's text, whether or not it was edited.
          props.negativeAction.call(editText.getText().toString());
        } catch (Exception e) {
          Logger.exception(e, "Exception on album title change confirmation!");
        }
      }

      dialog.dismiss();
    });
    adb.setView(content);
    dialog = adb.create();
  }

  public void show() {
    // Returning early while visible keeps a second call from adding another text watcher on top of
    // the first.
    if (dialog.isShowing()) {
      return;
    }

    dialog.show();
    setTextChangedListener();

    /* Initially enable/disable positive button. */
    updatePositiveButton(editText.getText().toString());
  }

  private void setTextChangedListener() {
    editText.addTextChangedListener(new TextWatcherAdapter() {
      @Override
      public void afterTextChanged(Editable editable) {
        updatePositiveButton(editable.toString());
      }
    });
  }

  private void updatePositiveButton(String newName) {
    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    if (positiveButton == null) {
      Logger.error("Alert positive button is null! Make sure the alert is first "
          + "shown before attempting to reference its buttons.");
      return;
    }
    // Example: "  " trims to length 0 and disables OK, while " a" trims to "a" and enables it.
    positiveButton.setEnabled(newName.trim().length() > 0);
  }
}
