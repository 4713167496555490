/*
 * Turns one file record into the labels and style of a single upload status row and pushes them to
 * its view. Each bind asks the parent list binder's sync plan calculator for a scheduling status
 * code, then maps that code to a style number and status text. For code 3 it also reads the file's
 * sync record for the failure count and last error. Name, id, size and the formatted timestamp
 * come from the file itself. The new values are compared field by field with those of the previous
 * bind, so the view only receives setters for what changed, and the thumbnail is then requested
 * through an image binder built in the constructor.
 */
package capture.lib.views.upload;

import capture.lib.CaptureStrings;
import capture.lib.media.ImageBinder;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.sync.OperationError;
import capture.lib.util.Identifiable;
import capture.lib.util.MiscUtil;
import capture.lib.util.TimeUtil;

import com.google.common.base.Objects;

import java.text.DateFormat;
import java.util.Calendar;

/** Binder to bind a single upload status item to its view */
public class SecretUploadStatusItemBinder {
    private final SecretUploadStatusItemView view;
    private final ImageBinder imageBinder;
    private final SecretUploadStatusBinder listBinder;
    /**
     * Values sent to the view by the last bind; null until the first bind, which therefore sets
     * every field.
     */
    private BindValues curr;

    /**
     * Snapshot of one row's display values; the defaults (style 0, empty strings) remain for any
     * status code the switch has no case for, such as 4.
     */
    private static class BindValues {
        int style = 0;
        String attempts = "";
        String error = "";
        String name = "";
        String id = "";
        String size = "";
        String timestamp = "";
    }

    SecretUploadStatusItemBinder(SecretUploadStatusBinder listBinder, SecretUploadStatusItemView view) {
        this.listBinder = listBinder;
        this.view = view;

        // The image callback is built around this row's view, so each fetched thumbnail reaches it
        // through setImage; the fetcher comes from the list binder.
        this.imageBinder = ImageBinder.from(listBinder.imageFetcher, view, (itemView, image) -> {
            itemView.setImage(image);
        });
    }

    /**
     * The item must be a FileObject, or the cast below throws ClassCastException.
     */
    public void bind(Identifiable item) {
        FileObject fileObject = (capture.lib.objectstore.objects.FileObject) item;
        BindValues values = new BindValues();

        // Scheduling status codes map to a label and a view style
        switch (listBinder.currSyncPlanCalculator.getSchedulingStatus(fileObject)) {
            case 0:
                values.style = 0;
                values.error = "Ready";
                break;
            case 1:
                values.style = 0;
                values.error = "In progress";
                break;
            case 2:
                values.style = 1;
                values.error = "Waiting for dependency";
                break;
            case 3:
                // The sync record is looked up by the file's id in the list binder's map; if there
                // is no record, a fixed error text is shown at style 4.
                SyncObject syncObject = (SyncObject) listBinder.currSyncsByParent.get(fileObject.id);
                if (syncObject != null) {
                    // The failure count picks the style: 11 or more gives 4, 3 to 10 gives 3, 1 or
                    // 2 gives 2, and 0 keeps the default 0; for example, 5 failures gives style 3
                    // and the label "Failures: 5".
                    if (syncObject.failureCount > 10) {
                        values.style = 4;
                    } else if (syncObject.failureCount > 2) {
                        values.style = 3;
                    } else if (syncObject.failureCount > 0) {
                        values.style = 2;
                    }
                    // The last error code is mapped to a label, and that label is passed through
                    // CaptureStrings.getString for the display text.
                    values.error = CaptureStrings.getString(OperationError.getErrorLabel(syncObject.lastError));
                    values.attempts = "Failures: " + syncObject.failureCount;
                } else {
                    values.error = "Error: sync object not found";
                    values.style = 4;
                }
                break;
            case 5:
                values.style = 1;
                values.error = "Waiting for WiFi";
                break;
            case 6:
                values.style = 1;
                values.error = "Waiting for network";
                break;
            case 7:
                values.style = 1;
                values.error = "Waiting for power";
                break;
            case 8:
                values.style = 1;
                values.error = "Waiting for quota";
                break;
            case 9:
                values.style = 1;
                values.error = "Waiting for permission";
                break;
            case 10:
                values.style = 1;
                values.error = "Auto-upload disabled";
                break;
            case 11:
                values.style = 5;
                values.error = "Old file";
                break;
            case 12:
                values.style = 5;
                values.error = "Device folder is not synced";
                break;
            case 13:
                values.style = 5;
                values.error = "Blacklisted";
                break;
            case 14:
                values.style = 5;
                values.error = "Too large";
                break;
            case 15:
                values.style = 5;
                values.error = "Nothing to do";
                break;
        }

        values.name = fileObject.name;
        values.id = "Id: " + fileObject.id;
        values.size = MiscUtil.createSizeStringFromBytes(fileObject.getSize());
        // The timestamp uses the formatter held by the list binder.
        values.timestamp = getTimeStampString(fileObject, listBinder.timestampFormatter);

        // Each setter runs only when its value differs from the last bind; Objects.equal treats
        // two nulls as equal, so a null name seen twice is not sent again.
        if (curr == null || !Objects.equal(curr.style, values.style)) {
            view.setStyle(values.style);
        }
        if (curr == null || !Objects.equal(curr.name, values.name)) {
            view.setNameLabel(values.name);
        }
        if (curr == null || !Objects.equal(curr.id, values.id)) {
            view.setIdLabel(values.id);
        }
        if (curr == null || !Objects.equal(curr.size, values.size)) {
            view.setSizeLabel(values.size);
        }
        if (curr == null || !Objects.equal(curr.timestamp, values.timestamp)) {
            view.setTimestampLabel(values.timestamp);
        }
        if (curr == null || !Objects.equal(curr.attempts, values.attempts)) {
            view.setAttemptsLabel(values.attempts);
        }
        if (curr == null || !Objects.equal(curr.error, values.error)) {
            view.setErrorLabel(values.error);
        }

        // Stored only after all setters ran, so the next bind compares against what the view now
        // shows.
        curr = values;

        // Unlike the labels, the image is bound again on every call, keyed by the file id.
        imageBinder.bindImage(fileObject.id, 1);
    }

    /**
     * Converts the file's timestamp to epoch milliseconds, places it in a Calendar in the default
     * time zone and formats the resulting Date with the given formatter.
     */
    private static String getTimeStampString(FileObject fileObject, DateFormat timestampFormatter) {
        long timeInMillis = TimeUtil.timeInMillis(fileObject.getTimeStamp());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return timestampFormatter.format(calendar.getTime());
    }

}
