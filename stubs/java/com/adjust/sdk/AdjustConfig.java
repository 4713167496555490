// Stand-in for the Adjust SDK's AdjustConfig (not served): holds the start settings; no deferred deep link ever arrives, so the listener is kept but never called.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    private final Context context;
    private final String appToken;
    private final String environment;
    private OnDeeplinkResponseListener onDeeplinkResponseListener;
    private long secretId;
    private long[] secretInfo;
    private boolean sendInBackground;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        onDeeplinkResponseListener = listener;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.secretId = secretId;
        this.secretInfo = new long[] {info1, info2, info3, info4};
    }

    public void setSendInBackground(boolean sendInBackground) {
        this.sendInBackground = sendInBackground;
    }
}
