/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the SDK's listener interfaces.
 */
package com.sollario.readersdkv3.components;

/**
 * Holder of the SDK's listener interfaces.
 */
public class V3_Listeners {

	/**
	 * Progress of one download: percentage updates, then finished or interupted.
	 */
	public interface ProgressListener {
		void updateProgress(Integer progress);
		void finished();
		void interupted();
	}
}
