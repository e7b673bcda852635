/*
 * A plain holder of three public longs that ReadFile.getFileFromUrl resets at the start of each
 * download and settles at its end.
 */
package com.syrarex.customview;

/**
 * Progress of one speed-test download, written by ReadFile and read by the screen: speed in
 * bytes per second, bytes read so far and the file's size. The size starts above 0 so that a
 * watcher started with the download waits for it.
 */
public class NetWorkSpeedInfo {
	public long speed = 0;
	public long hadFinishedBytes = 0;
	public long totalBytes = 1;
}
