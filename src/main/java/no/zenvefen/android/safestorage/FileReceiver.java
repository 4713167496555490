/*
 * Receives files that another app shares through ACTION_SEND or ACTION_SEND_MULTIPLE and uploads
 * each one to the default job's auto-upload folder. onCreate first checks for auth data; without
 * it, a dialog offers to open the main activity, and either button ends this activity. With auth
 * data, a spinner is shown. A missing default job id is fetched first by fixJobid, which retries
 * on codes 902 and 903. Otherwise handleInBackground runs at once on a worker thread.
 * handleInBackground resolves each stream URI to a local path, copying content into a cached file
 * when needed, and passes it to SLUploader; the activity finishes after that work returns.
 */
package no.zenvefen.android.safestorage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.comoyo.capture.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;

public class FileReceiver extends SLActivity
{
    private static final String TAG = "FileReceiver";
    /**
     * Stored in onCreate and read later on worker threads by handleInBackground to choose between
     * single and multiple send.
     */
    private Intent mStartIntent;
    private IntentFilter mIntentFilter;
    /**
     * Created only on the logged-in path; every path that finishes after showing it dismisses it
     * through SMLib.safeDialogDismiss.
     */
    private ProgressDialog mDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mStartIntent = getIntent();

        // Nothing is uploaded without auth data. A NameNotFoundException from launching the main
        // activity is only printed, so dismiss and finish still run.
        if (!mApplication.hasAuthData()) {
            Log.w(TAG, "Sharing from other app when not logged in.");
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.not_logged_in_dialog_title);
            b.setMessage(R.string.not_logged_in_dialog_message);
            b.setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        SMLib.startMainActivity(FileReceiver.this);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                    finish();
                }
            });
            b.setNegativeButton(getString(R.string.negative_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            b.show();
            // Returning here means the progress dialog and upload tasks are never started for a
            // logged-out user.
            return;
        }

        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(getString(R.string.filereceiver_progress_dialog_sending_files));
        // The user cannot dismiss the spinner while uploads run; it goes away only when a task's
        // onPostExecute finishes the activity.
        mDialog.setCancelable(false);
        mDialog.show();
        
        // handleInBackground throws when the default job id is null, so the id must be fetched
        // before any upload starts.
        if (mApplication.getDefaultJobId() == null) {
            fixJobid(0);
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // All uploads run one after another on this worker thread; onPostExecute
                    // finishes the activity only after they return.
                    handleInBackground();
                    return null;
                }
                
                @Override
                protected void onPostExecute(Void result) {
                    SMLib.safeDialogDismiss(mDialog);
                    finish();
                }
            }.execute();
        }
    }
    
    private void fixJobid(int tries) {
        new AsyncTask<Void, Void, Integer>() {
            // These local codes stand in for exceptions from the fetch. None of them equals 200,
            // 902 or 903, so onPostExecute takes its default branch: it dismisses the dialog and
            // finishes without uploading.
            private static final int PARSE_ERROR = 1234;
            private static final int EMPTY_UID   = 2345;
            private static final int INVALID_UID = 3456;
            
            @Override
            protected Integer doInBackground(Void... params) {
                int code = -1;
                try {
                    code = new SLServer(FileReceiver.this, false).getDefaultJob();
                } catch (JSONException e) {
                    code = PARSE_ERROR;
                    e.printStackTrace();
                } catch (NullPointerException npe) {
                    code = EMPTY_UID;
                    npe.printStackTrace();
                } catch (IllegalArgumentException iae) {
                    code = INVALID_UID;
                    iae.printStackTrace();
                }
                
                // Uploads run on the same worker thread, so they are done before onPostExecute
                // dismisses the dialog.
                if (code == 200) {
                    handleInBackground();
                }
                return code;
            }
            
            @Override
            protected void onPostExecute(Integer result) {
                switch(result) {
                case 200:
                    SMLib.safeDialogDismiss(mDialog);
                    finish();
                    return;
                case 902:
                case 903:
                    // Retry a limited number of times before giving up
                    if (tries < 3) {
                        fixJobid(tries + 1);
                    } else {
                        SMLib.safeDialogDismiss(mDialog);
                        Toast.makeText(FileReceiver.this, R.string.unable_to_connect,
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                    return;
                default:
                    SMLib.safeDialogDismiss(mDialog);
                    finish();
                    return;
                }
            }
        }.execute();
    }

    private void handleInBackground() {
        // Both preconditions are thrown as RuntimeException on the worker thread; they are not
        // handled.
        final String chosenFolder = mApplication.getAutoUploadFolderPreference();
        if (chosenFolder == null) throw new RuntimeException("Default folder should not be null here");
        
        String jobid = mApplication.getDefaultJobId();
        if (jobid == null) throw new RuntimeException("Jobid should not be null here");
        
        // An intent with any other action, or with no MIME type, uploads nothing, and the activity
        // still finishes.
        if (Intent.ACTION_SEND.equals(mStartIntent.getAction()) && mStartIntent.getType() != null) {
            handleSingleSend(mStartIntent, jobid, chosenFolder);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(mStartIntent.getAction()) && mStartIntent.getType() != null) {
            handleMultipleSend(mStartIntent, jobid, chosenFolder);
        }
    }
    
    private void handleSingleSend(Intent intent, String jobid, String chosenFolder) {
        // A missing EXTRA_STREAM is ignored.
        Uri fileUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (fileUri != null) {
            uploadFile(fileUri, jobid, chosenFolder);
        }
    }
    
    private void handleMultipleSend(Intent intent, String jobid, String chosenFolder) {
        ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (fileUris != null) {
            // URIs are uploaded in list order; a URI that cannot be resolved to a path is skipped
            // without stopping the rest.
            for (Uri furi : fileUris) {
                uploadFile(furi, jobid, chosenFolder);
            }
        }
    }
    
    /**
     * path ends as a local filesystem path or null, and only a non-null path is uploaded. Schemes
     * other than file and content leave it null.
     */
    private void uploadFile(Uri uri, String jobid, String folder) {
        String path = null;
        if(uri.getScheme().equals("file")) {
            path = uri.getPath();
        } else if (uri.getScheme().equals("content")) {
            String[] proj = {
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
            };
            Cursor cursor = null;
            try {
                // A provider that rejects the query has its exception logged; cursor stays null,
                // so this URI is skipped.
                cursor = getContentResolver().query(uri, proj, null, null, null);
            } catch (UnsupportedOperationException uoe) {
                Log.e(TAG, uoe.getMessage(), uoe);
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, iae.getMessage(), iae);
            }
            if (cursor != null) {
                int data_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int display_name_indes = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (cursor.moveToFirst()) {
                    // The provider's DATA column path is preferred; copying by display name is
                    // only the fallback.
                    if (data_index >= 0 && cursor.getString(data_index) != null) {
                        path = cursor.getString(data_index);
                    } else if (display_name_indes >= 0 && cursor.getString(display_name_indes) != null) {
                        // No direct file path: copy the content into a cached file
                        String name = new File(cursor.getString(display_name_indes)).getName();
                        // getName keeps only the last path segment, so "a/b/photo.jpg" becomes
                        // "photo.jpg". Empty, "." and ".." are rejected, so the cached file name
                        // is always a plain file name.
                        if (name.length() > 0 && !name.equals(".") && !name.equals("..")) {
                            path = name;
                            File file = mApplication.getCachedFile(path);
                            FileOutputStream f = null;
                            InputStream data = null;
                            
                            try {
                                f = new FileOutputStream(file);
                                data = getContentResolver().openInputStream(uri);
                                SMLib.copy(data, f);
                                // Until the copy succeeds, path holds only the bare name. Any
                                // exception resets it to null, so a partly written cached file is
                                // never uploaded.
                                path = file.getAbsolutePath();
                            } catch (Exception e) {
                                path = null;
                                e.printStackTrace();
                            } finally {
                                // Both streams are closed whether or not the copy succeeded.
                                SMLib.safeCloseStream(data);
                                SMLib.safeCloseStream(f);
                            }
                        }
                    }
                }
                // The cursor is closed only after all reads, including the copy, are done.
                cursor.close();
            }
        }
        if (path != null) {
            // This activity is passed as the context for the upload.
            SLUploader.uploadFile(this, jobid, folder, path);
        }
    }
}
