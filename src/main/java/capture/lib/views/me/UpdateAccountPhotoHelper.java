/*
 * Replaces the account's profile photo. It compresses an Image to JPEG, writes the bytes to a
 * fixed file in the platform photos directory, then uploads them with crop proportions through
 * AccountService. updateProfilePhoto runs this work on the injected executor and reports to the
 * Delegate: true on success, or, after logging, shows an error dialog whose callback reports
 * false. A successful upload also records analytics and flags the Me summary context.
 */
package capture.lib.views.me;

import capture.lib.DialogDisplayer;
import capture.lib.DisplayableException;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.ContextEvent;
import capture.lib.logger.Logger;
import capture.lib.media.Image;
import capture.lib.platform.PlatformDelegate;
import capture.lib.services.AccountService;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.SynchronousExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public class UpdateAccountPhotoHelper {
    /**
     * Receives the outcome of updateProfilePhoto.
     */
    public interface Delegate {
        void onComplete(boolean success);
    }

    private final Executor threadPoolExecutor;
    private final AccountService accountService;
    private final Analytics analytics;
    private final PlatformDelegate platformDelegate;
    private final DialogDisplayer dialogDisplayer;

    public UpdateAccountPhotoHelper(Executor threadPoolExecutor, AccountService accountService,
                                    Analytics analytics, PlatformDelegate platformDelegate,
                                    DialogDisplayer dialogDisplayer) {
        this.threadPoolExecutor = threadPoolExecutor;
        this.accountService = accountService;
        this.analytics = analytics;
        this.platformDelegate = platformDelegate;
        this.dialogDisplayer = dialogDisplayer;
    }

    public void updateProfilePhoto(Image image, double cropLeftProportion, double cropTopProportion,
                                   final Delegate delegate) {
        // Write and upload the image on the background executor.
        AsyncResult.onExecutor(threadPoolExecutor,
                () -> doUpdateProfilePhoto(image, cropLeftProportion, cropTopProportion))
                .setCallback((changes, error) -> {
                    // The result value is ignored; only the presence of an error decides the
                    // outcome.
                    if (error == null) {
                        delegate.onComplete(true);
                    } else {
                        Logger.exception(error, "Error setting user profile photo");
                        // Reporting false is handed to the dialog as its callback rather than
                        // called directly.
                        dialogDisplayer.showErrorDialog(5000, new DisplayableException("Error setting user profile photo", error), () -> delegate.onComplete(false));
                    }
                });
    }

    /**
     * Order matters here: the file must be fully written before its length is read and its path is
     * passed to setProfilePhoto.
     */
    private AsyncResult doUpdateProfilePhoto(Image image, double cropLeftProportion, double cropTopProportion) throws IOException {
        File photoTempFile = getProfilePhotoFile();

        byte[] imageBytes = image.getBytesCompressedAsJPEG();

        writeFile(photoTempFile, imageBytes);
        // The crop proportions are passed through unchanged; the bytes are sent together with the
        // written file's path, name and size.
        return accountService.setProfilePhoto(imageBytes, photoTempFile.getAbsolutePath(),
                "profilePhoto.jpg",
                photoTempFile.length(),
                cropLeftProportion,
                cropTopProportion).snoop((result, error) -> {
            // Side effects only: a failure is logged, while a success records profilePhotoAdded
            // and sets DID_SET_PROFILE_PHOTO in the Me summary context.
            if (error != null) {
                Logger.exception(error, "Failed to set profile photo");
            } else {
                analytics.profilePhotoAdded();
                analytics.getContext(ContextEvent.ME_SUMMARY)
                        .set(ContextEvent.MeSummary.DID_SET_PROFILE_PHOTO, true);
            }
        }, SynchronousExecutor.instance);
      }

    private static void writeFile(File file, byte[] fileContents) throws IOException {
        // Try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(fileContents);
        } catch (Exception e) {
            // Logs and then rethrows, so the upload is never attempted after a failed write.
            Logger.exception(e, "Failed to write account photo to file!");
            throw e;
        }
    }

    /**
     * The same file name is used on every call, so each update overwrites the previous file.
     */
    public File getProfilePhotoFile() {
        return new File(platformDelegate.getPhotosDir(), "profilePhoto.jpg");
    }
}
