/*
 * Holds the user's own reaction, if any, and a reaction count, with a shared empty instance for
 * the no-reaction case.
 */
package capture.lib.state.derived.album;

import capture.lib.objectstore.objects.ReactionObject;

public class ReactionStatus {
    public final static ReactionStatus empty = new ReactionStatus(null, 0);
    public final ReactionObject myReaction;
    public final int reactionCount;
    public final boolean haveReacted;

    ReactionStatus(ReactionObject myReaction, int reactionCount) {
        this.myReaction = myReaction;
        this.reactionCount = reactionCount;
        // Derived from myReaction, so the empty instance has haveReacted false.
        this.haveReacted = myReaction != null;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ReactionStatus)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        ReactionStatus that = (ReactionStatus) other;
        // The reaction is compared by reference; haveReacted is left out because it follows from
        // myReaction.
        return that.myReaction == this.myReaction && that.reactionCount == this.reactionCount;
    }
}
