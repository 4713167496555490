// Stand-in for the Leanplum SDK's inbox change callback (not served): called when the inbox's messages change.
package com.leanplum.callbacks;

public interface InboxChangedCallback {

    void inboxChanged();
}
