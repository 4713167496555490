// Stand-in for the Leanplum SDK's device id modes (not served): how the device would be identified.
package com.leanplum;

public enum LeanplumDeviceIdMode {
    /**
     * This stub has only this mode, while the SDK also has ANDROID_ID.
     */
    ADVERTISING_ID
}
