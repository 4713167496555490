/*
 * A dialog that lets the user browse a folder tree built from cached directory metadata,
 * optionally create new folders, and pick one folder, which is reported together with a job id.
 * onCreate loads the directory rows once into a map from folder path to child names. List taps and
 * the new-folder dialog push the child path onto a stack and redraw the list from that map. A
 * second stack records the scroll position at each push, so Back pops both and restores the
 * earlier view. The root is the empty path, displayed as "/".
 */
package no.zenvefen.android.safestorage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comoyo.capture.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class FolderChooser extends Dialog {

    private String TAG = "FolderChooser";

    /**
     * Every put, get and containsKey lowercases its key, so "Docs/" and "docs/" reach the same
     * entry; a non-String key fails the cast with ClassCastException, and a null key throws
     * NullPointerException.
     */
    private class LowerCaseKeyHashMap extends HashMap<String,List<String>> {

        private static final long serialVersionUID = -5933101746220369541L;

        public boolean containsKey(Object key) {
            return super.containsKey(((String)key).toLowerCase());
        }

        public List<String> get(Object key) {
            return super.get(((String)key).toLowerCase());
        }

        public List<String> put(String key, List<String> value) {
            return super.put(key.toLowerCase(), value);
        }
    }

    /**
     * Maps a folder path to the names of its direct subfolders; filled by initDirMap and extended
     * by the new-folder dialog.
     */
    private LowerCaseKeyHashMap mDirMap;

    private String mPath;
    private String mJobId;
    private TextView mTitleText;
    private Button mCancelButton;
    private Button mChooseButton;
    private ListView mListView;
    private RelativeLayout mNoListView;
    /**
     * Bottom entry is the root "" pushed in onCreate and the top is the folder on screen, so a
     * size of 1 means the root is shown.
     */
    private Stack<String> mFolderStack;
    /**
     * Pushed and popped in step with mFolderStack after the root, so it always holds one fewer
     * entry; each value is the first visible row of the folder that was left.
     */
    private Stack<Integer> mListPosition;

    private IntentFilter mIntentFilter;

    private ArrayAdapter<String> mAdapter;

    private OnChooseListener mOnChooseListener;

    public interface OnChooseListener {

        public void onClick(String jobId,String folder);
    }

    public FolderChooser(Context context, String jobid) {
        super(context);
        mJobId=jobid;
        mPath = "";
        mFolderStack = new Stack<String>();
        mListPosition = new Stack<Integer>();
        mDirMap = new LowerCaseKeyHashMap();
    }

    public void setOnChooseListener(OnChooseListener ocl) {
        mOnChooseListener = ocl;
    }

    /**
     * Needs mTitleText, so it works only after onCreate has run; an empty path is shown as "/".
     */
    public void setFolderName(CharSequence title) {
        if (title.equals("")) {
            mTitleText.setText("/");
        } else {
            mTitleText.setText(title);
        }
    }

    /**
     * Reads the rows marked isdir = 1, ordered by dir then nname. It appends each directory's name
     * to its parent's list and registers the directory's own full path, so any listed folder can
     * be opened even with no children.
     */
    private void initDirMap() {
        MetadataDatabaseCache metadata = new MetadataDatabaseCache(getContext());
        Cursor cursor = metadata.getWhere("isdir = 1", null, null, null, "dir, nname");
        try {
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    SLFile currentFile = metadata.get(cursor);
                    String parent = currentFile.getParent();
                    Log.i(TAG, "Parent: " + parent);
                    // The parent's list is created on the first child seen.
                    if (!mDirMap.containsKey(parent)) {
                        mDirMap.put(parent, new LinkedList<String>());
                    }
                    mDirMap.get(parent).add(currentFile.getName());
                    String path = currentFile.getFullDirPath();
                    Log.i(TAG, "Path: " + path);
                    mDirMap.put(path, new LinkedList<String>());
                } while (cursor.moveToNext());
            } else {
                // With no rows, or no cursor, only the root entry exists, which still lets
                // fillList("") find a list.
                mDirMap.put("", new LinkedList<String>());
            }
        } finally {
            // The finally block closes the cursor even if reading a row throws.
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = li.inflate(R.layout.folder_chooser, null);
        // The minimum size is 95% of the visible frame; for example, a 1080x1920 frame gives at
        // least 1026x1824.
        layout.setMinimumWidth((int)(displayRectangle.width() * 0.95f));
        layout.setMinimumHeight((int)(displayRectangle.height() * 0.95f));
        setContentView(layout);

        // The map must be loaded before fillList reads it at the end of this method.
        initDirMap();

        mTitleText = (TextView)findViewById(R.id.folder_chooser_title_text);
        setFolderName("/");

        mNoListView = (RelativeLayout)findViewById(R.id.dialogLoadingPanel);

        ImageButton button = (ImageButton)findViewById(R.id.folder_chooser_new);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                alert.setTitle(getContext().getResources().getString(R.string.create_folder_dialog_title));
                alert.setMessage(getContext().getResources().getString(R.string.create_folder_dialog_message));

                // Set an EditText view to get user input 
                final EditText input = new EditText(getContext());
                alert.setView(input);

                alert.setPositiveButton(getContext().getResources().getString(R.string.positive_button),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Input is trimmed, and blank names are ignored without feedback.
                        String foldername = input.getText().toString().trim();
                        if (!foldername.equals("")) {
                            Log.i(TAG, "Adding new folder " + foldername);
                            mDirMap.get(mFolderStack.peek()).add(foldername);
                            // The list is re-sorted with the shared collator, so the new name
                            // lands in order among its siblings.
                            Collections.sort(mDirMap.get(mFolderStack.peek()), SMLib.getCollator());
                            String newFolder = "";
                            // At the root (stack size 1) the "" prefix is skipped. Adding "photos"
                            // there gives "photos/", and adding "raw" inside "photos/" gives
                            // "photos/raw/".
                            if (mFolderStack.size() > 1) {
                                newFolder += mFolderStack.peek();
                            }
                            newFolder += foldername + "/";
                            mDirMap.put(newFolder, new LinkedList<String>());
                            Log.i(TAG, "Adding new path to cache " + newFolder);
                            // The new folder is opened at once, pushing path and scroll position
                            // just as a tap would.
                            mFolderStack.push(newFolder);
                            mListPosition.push(mListView.getFirstVisiblePosition());
                            fillList(newFolder);
                        }
                    }
                });

                alert.setNegativeButton(getContext().getResources().getString(R.string.negative_button),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        dialog.dismiss();
                    }
                });

                alert.show();
            }
        });

        mCancelButton = (Button)findViewById(R.id.folder_chooser_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });

        mChooseButton = (Button)findViewById(R.id.folder_chooser_choose);
        mChooseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a listener, Choose only dismisses the dialog; at the root the chosen
                // folder is "".
                if (mOnChooseListener != null) {
                    mOnChooseListener.onClick(mJobId, mFolderStack.peek());
                }
                dismiss();
            }
        });

        mListView = (ListView)findViewById(R.id.folder_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                String fname = mAdapter.getItem(position);
                String nextFolder;
                // Builds the child path with the same rule as the new-folder dialog, so both
                // produce map keys in one format.
                if (mFolderStack.size() > 1) {
                    nextFolder = mFolderStack.peek() + fname + "/";
                } else {
                    nextFolder = fname + "/";
                }
                mFolderStack.push(nextFolder);
                mListPosition.push(mListView.getFirstVisiblePosition());
                fillList(nextFolder);
                // Entering a folder always starts at the top of its list.
                mListView.setSelectionFromTop(0, 0);
            }
        });

        mAdapter = new ArrayAdapter<String>(getContext(), R.layout.dir_row, R.id.foldername);
        mListView.setAdapter(mAdapter);
        // The root must be on the stack before any push or peek; onItemClick, Choose and folderUp
        // all rely on it.
        mFolderStack.push(mPath);
        fillList(mPath);

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * The folder must be a key in mDirMap, because a missing key makes get return null and the
     * loop throw. Every path pushed by this class is put first.
     */
    protected void initAdapter(String folder) {
        Log.d(TAG, "Initializing adapter for folder \""+folder+"\"");
        mAdapter.clear();
        for (String s : mDirMap.get(folder)) {
            mAdapter.add(s);
        }
        mAdapter.notifyDataSetChanged();
    }

    protected void fillList(String nextFolder) {
        setFolderName(nextFolder);
        // This hides the loading panel and shows the list, so the list is visible after any
        // navigation.
        mNoListView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        initAdapter(nextFolder);
    }

    /**
     * The caller must ensure more than one entry is on the stack, which onBackPressed checks. The
     * scroll position restored is the one saved when this child was entered.
     */
    protected void folderUp() {
        mFolderStack.pop();
        fillList(mFolderStack.peek());
        mListView.setSelectionFromTop(mListPosition.pop(), 0);
    }

    public void onBackPressed() {
        // Back steps up one folder; only at the root does the default behaviour close the dialog.
        if (mFolderStack.size() > 1) {
            folderUp();
        } else {
            super.onBackPressed();
        }
    }
}
