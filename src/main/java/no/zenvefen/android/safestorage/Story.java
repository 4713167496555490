package no.zenvefen.android.safestorage;

/**
 * A story (a shared job) as read from the metadata cache by MetadataDatabaseCache.getStory.
 */
public class Story {
	private final long mId;
	private final String mTitle;
	private final String mUser;
	private final String mUid;
	private final String mPassword;
	private final boolean mPasswordProtected;
	private final String mAppHost;
	private final String mThumbHost;
	private final String mVideoHost;
	private final boolean mIsMine;
	private final long mMinFileKeyId;

	/**
	 * All fields are final: a Story is a snapshot of the cache, and later changes need a new one
	 * from getStory.
	 */
	public Story(long id, String title, String user, String uid, String password, boolean passwordProtected,
			String appHost, String thumbHost, String videoHost, boolean isMine, long minFileKeyId) {
		mId = id;
		mTitle = title;
		mUser = user;
		mUid = uid;
		mPassword = password;
		mPasswordProtected = passwordProtected;
		mAppHost = appHost;
		mThumbHost = thumbHost;
		mVideoHost = videoHost;
		mIsMine = isMine;
		mMinFileKeyId = minFileKeyId;
	}

	public long getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUser() {
		return mUser;
	}

	public String getUid() {
		return mUid;
	}

	public String getPassword() {
		return mPassword;
	}

	public boolean isPasswordProtected() {
		return mPasswordProtected;
	}

	/**
	 * True for a password-protected story whose password this device does not know yet; its
	 * content cannot be fetched until the password is given.
	 */
	public boolean missingPassword() {
		// An unprotected story is never missing its password, whatever mPassword holds. A
		// protected one is missing it while SLUtil.isEmpty holds for the password.
		return mPasswordProtected && SLUtil.isEmpty(mPassword);
	}

	public String getAppHost() {
		return mAppHost;
	}

	public String getThumbHost() {
		return mThumbHost;
	}

	public String getVideoHost() {
		return mVideoHost;
	}

	public boolean isMine() {
		return mIsMine;
	}

	public long getMinFileKeyId() {
		return mMinFileKeyId;
	}
}
