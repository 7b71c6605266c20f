package com.dratetro.app.android.dratetro.core.helper;

/**
 * Holds a byte array together with its allocated size and the time of its last modification.
 */
public final class ByteArrayDate {
	private final byte[] data;
	private final long lastUpdated;

	/**
	 * @param data Underlying array to store
	 * @param lastModified Time of modification of array
	 */
	public ByteArrayDate(byte[] data, long lastModified) {
		this.data = data;
		this.lastUpdated = lastModified;
	}

	public byte[] getData() {
		return data;
	}
	public long getLastUpdated() {
		return lastUpdated;
	}
	/**
	 * Reports the array length plus 64 bytes, so a 1000-byte array reports 1064.
	 */
	public int size() {
		// This object's size is the size of the contained array plus a fixed overhead.
		return data.length + 64;
	}
}
