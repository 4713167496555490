package no.zenvefen.android.safestorage;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Sends an upload order when a photo has been taken, and starts the
 * content listening and upload services on boot and connectivity changes.
 */
public class PhotoReceiver extends BroadcastReceiver {
	private static final String TAG = "PhotoReceiver";

	private void sendImageUploadOrder(Context context, String file) {
	    // The upload is handed over to the SLUploader instead of doing the work here.
		Log.d(TAG+" path",file);
		SLApplication mApp = (SLApplication)context.getApplicationContext();
		String jobid = mApp.getDefaultJobId();
		if (jobid != null) {
			SLUploader.autoUpload(context,jobid,mApp.getAutoUploadFolderPreference(), file, "no.zenvefen.telenor.SLUploader.UPLOAD_IMAGE");
		} else Log.d(TAG,"Upload image intent not sendt. Not logged in.");  
    }
	
	/** 
	 * Get the _data field (file path) for a content Uri.
	 *
	 * @param context The context.
	 * @param uri The Uri to query.
	 * @return the path, or null if the query gave no rows.
	 */
	private String extractPathFromContentUri(Context context, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		ContentResolver cr = context.getContentResolver();
		// Returns the first row's path; a Uri that matches no rows yields null.
		Cursor cursor = cr.query(uri, projection, null, null, null);
		// This throws if the provider has no DATA column for the Uri.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    String path = null;
		if (cursor.moveToFirst()) {
			path = cursor.getString(column_index);
		}
		cursor.close();
		return path;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG,"Got action: "+action);
		
		if (action.equals("no.zenvefen.telenor.SLClientService.FILE_UPLOADED")) {
			((SLApplication)context.getApplicationContext()).rateInfoUploadHappened();
		} else if (action.equals("com.android.camera.NEW_PICTURE")) {
			// The camera broadcast carries a content Uri, not a file path, so the path is looked
			// up before any upload is ordered.
			final String pathFromIntent = extractPathFromContentUri(context,intent.getData());
			if (pathFromIntent != null) {
				sendImageUploadOrder(context,pathFromIntent);
			}
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED) || 
				   action.equals("no.zenvefen.telenor.NewContentListener.REVIVE_ME")) {
			// REVIVE_ME lets the listener service be restarted by a broadcast, the same way as
			// after boot.
			Intent serviceIntent = new Intent(context, NewContentListener.class);
			context.startService(serviceIntent);
			Log.d(TAG,"Started Content listening service");	
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			Log.d(TAG,"Received "+action);
			// Any connectivity change, whether connecting or disconnecting, makes the uploader
			// retry its pending work.
			Intent serviceIntent = new Intent(context, SLUploader.class);
			serviceIntent.setAction("no.zenvefen.telenor.SLUploader.UPLOAD_START");
			context.startService(serviceIntent);
		}
	}
}
