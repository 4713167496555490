// Stand-in for the Leanplum SDK's inbox sync callback (not served): called when a content update ends, with whether it succeeded.
package com.leanplum.callbacks;

public interface InboxSyncedCallback {

    void onForceContentUpdate(boolean success);
}
