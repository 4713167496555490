/*
 * Represents one media item read through a ContentResolver as an Asset. Its id is a numeric string
 * that is appended to AndroidAssetStore.QUERY_URI to build the content URI. Reads open a new
 * stream from the resolver on that URI. Grouping, favourites and original-resource queries return
 * fixed values.
 */
package capture.app.libimpl;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;

import capture.lib.Asset;
import capture.lib.AssetStore;
import capture.lib.ServiceProvider;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.util.async.Function;

import lombok.SneakyThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

public class AndroidAsset implements Asset {
	private final ContentResolver contentResolver;
	private final int assetType;
	private final String id;
	private final String fileName;
	private final String localPath;
	private final Date creationDate;
	private final Date modificationDate;
	private final long size;
	private final long duration;
	private final int width;
	private final int height;
	private final String mediaUri;

	AndroidAsset(ContentResolver contentResolver, int assetType, String id, String fileName, String localPath, Date creationDate,
			Date modificationDate, long size, long duration, int width, int height, String mediaUri) {
		// Null values and an empty file name are rejected; localPath is not checked, so it may be
		// null.
		if (contentResolver == null) throw new IllegalArgumentException("contentResolver is null");
		if (id == null) throw new IllegalArgumentException("id is null");
		if (fileName == null) throw new IllegalArgumentException("fileName is null");
		if (fileName.length() == 0) throw new IllegalArgumentException("fileName is empty");
		if (creationDate == null) throw new IllegalArgumentException("creationDate is null");
		if (modificationDate == null) throw new IllegalArgumentException("modificationDate is null");
		if (mediaUri == null) throw new IllegalArgumentException("mediaUri is null");
		this.contentResolver = contentResolver;
		this.assetType = assetType;
		this.id = id;
		this.fileName = fileName;
		this.localPath = localPath;
		this.creationDate = creationDate;
		this.modificationDate = modificationDate;
		this.size = size;
		this.duration = duration;
		this.width = width;
		this.height = height;
		this.mediaUri = mediaUri;
	}

	@Override public int getType() {
		return assetType;
	}

	/**
	 * The methods from here to isUserPickBurst return fixed values for every instance: no
	 * original, no group, not master, no burst.
	 */
	@Override public boolean hasOriginalResource() {
		return false;
	}

	@Override public String getId() {
		return id;
	}

	@Override public UUID getGroupId() {
		return null;
	}

	@Override public int getGroupType() {
		return 0;
	}

	@Override public boolean isMaster() {
		return false;
	}

	@Override public boolean isUserPickBurst() {
		return false;
	}

	@Override public String getFileName() {
		return fileName;
	}

	@Override public String getLocalPath() {
		return localPath;
	}

	@Override public boolean isFavorite() {
		return false;
	}

	/**
	 * Milliseconds are converted to fractional seconds; for example, 1500 ms gives 1.5.
	 */
	@Override public double getCreationDateInSeconds() {
		return creationDate.getTime() / 1000.0d;
	}

	@Override public double getModificationDateInSeconds() {
		return modificationDate.getTime() / 1000.0d;
	}

	@Override public long getSize() {
		return size;
	}

	/**
	 * The estimate is the exact stored size.
	 */
	@Override public long getSizeEstimate() {
		return size;
	}

	@Override public long getDuration() {
		return duration;
	}

	@Override public int getWidth() {
		return width;
	}

	@Override public int getHeight() {
		return height;
	}

	@Override public String getMediaUri() {
		return mediaUri;
	}

	/**
	 * Each call opens a new stream, which the caller must close.
	 */
	public InputStream openForReading() throws FileNotFoundException {
		return openStream(contentResolver, id);
	}

	/**
	 * SneakyThrows lets any checked exception raised in the body propagate unchanged. The timeout
	 * and both flags are ignored, because the stream always comes straight from the resolver.
	 */
	@SneakyThrows
	@Override public void withStream(long timeoutMillis, boolean forceDownload, boolean allowCache,
			Function consumer) throws AssetStore.AssetDataUnavailableException, AssetStore.AssetPermissionException,
			HttpStatusException, IOException, InterruptedException {
		// Try-with-resources closes the stream once the consumer returns or throws, so the
		// consumer must not keep it.
		try (InputStream stream = openStream(contentResolver, id)) {
			consumer.call(stream);
		}
	}

	static InputStream openStream(ContentResolver contentResolver, String assetId) throws FileNotFoundException {
		return contentResolver.openInputStream(getUri(assetId));
	}

	public static Uri getUri(String assetId) {
		// The id must parse as a long: "42" gives QUERY_URI with /42 appended, while a non-numeric
		// id throws NumberFormatException.
		return ContentUris.withAppendedId(AndroidAssetStore.QUERY_URI, Long.parseLong(assetId));
	}

	@Override public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("{asset id:").append(id);
		// Release builds print only the id; the local path and file name appear only in debug
		// builds.
		if (ServiceProvider.isDebugBuild()) {
			builder.append(" local path:").append(localPath)
					.append(" file name:").append(fileName);
		}
		builder.append("}");
		return builder.toString();
	}
}
