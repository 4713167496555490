/*
 * Holds a user's index, their name, and whether this user is the current one.
 */
package no.zenvefen.android.safestorage;

public class User {
	private long mUserix;
	private String mName;
	private boolean mMe;

	/**
	 * Leaves the me flag at false.
	 */
	public User(long userix, String name) {
		mUserix = userix;
		mName = name;
	}

	public User(long userix, String name, boolean me) {
		mUserix = userix;
		mName = name;
		mMe = me;
	}

	public long getUserix() {
		return mUserix;
	}

	public String getName() {
		return mName;
	}

	public boolean isMe() {
		return mMe;
	}
}
