/*
 * Turns several forms of image request into one ImageFetcher.ImageKey and tracks which fetch
 * result may reach the view. bindImage(key) records the requested key and its small variant,
 * cancels the previous token, and starts both fetches under one new token. Each fetch callback
 * runs processImage and then maybeSetImage, which uses currImageKey, smallImageKey and
 * boundImageKey to bind only results for the current request and to keep a bound full-size image.
 * Subclasses supply setImage; from() builds one that writes to a weakly held target.
 */
package capture.lib.media;

import capture.lib.CaptureStrings;
import capture.lib.logger.Logger;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CancellationException;

/**
 * Images may need to be downloaded/decoded and can arrive in an arbitrary order.
 * This class helps manage the bookkeeping required to bind the correct image when it arrives.
 *
 * The image at the requested size is fetched, along with a small image that is bound as a
 * quick placeholder. Once the desired image has been fetched, it will replace the small image.
 */
public abstract class ImageBinder {
    protected final ImageFetcher imageFetcher;

    /**
     * Key of the most recent request, or null after a reset.
     */
    private ImageFetcher.ImageKey currImageKey;
    /**
     * Placeholder key built from the requested key with a second constructor argument of 1.
     */
    private ImageFetcher.ImageKey smallImageKey;
    /**
     * Key whose result was last passed to setImage for the current request; null until one
     * arrives.
     */
    private ImageFetcher.ImageKey boundImageKey;
    /**
     * Token shared by every fetch of the current request, so one cancel stops them all.
     */
    private CancellationToken ct;

    protected ImageBinder(ImageFetcher imageFetcher) {
        this.imageFetcher = imageFetcher;
    }

    /**
     * Keys are kept, so a later bindImage with an equal non-default key returns early without
     * fetching again.
     */
    public void cancelImageBinding() {
        CancellationToken ct = this.ct;
        if (ct != null)
            ct.cancel();
    }

    public ImageFetcher.ImageKey getDefaultImageKey(long uniqueId, int imageType) {
        return imageFetcher.keyForDefaultImage(uniqueId, imageType);
    }

    public void bindImage(long uniqueId, int imageType) {
        ImageFetcher.ImageKey key = getDefaultImageKey(uniqueId, imageType);
        bindImage(key);
    }

    /**
     * A malformed URL is logged and leaves thumbUrl null, so the call ends in bindImage(null),
     * which clears the image.
     */
    public void bindImage(long uniqueId, String originalThumbUrl, int imageType) {
        if (Strings.isNullOrEmpty(originalThumbUrl)) {
            bindImage(null);
            return;
        }

        URL thumbUrl = null;
        try {
            thumbUrl = new URL(originalThumbUrl);
        } catch (MalformedURLException e) {
            Logger.exception(e, "Failed to bind image from url " + originalThumbUrl);
        }

        bindImage(uniqueId, thumbUrl, imageType);
    }

    public void bindImage(long uniqueId, URL thumbUrl, int imageType) {
        ImageFetcher.ImageKey key = thumbUrl == null ? null :
                new ImageFetcher.ImageKey(uniqueId, thumbUrl, imageType);
        bindImage(key);
    }

    public void bindImage(ImageFetcher.ImageKey key) {
        if (key == null) {
            resetImageBinding();
            setImage(null);
            return;
        }

        // very quick verification for the default key
        if (key != ImageFetcher.SMALL_USER_PROFILE_PHOTO_KEY
                && key != ImageFetcher.MEDIUM_USER_COVER_PHOTO_KEY
                && Objects.equal(currImageKey, key)) {
            return;
        }

        currImageKey = key;
        smallImageKey = new ImageFetcher.ImageKey(key, 1);
        boundImageKey = null;

        // Don't clear the image if we are using a default key.
        if (key != ImageFetcher.SMALL_USER_PROFILE_PHOTO_KEY
                && key != ImageFetcher.MEDIUM_USER_COVER_PHOTO_KEY)
        {
            setImage(null);
        }

        // cancel the current image tasks to make sure we don't bind the wrong image
        CancellationToken ct = this.ct;
        if (ct != null)
            ct.cancel();

        // fetch the requested image, then the small image as a placeholder
        fetchImage(key, ct = this.ct = new CancellationToken());
        // If the key already equals its small variant, a second, duplicate fetch is skipped.
        if (!key.equals(smallImageKey))
            fetchImage(smallImageKey, ct);
    }

    /**
     * Unlike bindImage, fetches only the requested key with no placeholder, and leaves
     * smallImageKey unchanged.
     */
    public void directBindImage(long uniqueId, int imageType) {
        ImageFetcher.ImageKey key = getDefaultImageKey(uniqueId, imageType);
        if (key == null) {
            resetImageBinding();
            setImage(null);
            return;
        }

        // very quick verification for the default key
        if (key != ImageFetcher.SMALL_USER_PROFILE_PHOTO_KEY
                && key != ImageFetcher.MEDIUM_USER_COVER_PHOTO_KEY
                && Objects.equal(currImageKey, key)) {
            return;
        }

        currImageKey = key;
        boundImageKey = null;

        CancellationToken ct = this.ct;
        if (ct != null)
            ct.cancel();
        this.ct = ct = new CancellationToken();
        fetchImage(key, ct);
    }

    public void resetImageBinding() {
        CancellationToken ct = this.ct;
        if (ct != null)
            ct.cancel();

        this.ct = null;
        currImageKey = null;
        smallImageKey = null;
        boundImageKey = null;
    }

    /**
     * A 404 neither binds nor logs here and goes on to processImage with the callback's img. A 415
     * binds null with the error message without logging, and any other status is logged first. A
     * cancellation returns without binding anything.
     */
    private void fetchImage(final ImageFetcher.ImageKey key, final CancellationToken ct) {
        imageFetcher.fetchThumbnail(key, 0, ct).setCallback((img, e) -> {
            String errorMessage = null;

            if (e != null) {
                errorMessage = CaptureStrings.getString("Slideshow_CorruptFileMessage");

                if (e instanceof HttpStatusException) {
                    HttpStatusException se = (HttpStatusException) e;
                    switch (se.statusCode) {
                        case 404:
                            // not found: continue on to image processing
                            break;
                        case 415:
                            maybeSetImage(key, null, errorMessage);
                            return;
                        default:
                            Logger.exception(e, "backend error getting thumbnail");
                            maybeSetImage(key, null, errorMessage);
                            return;
                    }
                } else {
                    if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                        Logger.error("network error getting thumbnail: " + e.getMessage());
                    } else if (e instanceof CancellationException) {
                        return;
                    }
                    else {
                        Logger.exception(e, "error getting thumbnail");
                    }

                    maybeSetImage(key, null, errorMessage);
                    return;
                }
            }

            // Checked before processing so a superseded request does no further work.
            if (ct.isCancellationRequested())
                return;

            processImage(img, key).setCallback((pr, e2) -> {
                if (e2 != null) {
                    Logger.exception(e2, "error processing image");
                    return;
                }

                // Checked again because the token may have been cancelled while processImage was
                // running.
                if (pr == null || ct.isCancellationRequested())
                    return;

                maybeSetImage(key, pr, null);
                // Once the full-size key is bound, cancelling stops a small fetch that has not yet
                // finished. For example, if the small key binds first and the full key binds
                // later, bound equals current and the token is cancelled.
                if (Objects.equal(boundImageKey, currImageKey)) {
                    ct.cancel();
                }
            });
        });
    }

    /**
     * Passes the image through unchanged; subclasses may override it to transform the image
     * asynchronously.
     */
    protected AsyncResult<Image> processImage(Image img, ImageFetcher.ImageKey key) {
        return AsyncResult.of(img);
    }

    /**
     * Error paths also come here with a null image and mark the key as bound. So a failed
     * full-size fetch still stops a later small image from binding. Example: small arrives first
     * and binds; full arrives and binds over it. If full arrives first, the small result returns
     * at the full-size check.
     */
    private void maybeSetImage(ImageFetcher.ImageKey key, Image img, String errorMessage) {
        // only bind the image if it is a size we are looking for
        if (!key.equals(currImageKey) && !key.equals(smallImageKey))
            return;

        if (Objects.equal(boundImageKey, key))
            return;

        // don't let a small image override a full size image
        if (Objects.equal(boundImageKey, currImageKey))
            return;

        setImage(img);

        if (errorMessage != null) {
            showErrorMessage(errorMessage);
        }

        // Recorded after setImage so the checks above see this key on the next result.
        boundImageKey = key;
    }

    /**
     * Without an OnError, error messages are not shown.
     */
    public static <T> ImageBinder from(ImageFetcher imageFetcher, T target, SetImage<T> setter) {
        return new ImageBinderImpl<>(imageFetcher, target, setter, null);
    }
    
    public static <T> ImageBinder from(ImageFetcher imageFetcher, T target, SetImage<T> setter,
                                   OnError<T> onError) {
        return new ImageBinderImpl<>(imageFetcher, target, setter, onError);
    }
    
    protected abstract void setImage(Image img);
    
    protected void showErrorMessage(String errorMessage) { }
    
    public interface ImageView {
        void setImage(Image img);
    }
    
    public interface SetImage<T> {
        void setImage(T target, Image img);
    }
    
    public interface OnError<T> {
        void showErrorMessage(T target, String errorMessage);
    }
    
    /**
     * Holds the target only weakly, so the binder does not keep it reachable. After the target is
     * collected, setImage and showErrorMessage do nothing.
     */
    public static final class ImageBinderImpl<T> extends ImageBinder {
        private final WeakReference<T> targetRef;
        private final SetImage<T> setter;
        private final OnError<T> error;

        private ImageBinderImpl(ImageFetcher imageFetcher, T target, SetImage<T> setter,
                                OnError<T> error) {
            super(imageFetcher);
            this.targetRef = new WeakReference<>(target);
            this.setter = setter;
            this.error = error;
        }

        @Override
        public void setImage(Image img) {
            T target = targetRef.get();
            if (target != null) {
                setter.setImage(target, img);
            }
        }

        @Override
        protected void showErrorMessage(String errorMessage) {
            T target = targetRef.get();
            if (target != null && error != null) {
                error.showErrorMessage(target, errorMessage);
            }
        }
    }
}
