/*
 * Base screen for browsing files in one storage job, sharing the viewing, sharing, downloading,
 * deleting, uploading and folder-creation flows among its subclasses. onCreate reads the job name,
 * job id and path from the launching intent and builds the cache updater and metadata cache that
 * later calls depend on. Most remote operations call authenticate and then start SLClientService
 * with an "Action" extra plus the job id, often showing the shared spinner dialog. Viewing and
 * sharing first make sure a local cached copy exists through the cache updater. mProgressComplete
 * ties that spinner to these callbacks: backing out of a cancelable spinner stops the follow-up
 * step.
 */
package no.zenvefen.android.safestorage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.comoyo.capture.R;

import java.io.File;

public abstract class SLFileActivity extends FinishOnLogoutActivity {

	/**
	 * Intent extra keys read in onCreate; a missing path extra falls back to the root "/".
	 */
	public static final String EXTRA_JOBNAME = "no.zenvefen.android.safestorage.EXTRA_JOBNAME";
	public static final String EXTRA_JOBID = "no.zenvefen.android.safestorage.EXTRA_JOBID";
	public static final String EXTRA_PATH = "no.zenvefen.android.safestorage.EXTRA_PATH";
	/**
	 * Request codes for startActivityForResult; onActivityResult handles only SELECT_FROM_GALLERY
	 * and passes DO_SHARE results to the superclass.
	 */
	protected static final int SELECT_FROM_GALLERY = 200;
	protected static final int DO_SHARE = 251;

  private static final String TAG = "SLFileActivity";

	protected MetadataDatabaseCache mDatabase;
	protected String mJobName;
	protected String mJobId;
	protected String mPath;
	protected SLCacheUpdater mCacheUpdater;
	protected ProgressDialog mDialog;
	protected String mUpdateDialogString;
	
	protected ProgressBar mUsedSpacebar;
	protected TextView mUsedOfText;
	protected TextView mProgressText;
	
	protected DrawerLayout mDrawerLayout;

	/**
	 * True while a wait started by showProgressDialog is still wanted; the cancelable dialog sets
	 * it to false on back press, and the cache callbacks then skip opening or sending the file.
	 */
	private boolean mProgressComplete;
	
	protected static final long THUMB_REQUEST_DELAY = 2000;
	
  /**
   * Static, so the busy-dialog throttle in checkForBusyCode is shared by every activity of this
   * type, not kept per screen.
   */
  private static Long mLastBusyMessageShown = new Long(0);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
		// getHandler is called here, so a subclass must be able to return its handler during this
		// onCreate, before any of its own setup that follows super.onCreate.
		mCacheUpdater = new SLCacheUpdater(this, getHandler());
		mDatabase = new MetadataDatabaseCache(this);

		Bundle extras = getIntent().getExtras();
		mJobName = extras != null ? extras.getString(EXTRA_JOBNAME) : null;
		mJobId = extras != null ? extras.getString(EXTRA_JOBID) : null;
		mPath = extras != null ? extras.getString(EXTRA_PATH) : null;
		if (mPath == null)
			mPath = "/";
		mUpdateDialogString = getString(R.string.update_changes_state_text);
	}

	protected abstract Handler getHandler();
	
	/**
	 * Width greater than height counts as landscape, which turns fullscreen on. In portrait,
	 * setFlags with value 0 and the fullscreen mask clears the flag.
	 */
	public void setFullscreenBasedOnOrientation() {
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();
		if (w > h) {
			// landscape
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// portrait
			getWindow().setFlags(
					0,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the storage usage display each time the screen returns, so usage changed
		// elsewhere shows up.
		setSpaceInfo();
	}
	
	/**
	 * Must run after the layout is set, because setSpaceInfo does nothing until these three views
	 * have been found.
	 */
	protected void initSpaceInfoView() {
		mUsedSpacebar = (ProgressBar) findViewById(R.id.progress_bar);
		mUsedOfText = (TextView) findViewById(R.id.used_of_text);
		mProgressText = (TextView) findViewById(R.id.progress_text);
		TextView buySpace = (TextView) findViewById(R.id.more_space_link);
    buySpace.setText(Html.fromHtml(getString(R.string.buy_more_space_text)));
    buySpace.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	
	/**
	 * Example: 250 used of 1000 gives (100*250)/1000 = 25, shown as "25%". A maximum of zero or
	 * less skips the division and shows "--%". The bar is left unchanged in that case.
	 */
	protected void setSpaceInfo() {
		if (mUsedSpacebar != null && mUsedOfText != null && mProgressText != null) {
			long maxSpace = mApplication.getMaxSpace();
			if (maxSpace > 0) {
				int usedPercent = (int) ((100 * mApplication.getUsedSpace()) / maxSpace);
				mUsedSpacebar.setProgress(usedPercent);
				mProgressText.setText(usedPercent + "%");
			} else {
				mProgressText.setText("--%");
			}
			mUsedOfText.setText(Html.fromHtml(String.format(getString(R.string.space_text), 
					"<b>" + SLFile.getFormatedSize(mApplication.getUsedSpace()) + "</b>", 
					"<b>" + SLFile.getFormatedSize(maxSpace) + "</b>")));
			setCloudState();
		}
	}
	
	/*
	 * Sub-classes should override this.
	 */
	protected void setCloudState() {
	}
	
	/**
	 * Column count is (width + 174) / 187, using integer division. For width 720: 894 / 187 = 4
	 * columns, then (720 - 5*10) / 4 = 167. For width 480: 654 / 187 = 3 columns, then (480 - 40)
	 * / 3 = 146. Each column gets an equal share after one margin per gap and edge.
	 */
	protected int calculateColumnWidth() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		Log.i(TAG, "width is " + width);
		int margin = 10;
		int default_column_width = 176;
		int num_columns = (width - (margin + 2) + default_column_width + margin) / (default_column_width + margin + 1);
		int calculated_width = (width - (num_columns + 1) * margin) / num_columns; 
		Log.i(TAG, "calculated column width is " + calculated_width);
		return calculated_width;
	}

	protected void showToast(String message, int duration) {
		Toast.makeText(this, message, duration).show();
	}

	/**
	 * Authenticates before the service starts. Its spinner is built non-cancelable only if no
	 * spinner has been built yet in this activity.
	 */
	protected void updateFileMetadata() {
		authenticate();
		Intent i = new Intent(SLFileActivity.this, SLClientService.class);
		i.putExtra("Action", SLClientBase.Action.UPDATE_METADATA);
		i.putExtra("jobid", mJobId);
		startService(i);
		showProgressDialog(false);
	}

	protected void viewSettings() {
		Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
	}
	
	protected void sendFeedback() {
	  SMLib.sendFeedback(this, mInstrumentation);
	}
	
	/**
	 * A missing viewer app is reported with a toast instead of crashing the activity.
	 */
	public void viewFile(Uri filename, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(filename, mimeType);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToast(getString(R.string.no_app_found_to_show_file), Toast.LENGTH_LONG);
		}
	}

  /**
   * Resolves by MIME type alone, with no data URI, so the check only asks whether any
   * default-category activity views that type.
   */
  private boolean canOpenFile(SLFile file) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setType(file.getMimeType());
    PackageManager pm = getPackageManager();
    ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return ri != null;
  }
	
	@SuppressLint("StringFormatMatches")
	protected void showFile(final SLFile file) {
	  
	  // Checked first so that no download or cache-size prompt happens for a file that nothing on
	  // the device can open.
	  if (!canOpenFile(file)) {
      showToast(getString(R.string.no_app_found_to_show_file), Toast.LENGTH_LONG);
      return;
	  }
	    
		final File cachedFile = mApplication.getCachedFile(file.getFileName());
		if (cachedFile.exists()) {
			viewFile(Uri.fromFile(cachedFile), file.getMimeType());
		} else {
			// A file larger than the cache limit cannot be cached. The loop searches the
			// configured MB values, converted to bytes, for one above the file size. The last
			// matching entry in array order wins. Example: with values 50, 100 and 200 and an 80
			// MB file, 100 and then 200 match, so 200 is offered.
			if (file.getSize() > mApplication.getCacheLimit()) {
				String[] vals = getResources().getStringArray(R.array.cache_limit_values);
                String newVal = null;
				for (String val : vals) {
					long limval = Long.parseLong(val) * 1024 * 1024;
					if (limval > file.getSize()) {
						newVal = val;
					}
				}
				if (newVal != null) {
            final String setVal = newVal;
				    AlertDialog.Builder alert  = new AlertDialog.Builder(this);
				    alert.setCancelable(false);
				    alert.setTitle(getResources().getString(R.string.increase_cache_space_title));
				    String format_text = getResources().getString(R.string.increase_cache_space_in_MB_request);
				    alert.setMessage(String.format(format_text, setVal));
				    alert.setPositiveButton(getResources().getString(R.string.positive_button), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	// Stores the chosen limit and re-enters showFile, so the existence and
				        	// size checks run again from the start.
				        	mApplication.setCacheLimitInMB(setVal);
				        	// Restart this method
				        	showFile(file);
				        }
				    });
				    alert.setNegativeButton(getResources().getString(R.string.negative_button), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				            dialog.dismiss();
				        }
				    });
				    alert.show();
				    return;
				} else {
					// No configured limit exceeds the file size, so the file cannot be viewed
					// through the cache.
					showToast(getString(R.string.not_possible_to_make_space_for_file), Toast.LENGTH_LONG);
					return;
				}
			}
			showProgressDialog(true);
			mCacheUpdater.cacheFile(mJobId, file, new SLCacheUpdater.CacheFileListener() {
				@Override
				public void onFileCached(int returnCode) {
					SMLib.safeDialogDismiss(mDialog);
					// 200 means the file was cached; other codes are turned into text by
					// getErrorMessage.
					if (returnCode != 200) {
						showToast(getErrorMessage(returnCode), Toast.LENGTH_LONG);
					} else {
						// If the user backed out of the spinner while caching ran, the file is
						// cached but not opened.
						if (mProgressComplete) {
							viewFile(Uri.fromFile(cachedFile), file.getMimeType());
						}
					}
				}
			});
		}
	}
	
    /**
     * Started with DO_SHARE; since onActivityResult does not handle that code, the result goes to
     * the superclass.
     */
    protected void sendFile(Uri fromFile, String mimeType) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fromFile);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_text));
        startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with)), DO_SHARE);
	}
    
    /**
     * Maps cache return codes to toast text: 902 and 903 mean a poor connection, 234235 gives a
     * fixed out-of-cache message, and any other code is shown as "Unknown Error" followed by the
     * number.
     */
    private String getErrorMessage(int errorcode) {
    	String string = null;
    	switch (errorcode) {
    	case 902:
    	case 903:
        	string = getString(R.string.inadequate_internet_connection);
        	break;
    	case 234235:
	    	// TODO: Add string resource, or come up with something better
	    	string = "Out of cache space";
       		break;
    	default:
        	string = "Unknown Error " + errorcode;
        	break;
        }
        return string;
    }
	
	/**
	 * Same cache-then-act flow as showFile, but with no viewer check and no cache-limit prompt
	 * before caching.
	 */
	protected void shareFile(final SLFile file) {
		final File cachedFile = mApplication.getCachedFile(file.getFileName());
		if (cachedFile.exists()) {
			sendFile(Uri.fromFile(cachedFile), file.getMimeType());
		} else {
			showProgressDialog(true);
			mCacheUpdater.cacheFile(mJobId, file, new SLCacheUpdater.CacheFileListener() {
				@Override
				public void onFileCached(int returnCode) {
					SMLib.safeDialogDismiss(mDialog);
					if (returnCode != 200) {
						showToast(getErrorMessage(returnCode), Toast.LENGTH_LONG);
					} else {
						if (mProgressComplete) {
							sendFile(Uri.fromFile(cachedFile), file.getMimeType());
						}
					}
				}
			});
		}
	}
	
	protected void downloadFile(SLFile file) {
		// The public Downloads folder is created when missing. If it cannot be created, the
		// download is abandoned with a toast. The service writes to a file in that folder with the
		// same name.
		File dlDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!dlDir.exists()) {
			if (!dlDir.mkdirs()) {
				String error_text = getResources().getString(R.string.error_download_folder);
				showToast(error_text, Toast.LENGTH_LONG);
				return;
			}
		}
		File dlDestination = new File(dlDir, file.getFileName());
		authenticate();
		Intent i = new Intent(SLFileActivity.this, SLClientService.class);
		i.putExtra("Action", SLClientBase.Action.DOWNLOAD_FILE);
		i.putExtra("jobid", mJobId);
		i.putExtra("fileid", file.getId());
		i.putExtra("destinationfile", dlDestination.getPath());
		i.putExtra("size", file.getSize());
		startService(i);
	}

	/**
	 * Overloads wrap one file in an array so that every delete goes through the same confirmation
	 * dialog.
	 */
	protected void deleteFile(SLFile file) {
		deleteFile(file, null, null);
	}

	protected void deleteFile(SLFile file, final String kissmetricsOKEvent, final String kissmetricsCancelEvent) {
		final SLFile[] files = new SLFile[1];
		files[0] = file;
		deleteFiles(files, kissmetricsOKEvent, kissmetricsCancelEvent);
	}
	
	protected void deleteFiles(final SLFile[] files, final String kissmetricsOKEvent, final String kissmetricsCancelEvent) {
		AlertDialog.Builder alert  = new AlertDialog.Builder(this);
	    alert.setCancelable(false);
	    alert.setTitle(getResources().getString(R.string.delete_dialog_title));
	    String format_text;
	    String message;
	    // One item is named in the message, using the folder name for directories. Several items
	    // are given only as a count.
	    if (files.length == 1) {
	    	SLFile file = files[0];
	    	format_text = getResources().getString(R.string.delete_dialog_message);
	    	String name;
	    	if (file.isDir()) {
	    		name = file.getDirName();
	    	} else {
	    		name = file.getFileName();
	    	}
	    	message = String.format(format_text, name);
	    } else {
	    	format_text = getResources().getString(R.string.delete_dialog_message_multiple);
	    	message = String.format(format_text, files.length);
	    }
	    // The first-time note is marked as shown as soon as the dialog is built, even if the user
	    // then cancels.
	    if (mApplication.getFirstTimeDelete()) {
	    	message += "\n" + getString(R.string.delete_first_time_text);
	    	mApplication.setFirstTimeDelete();
	    }
	    alert.setMessage(message);
	    alert.setPositiveButton(getResources().getString(R.string.positive_button), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// IDs are collected only after confirmation and sent to the service in one request
	        	// as a string array under "fileid".
	        	String[] fileids = new String[files.length];
	        	for (int i = 0; i < files.length; i++) {
                    fileids[i] = files[i].getId();
	        	}
	        	// Analytics events are optional; null names skip sending.
	        	if (kissmetricsOKEvent != null) {
  	            mInstrumentation.sendActionEvent(kissmetricsOKEvent);
	        	}
	        	showProgressDialog(true);
	        	authenticate();
	        	Intent i = new Intent(SLFileActivity.this, SLClientService.class);
	        	i.putExtra("Action", SLClientBase.Action.DELETE_FILE);
	        	i.putExtra("jobid", mJobId);
	        	i.putExtra("fileid", fileids);
	        	startService(i);
	        }
	    });
	    alert.setNegativeButton(getResources().getString(R.string.negative_button), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	    	    if (kissmetricsCancelEvent != null) {
	          		mInstrumentation.sendActionEvent(kissmetricsCancelEvent);
	      	    }
	            dialog.dismiss();
	        }
	    });
	    alert.show();
	}
	
	/**
	 * Gathers internal numeric ids, unlike deleteFiles, which sends the string ids from getId.
	 */
	private long[] getInternalIdArray(SLFile[] files) {
		long[] fileids = new long[files.length];
    	for (int i = 0; i < files.length; i++) {
            fileids[i] = files[i].getInternalId();
    	}
    	return fileids;
	}
	
	/**
	 * Sends internal long ids and a null message; unlike the other service calls here, it does not
	 * call authenticate first.
	 */
	protected void shareBySMS(SLFile[] files) {
		String shareName = "SMS share"; // TODO add string resource
		String shareMessage = null; // TODO add string resource
		Intent i = new Intent(SLFileActivity.this, SLClientService.class);
		i.putExtra("Action", SLClientBase.Action.SHARE_FILES_SMS);
		i.putExtra("jobid", mJobId);
		i.putExtra("fileid", getInternalIdArray(files));
		i.putExtra("subject", shareName);
		i.putExtra("message", shareMessage);
		startService(i);
		showProgressDialog(false);
	}

	protected void authenticate() {
		mApplication.authenticate();
	}
	
	/**
	 * The chosen index maps to the order of items: 0 opens the gallery multiselect and 1 creates a
	 * folder. Any other index does nothing.
	 */
	protected void headUploadFile(final String[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.upload_dialog_title));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch (item) {
		    	case 0:
	    	    	mInstrumentation.sendActionEvent("pressed_left_menu_add_videos_and_images");
		    		startMultiselectFromGallery();
		    		break;
		    	case 1:
	    	    	mInstrumentation.sendActionEvent("pressed_left_menu_add_new_folder");
		    		createFolder();
		    		break;
		    	}
		    }

		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
    	    	mInstrumentation.sendActionEvent("pressed_left_menu_add_cancel");
			}
			
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void startMultiselectFromGallery() {
		Intent i = new Intent(this, MultiselectGalleryBucketList.class);
		startActivityForResult(i, SELECT_FROM_GALLERY);
	}
	
	protected void startLocalFileBrowser() {
		Intent i = new Intent(this, LocalFileBrowser.class);
		// Passes the current job and folder so that files picked locally are uploaded into this
		// folder.
		i.putExtra("no.zenvefen.android.safestorage.MultiselectGalleryBucketList.DESTINATION_JOB", mJobId);
		i.putExtra("no.zenvefen.android.safestorage.MultiselectGalleryBucketList.DESTINATION_FOLDER", mPath);
		startActivity(i);
	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Images and videos come back as separate MediaStore id arrays and are uploaded separately
		// into the current job and path. Missing or empty arrays are skipped.
		if (requestCode == SELECT_FROM_GALLERY) {
			if (resultCode == RESULT_OK) {
				long[] imageids = data.getLongArrayExtra("no.zenvefen.android.safestorage.MultiselectFromGallery.IMAGE_IDS");
				if (imageids != null && imageids.length > 0) {
					SLUploader.uploadImagesFromMediaStore(this, mJobId, mPath, imageids);
				}
				long[] videoids = data.getLongArrayExtra("no.zenvefen.android.safestorage.MultiselectFromGallery.VIDEO_IDS");
				if (videoids != null && videoids.length > 0) {
					SLUploader.uploadVideosFromMediaStore(this, mJobId, mPath, videoids);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }

	protected void createFolder() {
		AlertDialog.Builder alert  = new AlertDialog.Builder(this);
	    alert.setTitle(R.string.create_folder_dialog_title);
	    alert.setMessage(R.string.create_folder_dialog_message);
	    final EditText input = new EditText(this);
	    alert.setView(input);
	    alert.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
        		showProgressDialog(true);
        		// Surrounding whitespace is trimmed. The new folder is created under the current
        		// path mPath.
        		String foldername = input.getText().toString().trim();
        		authenticate();
        		LocalyticsContext.getFilesSummary().setAttr(LocalyticsContext.AttrName.FOLDERS_ADDED, true);
            	Intent i = new Intent(SLFileActivity.this, SLClientService.class);
            	i.putExtra("Action", SLClientBase.Action.CREATE_FOLDER);
            	i.putExtra("jobid", mJobId);
            	i.putExtra("foldername", foldername);
            	i.putExtra("parent", mPath);
            	startService(i);
	        }
	    });
	    alert.setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.dismiss();
	        }
	    });
	    alert.show();
	}

	protected void showProgressDialog(boolean cancelable) {
		// The dialog is built only once per activity. Whether it can be cancelled is fixed by the
		// first call, and later calls ignore their cancelable argument and only show the dialog
		// again. mProgressComplete is reset on every call, so each new wait starts uncancelled.
		mProgressComplete = true;
		if (mDialog == null) {
    		if (!cancelable) {
        		mDialog = new ProgressDialog(this, R.style.SpinnerOnlyProgressDialogTheme);
         		mDialog.setCancelable(false);
    		} else {
        		mDialog = new ProgressDialog(this, R.style.SpinnerOnlyProgressDialogTheme) {
					@Override
					public void onBackPressed() {
						mProgressComplete = false;
						super.onBackPressed();
					}
        		};
    		}
    		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mDialog.show();
	}
	
	protected void showOutOfSpaceDialog() {
	    SMLib.showOutOfSpaceDialog(this);
	}

  protected void reAuthenticate() {
    mApplication.logOut(new Runnable() {
      public void run() {
        finish();
      }
    });
  }

	/**
	 * Stops the cache updater before the activity is torn down, since its pending callbacks use
	 * this activity's dialog and views.
	 */
	protected void onDestroy() {
  	Log.v(TAG, "SLFileActivity.onDestroy()");
		mCacheUpdater.stop();
    super.onDestroy();
  	Log.v(TAG, "SLFileActivity.onDestroy() done");
	}

	/**
	 * Method shared by several subclasses handling the http return code 503, 'server busy'. Shows a
	 * dialog if the return code is 503 and no dialog has been shown lately
	 * 
	 * @param returnCode  the return value for the http operation.
	 * 
	 * @return true if the code was 503 and the caller should stop its processing.
	 */
	protected boolean checkForBusyCode(int returnCode) {
	  // Returns true for every 503, even when the dialog is suppressed. The caller should stop in
	  // either case. Example: with a retry time of 30000 ms and a dialog last shown at t=0, a 503
	  // at t=10000 shows nothing but still returns true.
	  boolean handledCode = false;
	  if(returnCode == 503) {
	    synchronized(mLastBusyMessageShown) {
	      if(mLastBusyMessageShown + SLServer.getBusyRetryTime() < Long.valueOf(System.currentTimeMillis())) {
          SMLib.showServerBusyDialog(this);
          mLastBusyMessageShown = System.currentTimeMillis();
	      }
	      handledCode = true;
	    }
	  }
	  return handledCode;
	}

	protected void startStories(String startWithStory) {
		Intent i = new Intent(this, StoriesMainActivity.class);
		if (startWithStory != null) {
			i.putExtra("no.zenvefen.android.safestorage.StoriesMainActivity.EXTRA_START_WITH_STORY", startWithStory); 			
		}
		startActivity(i);
	}
	
	/**
	 * Expects drawer_layout and the two menu items in the current layout. Each menu action closes
	 * the drawer after starting its screen.
	 */
	protected void initMainSlideMenu() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
  	  	findViewById(R.id.slide_in_left_menu_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInstrumentation.sendActionEvent("pressed_left_menu_help");
				sendFeedback();
				mDrawerLayout.closeDrawer(Gravity.START);
			}
		});
		
  	  	findViewById(R.id.slide_in_left_menu_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInstrumentation.sendActionEvent("pressed_left_menu_settings");
				viewSettings();
				mDrawerLayout.closeDrawer(Gravity.START);
			}
		});

		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
    	    	mInstrumentation.sendActionEvent("opened_left_menu");
				// Opening the drawer requests fresh account information from the service each
				// time.
				SLClientService.getAccountInformation(SLFileActivity.this);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
    	    	mInstrumentation.sendActionEvent("closed_left_menu");
			}
		});
		
	}
	
	/**
	 * Does nothing until initMainSlideMenu has set mDrawerLayout.
	 */
	public void toggleMainMenu() {
		if (mDrawerLayout != null) {
			if (mDrawerLayout.isDrawerOpen(Gravity.START))
				mDrawerLayout.closeDrawer(Gravity.START);
			else
				mDrawerLayout.openDrawer(Gravity.START);
		}
	}
	
}
