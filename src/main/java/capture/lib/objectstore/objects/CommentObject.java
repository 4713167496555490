/*
 * Stores a comment on a parent object as a StoredObject, keeping the user's local edit apart from
 * the text last known from the server. The static helpers fill a Builder, construct the comment
 * and hand it to ObjectStore.insertObject; changeCommentText first copies an existing comment with
 * Builder.reset. Builder.doEnsureValid ties owner, the two texts and the pending-creation and
 * modified flags together, and serializeData and unserializeData must agree on tags 10, 20 and 30.
 */
package capture.lib.objectstore.objects;

import capture.lib.ServiceProvider;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Objects;

import java.util.Calendar;
import java.util.UUID;

public class CommentObject extends StoredObject {
	public final String localText;
	public final String remoteText;
    public double creationTime;

	/**
	 * Prefers the local text, so an unsent edit is shown instead of the server text.
	 */
	public String getText() {  return localText != null ? localText : remoteText;  }

    public double getTimeStamp() { return creationTime; }
	
	public CommentObject(Builder builder) {
		super(builder);
		this.localText = builder.localText;
		this.remoteText = builder.remoteText;
        this.creationTime = builder.creationTime;
	}

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("{comment id:");
        ret.append(id);

        if (hasRemoteId()) {
            ret.append(" remoteId:");
            ret.append(getRemoteId());
        }

        if (ServiceProvider.isDebugBuild()) {
            ret.append(" text:");
            ret.append(getText());
        }

        ret.append('}');

        return ret.toString();
    }

	@Override
	public void serializeData(Serializer s) {
		super.serializeData(s);
		s.putString(10, localText);
		s.putString(20, remoteText);
        s.putDouble(30, creationTime);
	}

	@Override
	protected boolean dataEquals(StoredObject obj) {
		if (!(obj instanceof CommentObject)) return false;

		CommentObject o = (CommentObject) obj;
		return  Objects.equal(localText, o.localText) && Objects.equal(remoteText, o.remoteText)
				&& (creationTime == o.creationTime);
	}

	public static CommentObject addCommentToFileLocally(ObjectStore s, long parentId, String text)
	{
		// Creation time is seconds since the epoch as a double, e.g. 1500 ms gives 1.5. Owner 3L
		// with no remote id routes the text into localText and selects the user branch of
		// doEnsureValid.
		return addCommentToFile(s, parentId, text, 3L, Calendar.getInstance().getTimeInMillis() / 1000.0, null);
	}

	public static CommentObject addCommentToFile(ObjectStore s, long parentId, String text, long ownerId, double creationTime, UUID remoteId)
	{
		Builder b = new Builder();
		b.parent = parentId;
		b.owner = ownerId;
		b.id = s.allocateObjectId();

		// A comment that already has a remote id keeps its text as remoteText; one without a
		// remote id keeps it as localText.
		if (remoteId != null)
		{
			b.setRemoteId(remoteId);
			b.remoteText = text;
		}
		else
		{
			b.localText = text;
		}

        b.creationTime = creationTime;

		CommentObject comment = new CommentObject(b);	

		s.insertObject(comment);	

		return comment;
	}
	
	public static CommentObject changeCommentText(ObjectStore s, CommentObject obj, String text, boolean isLocal)
	{
		String oldText = isLocal ? obj.localText : obj.remoteText;
		// Unchanged text returns the same instance and inserts nothing.
		if (Objects.equal(text, oldText)) return obj;

		Builder b = new Builder();
		// Starts from a copy of obj's state, so only the chosen text differs.
		b.reset(obj);

		if (isLocal)
		{
			b.localText = text;
		}
		else
		{
			b.remoteText = text;
		}

		CommentObject comment = new CommentObject(b);

		s.insertObject(comment);
		return comment;
	}

	@Override
	public int getObjectType() {
		return 5;
	}

	public static class Builder extends StoredObject.Builder {
		public String localText;
		public String remoteText;
        public double creationTime;

		public String getText() {  return localText != null ? localText : remoteText;  }
		
		@Override
		protected void doEnsureValid() {
			if (owner == 0) throw new IllegalArgumentException("owner can't be 0");
			
			// normalize argument
			if (localText != null) localText = localText.trim();
			if (remoteText != null) remoteText = remoteText.trim();
			
			// in case of comments by the user
			if (owner == 3L) {
				// For the user's own comments, a local text equal to the server text after
				// trimming is dropped: local "hi " and remote "hi" leave localText null and
				// modified false.
				if (Objects.equal(localText, remoteText)) localText = null;
				if (localText == null && remoteText == null) throw new IllegalArgumentException("both localText and remoteText are null");
				// Pending creation means no remote id yet; modified means the shown text differs
				// from the server text, which holds whenever localText survives the step above.
				setPendingCreation(!hasRemoteId());
				setModified(!Objects.equal(getText(), remoteText));
			} else {
				// Comments by other owners come only from the server, so they must carry remote
				// text alone and are never pending or modified.
				if (localText != null) throw new IllegalArgumentException("localText present for not-owned comment");
				if (remoteText == null) throw new IllegalArgumentException("remoteText can't be null for not-owned comment");

				setPendingCreation(false);
				setModified(false);
			}
		}

		@Override
		public StoredObject createObject() {
			return new CommentObject(this);
		}

		@Override
		public void reset(StoredObject obj) {
			super.reset(obj);
			CommentObject c = (CommentObject) obj;
			localText = c.localText;
			remoteText = c.remoteText;
            creationTime = c.creationTime;
		}

		@Override
		public void unserializeData(Unserializer s, int version) {
			super.unserializeData(s, version);
			localText = s.getString(10, null);
			remoteText = s.getString(20, null);
            creationTime = s.getDouble(30, 0.0);
		}
	}

}
