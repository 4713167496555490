/*
 * Integer request codes that components use to tell apart the results and requests they start.
 * Fields of an annotation type are implicitly public static final, and all of the values listed
 * are distinct.
 */
package capture.app;

/**
 * Request codes used by app components.
 */
public @interface RequestCode {
    int IGNORED = 0;
    int ACTIVITY_SELECT_IMAGE = 1;
    int ACTIVITY_SELECT_IMAGE_FROM_CAPTURE = 2;
    int ACTIVITY_SELECT_EXTERNAL_SOURCE = 10;
    int ADD_FROM_CAMERA = 17;
    int ALBUM = 20;
    int PHOTOS = 30;
    int ME = 40;
    int SETTINGS = 41;
    int BUY_MORE_STORAGE = 44;

    int SECRET_UPLOADER = 9001;
    int UPLOAD_PROGRESS = 9002;
    int UPLOADS = 9003;

    int DOWNLOAD_FAIL = 9004;

    int PROFILE_PHOTO = 13242;
}
