package capture.app.download;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import capture.app.TestMediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Test support: TestMediaStore taking new media as Android 10 and later do: the app gives a
 * RELATIVE_PATH and IS_PENDING instead of a file path, and the store keeps the file under the
 * external storage folder.
 */
public class DeviceMediaStore extends TestMediaStore {

    public static DeviceMediaStore install() {
        return Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        // Neither is a column of the files table, and the insert would throw on them.
        values.remove(MediaStore.MediaColumns.RELATIVE_PATH);
        values.remove(MediaStore.MediaColumns.IS_PENDING);
        // A _data the app gives itself is kept; the display name becomes the file name under the
        // folder.
        if (folder != null && !values.containsKey(MediaStore.MediaColumns.DATA)) {
            File dir = new File(Environment.getExternalStorageDirectory(), folder);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        values = new ContentValues(values);
        values.remove(MediaStore.MediaColumns.IS_PENDING);
        // An update that only clears IS_PENDING reports one row without touching the table. An
        // empty update would fail in SQLite.
        return values.size() == 0 ? 1 : super.update(uri, values, selection, args);
    }
}
