/*
 * Holds build constants for the SDK, a version name and asset paths for two license files,
 * reachable through one shared instance because the constructor is private.
 */
package ly.img.android.sdk;

@SuppressWarnings("WeakerAccess")
public final class _IMGLYInternalConfig_ {
    @SuppressWarnings("WeakerAccess")
    public static final _IMGLYInternalConfig_ INSTANCE = new _IMGLYInternalConfig_();

    public static final String versionName = "10.10.10";

    public static final String pesdkLicensePath = "Licenses/pesdk_android_license";
    public static final String vesdkLicensePath = "Licenses/vesdk_android_license";


    private _IMGLYInternalConfig_() {
    }
}
