package no.zenvefen.android.safestorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.comoyo.capture.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the activities and services: dialogs, hashing, streams, files and
 * formatting.
 */
public class SMLib {
	private static final String TAG = "SMLib";

	private static final int MIN_COLUMNS = 3;
	private static final int MIN_COLUMN_WIDTH_DP = 100;
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Dismisses a dialog that may be null, already gone or attached to a window that is gone.
	 */
	public static void safeDialogDismiss(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		// isShowing can also throw once the window is gone, so it sits inside the try.
		try {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			// The window of the activity that showed it is already gone
			Log.w(TAG, "Dialog dismissed after its window was gone", e);
		}
	}

	/**
	 * Tells the user that the server is too busy to answer; shown on the UI thread, as a dialog
	 * when the context is a running activity, else as a toast.
	 */
	public static void showServerBusyDialog(final Context context) {
		// Posted to the main looper, so this can be called from any thread; it runs later, when
		// the activity may already be finishing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Checked when the post runs, not when it was made; a context that is not an
				// activity always gets the toast.
				if (context instanceof Activity && !((Activity) context).isFinishing()) {
					new AlertDialog.Builder(context)
							.setTitle(R.string.server_busy_dialog_title)
							.setMessage(R.string.server_busy_dialog_message)
							.setPositiveButton(R.string.positive_button, null)
							.show();
				} else {
					Toast.makeText(context, R.string.server_busy_dialog_message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Tells the user that the account is full and offers the page where more space is bought.
	 */
	public static void showOutOfSpaceDialog(final Activity activity) {
		// No dialog for a finishing activity, since its window is about to go.
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.account_out_of_space_dialog_title)
				.setMessage(R.string.account_out_of_space)
				.setPositiveButton(R.string.buy_more_space_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(activity.getString(R.string.account_full_url))));
					}
				})
				.setNegativeButton(R.string.negative_button, null)
				.show();
	}

	/**
	 * Asks for a feedback message and hands it to SLClientService, which sends it and posts a
	 * notification with the result.
	 */
	public static void sendFeedback(final Activity activity, final ComoyoInstrumentation.Helper instrumentation) {
		final EditText input = new EditText(activity);
		input.setMinLines(3);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.left_menu_feedback)
				.setView(input)
				.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed; a blank message sends nothing and logs no event, though the
						// dialog still closes.
						String message = input.getText().toString().trim();
						if (message.length() == 0) {
							return;
						}
						instrumentation.sendActionEvent("feedback_send");
						Intent i = new Intent(activity, SLClientService.class);
						i.putExtra("Action", SLClientBase.Action.SEND_FEEDBACK);
						i.putExtra("message", message);
						activity.startService(i);
					}
				})
				.setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						instrumentation.sendActionEvent("feedback_cancel");
					}
				})
				.show();
	}

	/**
	 * Starts the app the way the launcher does.
	 */
	public static void startMainActivity(Context context) throws PackageManager.NameNotFoundException {
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (i == null) {
			throw new PackageManager.NameNotFoundException(context.getPackageName());
		}
		// NEW_TASK is needed when the context is not an activity, e.g. a service.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Width in pixels of a grid column: the screen is split into as many columns of at least
	 * MIN_COLUMN_WIDTH_DP as fit, never fewer than MIN_COLUMNS.
	 */
	public static int calculateColumnWidth(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		// Example: 1080 px at density 3 gives 1080 / 300 = 3.6, so 3 columns. 1440 px at density 2
		// gives 7 columns.
		int columns = Math.max(MIN_COLUMNS, (int) (width / (MIN_COLUMN_WIDTH_DP * metrics.density)));
		// Integer division drops leftover pixels, e.g. 1080 / 3 = 360, and 1440 / 7 = 205 with 5
		// px unused.
		return width / columns;
	}

	/**
	 * A duration in seconds in its largest whole unit, e.g. "45 s", "3 min", "2 h", "5 d".
	 */
	public static String formatTime(Context context, long seconds) {
		// Values are truncated, not rounded: 119 gives "1 min" and 86399 gives "23 h". Negative
		// values fall into seconds.
		if (seconds < 60) {
			return seconds + " s";
		} else if (seconds < 60 * 60) {
			return (seconds / 60) + " min";
		} else if (seconds < 24 * 60 * 60) {
			return (seconds / (60 * 60)) + " h";
		}
		return (seconds / (24 * 60 * 60)) + " d";
	}

	/**
	 * Up to two upper-case initials of a name, e.g. "Ola Nordmann" gives "ON".
	 */
	public static String makeInitials(String name) {
		if (name == null) {
			return "";
		}
		StringBuilder initials = new StringBuilder();
		// Trimming first keeps leading whitespace from producing an empty first part; an all-blank
		// name yields "".
		for (String part : name.trim().split("\\s+")) {
			if (part.length() > 0 && initials.length() < 2) {
				// Whole code points are taken, so a surrogate pair stays intact.
				initials.appendCodePoint(part.codePointAt(0));
			}
		}
		return initials.toString().toUpperCase(Locale.getDefault());
	}

	/**
	 * The story uid of a story link (".../story/<uid>").
	 * @throws IllegalArgumentException when the link holds no story uid
	 */
	public static String extractStoryUidFromUri(Uri uri) {
		List<String> segments = uri.getPathSegments();
		int index = segments.indexOf("story");
		// Only the first "story" segment counts; a link ending in "story" or "story/" throws.
		if (index < 0 || index + 1 >= segments.size() || segments.get(index + 1).length() == 0) {
			throw new IllegalArgumentException("No story uid in " + uri);
		}
		return segments.get(index + 1);
	}

	/**
	 * The form a story password takes on the server and in the cache: the SHA-1 of the password
	 * salted with the story uid, in hex.
	 */
	public static String makeSecretPassword(String password, String salt) {
		// The order is salt, colon, password; e.g. salt "abc" and password "pw" hash "abc:pw".
		// Changing it changes every stored value.
		return generate_hash(salt + ":" + password);
	}

	/**
	 * SHA-1 of a string's UTF-8 bytes, in lower-case hex.
	 */
	public static String generate_hash(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// getBytes with a charset name throws UnsupportedEncodingException, an IOException,
			// though UTF-8 is always present.
			return hex_encode(md.digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * SHA-1 of a file's content, in lower-case hex.
	 */
	public static String makeSHA1StringFromFile(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
		} finally {
			// Closed on failure too; a failure to close is only logged.
			safeCloseStream(in);
		}
		return hex_encode(md.digest());
	}

	private static String hex_encode(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask after the shift drops sign extension, e.g. byte -1 (0xff) gives "ff".
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
			chars[2 * i + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(chars);
	}

	/**
	 * The bytes of a hex string.
	 * @throws IllegalArgumentException when the string is not hex of even length
	 */
	public static byte[] hex_decode(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd length hex string");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Character.digit accepts upper- and lower-case hex digits.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not a hex string: " + hex);
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}

	public static long[] convertLongs(List<Long> longs) {
		long[] result = new long[longs.size()];
		for (int i = 0; i < result.length; i++) {
			// A null element throws NullPointerException on unboxing.
			result[i] = longs.get(i);
		}
		return result;
	}

	public static long getTotalSpace(File path) {
		return path.getTotalSpace();
	}

	public static long getFreeSpace(File path) {
		// Usable space is what this process can write, which may be less than the free space.
		return path.getUsableSpace();
	}

	/**
	 * A collator for the default locale that ignores case and accents, for sorting names.
	 */
	public static Collator getCollator() {
		Collator collator = Collator.getInstance();
		// PRIMARY strength ignores case and accents, so "a", "A" and "á" compare equal.
		collator.setStrength(Collator.PRIMARY);
		return collator;
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Neither stream is closed here; callers close both.
		out.flush();
	}

	/**
	 * Copies a file; a partly written target is deleted.
	 * @return true when the whole file was copied
	 */
	public static boolean copyFile(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			copy(in, out);
			return true;
		} catch (IOException e) {
			Log.w(TAG, "Copying " + from + " to " + to + " failed", e);
		} finally {
			safeCloseStream(in);
			safeCloseStream(out);
		}
		// Reached only after an IOException, including when the source cannot be opened, and then
		// it deletes the target too.
		to.delete();
		return false;
	}

	public static void safeCloseStream(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			Log.w(TAG, "Closing stream failed", e);
		}
	}

	/**
	 * Sorts files by name with the collator of getCollator().
	 */
	public static class FileNameComparator implements Comparator<File> {
		/**
		 * The collator is for the default locale at the time the comparator is made.
		 */
		private Collator mCollator = getCollator();

		@Override
		public int compare(File lhs, File rhs) {
			return mCollator.compare(lhs.getName(), rhs.getName());
		}
	}
}
