/*
 * Lets the user browse the device file system starting at the root directory. A stack of folders
 * tracks the current path, and a parallel stack saves the scroll position of each parent. Tapping
 * a directory pushes both stacks and reloads the adapter; Back pops both, restoring the parent
 * folder and its scroll, and only at the root does Back fall through to the default behaviour. The
 * inner adapter lists the sorted children of the current folder and picks a row layout by whether
 * each entry is a directory.
 */
package no.zenvefen.android.safestorage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.comoyo.capture.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Stack;

public class LocalFileBrowser extends SLActivity {

	private ListView mView;
	private LocalFileAdapter mAdapter;
	/**
	 * Seeded with the root in the constructor; mListPosition always holds one entry fewer, one for
	 * each folder entered.
	 */
	private Stack<File> mFolderStack = new Stack<File>();
	private Stack<Integer> mListPosition;

	public LocalFileBrowser() {
		mFolderStack.push(new File("/"));
		mListPosition = new Stack<Integer>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_list);

		mView = (ListView) findViewById(android.R.id.list);
		mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				File selectedFile = (File) mAdapter.getItem(position);
				if (selectedFile.isDirectory()) {
					// Saved before switching folders so that onBackPressed can scroll the parent
					// back to where it was.
					mListPosition.push(mView.getFirstVisiblePosition());
					mFolderStack.push(selectedFile);
					mAdapter.setParent(selectedFile);
					mAdapter.notifyDataSetChanged();
					
					// Scroll to top of list when entering subfolder
					mView.setSelectionFromTop(0, 0);
				}
			}
		});

		mAdapter = new LocalFileAdapter();
		mAdapter.setParent(mFolderStack.peek());
		mView.setAdapter(mAdapter);
	}

	@Override
	public void onBackPressed() {
		// Keeps the root on the stack, so peek() never fails and Back leaves the activity only at
		// the root.
		if (mFolderStack.size() > 1) {
			mFolderStack.pop();
			mAdapter.setParent(mFolderStack.peek());
			mAdapter.notifyDataSetChanged();
			// For example, if row 12 was the first visible row when the subfolder was opened, Back
			// puts row 12 at the top again.
			mView.setSelectionFromTop(mListPosition.pop(), 0);
		} else {
			super.onBackPressed();
		}
	}

	// Inner class
	private class LocalFileAdapter extends BaseAdapter {
		private ArrayList<File> mFiles;

		public void setParent(File parent) {
			// listFiles returns null when the folder cannot be read, which is shown as an empty
			// list.
			File[] files = parent.listFiles();
			if (files == null) {
				mFiles = new ArrayList<File>();
			} else {
				mFiles = new ArrayList<File>(Arrays.asList(files));
			}
			Collections.sort(mFiles, new SMLib.FileNameComparator());
		}

		public int getCount() {
			return this.mFiles.size();
		}

		public Object getItem(int arg0) {
			return mFiles.get(arg0);
		}

		public long getItemId(int arg0) {
			// The position serves as the id, matching getItem's indexing.
			return arg0;
		}

		/**
		 * A new row is inflated on every call instead of reusing convertView, because directories
		 * and files use different layouts; inflating with attach set to false gives the row the
		 * parent's layout params without adding it.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			int resource = R.layout.file_row;
			File file = (File) this.getItem(position);
			if (file.isDirectory())
				resource = R.layout.dir_row;
			
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getSystemService(inflater);
			LinearLayout fileView = (LinearLayout) vi.inflate(resource, parent, false);
			String filename = file.getName();

			// Placeholder labels make sure a row is never blank when the name is missing.
			if (filename == null) {
				filename = "NULL";
			}
			else if (filename.equals("")) {
				filename = "EMPTY";
			}

			if (file.isDirectory()) {
				TextView folderText = (TextView) fileView.findViewById(R.id.foldername);
				folderText.setText(filename);
				
			} else {
				TextView fileText = (TextView) fileView.findViewById(R.id.filename);
				fileText.setText(filename);

				TextView view = (TextView) fileView.findViewById(R.id.timestamp);
				getResources().getString(R.string.file_meta_info);

				ImageView fileIcon = (ImageView) fileView.findViewById(R.id.file_icon);
				// The icon is chosen from the file's path by SLFile.
				fileIcon.setImageResource(SLFile.getFileIconResource(file.getPath()));
			}

			return fileView;
		}
	}
}
