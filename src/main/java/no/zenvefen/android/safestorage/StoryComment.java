package no.zenvefen.android.safestorage;

/**
 * A comment on a story photo as read from the metadata cache by MetadataDatabaseCache.getComment.
 */
public class StoryComment {
	private final String mAuthor;
	private final String mComment;
	private final long mTimestamp;

	/**
	 * @param timestamp seconds since the epoch
	 */
	public StoryComment(String author, String comment, long timestamp) {
		mAuthor = author;
		mComment = comment;
		mTimestamp = timestamp;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getComment() {
		return mComment;
	}

	/**
	 * Seconds, not milliseconds: multiply by 1000 before comparing with System.currentTimeMillis.
	 */
	public long getTimestamp() {
		return mTimestamp;
	}
}
