/*
 * Holds an album's most recent comment and its comment count, with a shared empty instance for the
 * no-comment case.
 */
package capture.lib.state.derived.album;

import capture.lib.objectstore.objects.CommentObject;

public class CommentStatus {
    public final static CommentStatus empty = new CommentStatus(null, 0);
    public final CommentObject mostRecentComment;
    public final int count;

    CommentStatus(CommentObject mostRecentComment, int count) {
        this.count = count;
        this.mostRecentComment = mostRecentComment;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CommentStatus)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        CommentStatus that = (CommentStatus) other;
        // The comment is compared by reference, so two statuses holding distinct but equal comment
        // objects are not equal.
        return that.count == this.count && that.mostRecentComment == this.mostRecentComment;
    }
}
