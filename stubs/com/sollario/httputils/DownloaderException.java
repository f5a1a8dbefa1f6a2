/*
 * Stand-in for the vendor HTTP utilities library (com.sollario.httputils), which can't be had:
 * the failure passed to the downloaders' listeners.
 */
package com.sollario.httputils;

/**
 * A failed download: its category and the HTTP status (0 when no answer came).
 */
public class DownloaderException extends Exception {

	/**
	 * Failure categories. BADDOWNLOAD_NOCACHE = nothing downloaded and no cached copy.
	 */
	public enum ERROR {
		BADDOWNLOAD,
		BADDOWNLOAD_NOCACHE
	}

	protected ERROR error;
	protected int httpCode;

	public DownloaderException(ERROR error, int httpCode, String message) {
		super(message);
		this.error = error;
		this.httpCode = httpCode;
	}

	public ERROR error() {
		return error;
	}

	public int getHttpCode() {
		return httpCode;
	}
}
