/*
 * Downloads review CSV text over HTTP, trying each given URL in turn until one yields text whose
 * UTF-8 size equals the size that URL advertises. While reading, it switches a ProgressDialog to
 * percent mode and posts progress to the UI thread through the activity, then sets the dialog back
 * to indeterminate. It returns the text, or null when no URL produced a matching size.
 */
package de.calvavio.norcamps.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import de.calvavio.norcamps.api.camp.SystemUrl;
import de.calvavio.norcamps.offlinemap.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class ReviewDownloader {

	private ProgressDialog progressDialog;
	private Activity activity;
	private boolean cancelled = false;
	/**
	 * Counts characters while reading and is replaced by the UTF-8 byte length afterwards; the
	 * UI-thread progress runnables read it.
	 */
	private long downloadedBytes = 0;
	/**
	 * Size advertised by the current SystemUrl, which the final byte count is compared against.
	 */
	private long expectedSize;

	public ReviewDownloader(ProgressDialog progressDialog, Activity activity) {
		super();
		this.progressDialog = progressDialog;
		this.activity = activity;
	}

	public String download(List<SystemUrl> reviewUrls) {
		StringBuilder reviewCsv = new StringBuilder();
		int i = 0;
		boolean downloaded = false;
		// Stops at the first URL whose result matches its expected size; a failed or mismatching
		// URL moves on to the next.
		while (!downloaded && i < reviewUrls.size() && !cancelled){
			SystemUrl url = reviewUrls.get(i);
			Log.d(ReviewDownloader.class.getName(), "downloading file from " + url.toString());
			i++;
			// Clears text from a previous attempt so that only one URL's content is returned.
			reviewCsv.setLength(0);
			downloadedBytes = 0;
			HttpURLConnection conn = null;
			BufferedReader br = null;
			try {
				conn = (HttpURLConnection) new URL(url.getUrl()).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				// Asks for compression, and the stream is wrapped in GZIPInputStream only when the
				// server reports gzip encoding.
				conn.setRequestProperty("Accept-Encoding", "gzip");
				conn.connect();
				int response = conn.getResponseCode();
				// Any other status leaves downloaded false, and the loop tries the next URL.
				if (response == HttpURLConnection.HTTP_OK) {
					expectedSize = url.getFileSize();
					Log.d(getClass().getName(), "content encoding " + conn.getContentEncoding());
					if ("gzip".equals(conn.getContentEncoding())) {
						br = new BufferedReader(
								new InputStreamReader(
										new GZIPInputStream(conn.getInputStream()), "UTF-8"));
					} else {
						br = new BufferedReader(
								new InputStreamReader(conn.getInputStream(), "UTF-8"));
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.setIndeterminate(false);
							progressDialog.setProgressNumberFormat("%1d/%2d");
							NumberFormat percentInstance = NumberFormat.getPercentInstance();
							percentInstance.setMaximumFractionDigits(0);
							progressDialog.setProgressPercentFormat(percentInstance);
							progressDialog.setMax(100);
							progressDialog.setProgress(0);
						}
					});
					char data[] = new char[1024];
					int read;
					while ((read = br.read(data)) != -1) {
						if (cancelled){
							Log.d(getClass().getName(), "download cancelled");
							break;
						}
						downloadedBytes += read;
						// Percent of characters read against expected bytes, so 512 of 2048 gives
						// 25.
						final int percent = (int) (downloadedBytes * 100L / expectedSize);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.setProgress(percent);
								progressDialog.setProgressNumberFormat(FileUtils.formatBytes(downloadedBytes) + "/" + FileUtils.formatBytes(expectedSize));
							}
						});
						reviewCsv.append(data, 0, read);
					}
					Log.d(getClass().getName(), "calculated downloaded size " + downloadedBytes);
					// Characters and UTF-8 bytes differ for non-ASCII text, so the size is
					// recomputed from the encoded content before comparing.
					downloadedBytes = reviewCsv.toString().getBytes("UTF-8").length;
					Log.d(getClass().getName(), "downloaded size after download " + downloadedBytes);
					Log.d(getClass().getName(), "url content length (smaller if gzip) " + conn.getContentLength());
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.setIndeterminate(true);
							progressDialog.setProgressNumberFormat(null);
							progressDialog.setProgressPercentFormat(null);
						}
					});
					Log.d(getClass().getName(), "downloaded size " + downloadedBytes);
					if (downloadedBytes != expectedSize) {
						// may happen if the download is cached
						Log.e(getClass().getName(), "downloaded size does not match " +
						"(CAN BE CACHED BY GOOGLE CACHE) file size " + downloadedBytes + "/" + expectedSize);
					} else {
						downloaded = true;
					}
				}
			} catch (Exception ex) {
				// Any failure, such as a malformed URL or a timeout, is logged and the next URL is
				// tried.
				Log.e(getClass().getName(), "download failed", ex);
			} finally {
				// Closing the reader also closes the wrapped connection stream, and disconnect
				// then releases the connection.
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						// ignore
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		// Null unless one URL finished with a matching size and no cancel was requested.
		return downloaded && !cancelled ? reviewCsv.toString() : null;
	}
}
