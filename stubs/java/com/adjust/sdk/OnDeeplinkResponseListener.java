// Stand-in for the Adjust SDK's deferred deep link callback (not served): returns whether the SDK should open the link itself.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {

    boolean launchReceivedDeeplink(Uri deeplink);
}
