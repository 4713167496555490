// Stand-in for the Leanplum SDK's push service (not served): keeps the notification customizer; no Leanplum push ever arrives.
package com.leanplum;

public final class LeanplumPushService {

    private static volatile LeanplumPushNotificationCustomizer customizer;

    private LeanplumPushService() {
    }

    public static void setCustomizer(LeanplumPushNotificationCustomizer notificationCustomizer) {
        customizer = notificationCustomizer;
    }
}
