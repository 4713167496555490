/*
 * Slideshow actions: UpdateTick is a payload-free timer step, and SetCurrentItem points the
 * slideshow at one file id.
 */
package capture.lib.actions;

import capture.lib.redux.Action;

public class SlideshowActions {
    public static final class UpdateTick implements Action {
    }

    public static class SetCurrentItem implements Action {
        public final long fileId;

        public SetCurrentItem(long fileId) {
            this.fileId = fileId;
        }
    }
}
