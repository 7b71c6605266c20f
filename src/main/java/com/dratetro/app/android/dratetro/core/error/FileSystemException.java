/*
 * Checked file-system error whose message is the name of a Reason constant when one is given;
 * otherwise Throwable sets it from the wrapped cause.
 */
package com.dratetro.app.android.dratetro.core.error;

public class FileSystemException extends Exception {
	public enum Reason {
		FILE_ACCESS_FAILED,
		WRITING_FAILED
	}
	public FileSystemException(Reason reason) {
		super(reason.name());
	}
	public FileSystemException(Throwable throwable) {
		super(throwable);
	}

	public FileSystemException(Reason reason, Throwable throwable) {
		super(reason.name(), throwable);
	}
}
