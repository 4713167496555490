/*
 * Binds a circular user icon to a view that it holds only weakly, so the binder never keeps the
 * view alive. Binding a user requests an image through the ImageBinder base. processImage then
 * draws the fetched photo as a circular profile image on the given executor; when no photo was
 * fetched it draws initials for the current user or a question mark. Binding an overflow count
 * clears the user and shows a count image, cached by its text so that rebinding the same text
 * reuses it.
 */
package capture.lib.views.misc;

import capture.lib.CaptureStrings;
import capture.lib.media.Image;
import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.util.AlbumUtils;
import capture.lib.util.async.AsyncResult;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executor;

public class UserIconBinder extends ImageBinder {
    private static class User {
        public final long id;
        public final String name;

        public User(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final WeakReference viewRef;
    private final Executor threadPoolExecutor;

    private String currContentDescription;
    /**
     * Read from the executor thread in processImage, which copies it to a local so that the id and
     * name come from one instance.
     */
    private User currUser;

    /**
     * Text currently shown for an overflow count. It is reset to null when a user is bound, so a
     * later count is applied again.
     */
    private String currCountText;
    /**
     * Text the cached count image was made for; this lets the image be reused after a user binding
     * in between.
     */
    private String cachedCountImageCountText;
    private Image cachedCountImage;

    public UserIconBinder(UserIconView userIconView, ImageFetcher imageFetcher, Executor threadPoolExecutor) {
        super(imageFetcher);

        if (userIconView == null) {
            throw new IllegalArgumentException("view was null");
        }

        viewRef = new WeakReference(userIconView);
        this.threadPoolExecutor = threadPoolExecutor;
    }

    @Override
    protected void setImage(Image image) {
        UserIconView view = (UserIconView) viewRef.get();
        if (view != null) {
            view.setUserIconImage(image);
        }
    }

    @Override
    protected AsyncResult<Image> processImage(final Image image, final ImageFetcher.ImageKey key) {
        // If the view is gone there is nothing to draw, so an empty result is returned without
        // using the executor.
        final UserIconView view = (UserIconView) viewRef.get();
        if (view == null) {
            return AsyncResult.of(null);
        }

        // The factory is taken from the view here, before the work moves to the executor.
        final UserIconView.ImageFactory imageFactory = view.createViewAdaptedImageFactory();
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            if (image != null) {
                return imageFactory.createCircularProfileImage(image);
            }

            final User currUser = UserIconBinder.this.currUser;
            // Initials are drawn only when the key is the current user's default key; a missing
            // image for any other key gets a question mark.
            if (currUser != null && getDefaultImageKey(currUser.id, 1).equals(key)) {
                String userName = currUser.name;
                // An empty main-user name is replaced by the localized Main_Me string.
                if (AlbumUtils.isEmptyMainUserName(currUser.id, currUser.name)) {
                    userName = CaptureStrings.getString("Main_Me");
                }
                return imageFactory.createCircularInitialsImage(getInitials(userName), userName);
            }

            return imageFactory.createCircularInitialsImage("?", "");
        });
    }

    public void bindUser(UserObject user) {
        bindUser(new User(user.getId(), user.getName()));
    }

    public void bindUser(Long userId, String userName) {
        bindUser(new User(userId, userName));
    }

    private void bindUser(User newUser) {
        UserIconView view = (UserIconView) this.viewRef.get();
        // A rebind happens only while the view exists and the new user differs from the current
        // one by Objects.equal.
        if (view != null && !Objects.equal(currUser, newUser)) {
            currUser = newUser;
            currCountText = null;

            long userId = 0;
            String contentDescription = null;
            if (newUser != null) {
                userId = newUser.id;
                // For example, user 17 gets the description usericon_17.
                contentDescription = "usericon_" + userId;
            }

            // The description is pushed to the view only when it changes.
            if (!Objects.equal(currContentDescription, contentDescription)) {
                currContentDescription = contentDescription;
                view.setUserIconContentDescription(contentDescription);
            }

            bindImage(userId, 1);
        }
    }

    public void bindOverflowCount(String countText) {
        UserIconView view = (UserIconView) this.viewRef.get();
        if (view != null) {
            // Clearing currUser makes any later bindUser count as a change.
            currUser = null;
            resetImageBinding();

            String contentDescription = "usericon_overflow";

            if (!Objects.equal(currContentDescription, contentDescription)) {
                currContentDescription = contentDescription;
                view.setUserIconContentDescription(contentDescription);
            }

            // The same text as the one shown skips all work. For example, binding +3, then a user,
            // then +3 again finds currCountText null but the cached image still matching, so the
            // image is reused without creating a new one.
            if (!Objects.equal(currCountText, countText)) {
                currCountText = countText;

                if (cachedCountImage == null || !Objects.equal(cachedCountImageCountText, countText)) {
                    UserIconView.ImageFactory imageFactory = view.createViewAdaptedImageFactory();
                    cachedCountImage = imageFactory.createCircularOverflowCountImage(countText);
                    cachedCountImageCountText = countText;
                }

                view.setUserIconImage(cachedCountImage);
            }
        }
    }

    /**
     * Trims the name, splits it on single spaces and upper-cases the result in the default locale;
     * a blank name gives an empty string.
     */
    private static String getInitials(String name) {
        name = name.trim();

        if (Strings.isNullOrEmpty(name)) {
            return "";
        }

        String[] words = name.split(" ");
        return getInitialsForWords(words).toUpperCase(Locale.getDefault());
    }

    /**
     * A single word gives its first code point. With several words, empty pieces from repeated
     * spaces are skipped, and the first and last non-empty words each give one. For example, Ann
     * Mary Lee splits into Ann, empty, Mary and Lee, which yields AL.
     */
    private static String getInitialsForWords(String[] words) {
        if (words.length == 1) {
            return getInitialCodePoint(words[0]);
        } else {
            String firstInitial = "";
            String secondInitial = "";
            for (String word : words) {
                if (word.length() != 0) {
                    if (firstInitial.length() == 0) {
                        firstInitial = getInitialCodePoint(word);
                    } else {
                        secondInitial = getInitialCodePoint(word);
                    }
                }
            }

            return firstInitial + secondInitial;
        }
    }

    /**
     * Takes one code point rather than one char, so a character outside the Basic Multilingual
     * Plane stays whole.
     */
    private static String getInitialCodePoint(String word) {
        int endIndex = word.offsetByCodePoints(0, 1);
        return word.substring(0, endIndex);
    }
}
