/*
 * Downloads one URL per queued intent into the public Downloads directory, shows an ongoing
 * progress notification while it runs, and then shows a completion or error notification. onCreate
 * builds the TrustImpl connection helper and registers a receiver for the "stop" broadcast.
 * Tapping the progress notification sends that broadcast, which sets the shared stop flag that the
 * download loop checks after each read. On success the media scanner is asked to index the file;
 * on failure the partial file is deleted.
 */
package com.dallador.android.cameras;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DownloadService extends IntentService {

	static final String DOWNLOAD_SERVICE_EXTRA_URL = "url";
	
	/**
	 * Set by the receiver on the main thread and read by the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	volatile boolean stop;
	StopReceiver stopReceiver;
	TrustImpl trust = null;
	
	public DownloadService() {
		super("Cameras Download Service");
	}

	private class StopReceiver extends BroadcastReceiver {

		public static final String ACTION_STOP = "stop";
		@Override
		public void onReceive(Context context, Intent intent) {
			stop = true;
		}
		
	}
	
	/**
	 * Values above 100 are clamped, and negative values show "?". The text reads "completing" at
	 * 100, "cancelling" once stop is set, and the normal message otherwise. Every call reuses id
	 * 9911, so it replaces the previous progress notification.
	 */
	private void startForegroundMessage (String filename, int percentage) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setOngoing(true);
		if (percentage > 100)
			percentage = 100;
		String percentageText = percentage < 0 ? "?" : Integer.toString(percentage);
		builder.setContentTitle(
				getString(R.string.downloader_title)
				.replace("%f", filename)
				.replace("%p", percentageText))
				.setContentText(getString((percentage == 100) ? R.string.downloader_completing : (stop ? R.string.downloader_cancelling : R.string.downloader_msg))
				.replace("%f", filename).replace("%p", percentageText))
		.setSmallIcon(android.R.drawable.stat_sys_download)
		.setTicker(getString(R.string.downloader_ticker));
		Intent intent = new Intent(StopReceiver.ACTION_STOP);
		builder.setContentIntent(PendingIntent.getBroadcast(this, 0 , intent, 0));
		startForeground(9911, builder.build());
	}

	/**
	 * A null outcome means success, and tapping then opens the file with the MIME type taken from
	 * the inbound intent. Otherwise the exception message, or its toString when the message is
	 * null, fills the big-text body. Id 9912 differs from the progress id, so this notification
	 * survives stopForeground(true).
	 */
	private void raiseNotification (Intent inbound, File output, Exception outcome) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setAutoCancel(true)
		.setDefaults(0)
		.setWhen(System.currentTimeMillis());
		String filename = output.getName();
		if (outcome == null) {
			builder.setContentTitle(getString(R.string.downloaded_title).replace("%f", filename))
			.setSound(null)
			.setContentText(getString(R.string.downloaded_msg))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setTicker(getString(R.string.downloaded_ticker));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(output), inbound.getType());
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
		} else {
			String content = getString(R.string.not_downloaded_msg).replace("%e", outcome.getMessage() != null ? outcome.getMessage() : outcome.toString());
			builder.setContentTitle(
					getString(R.string.not_downloaded_title).replace("%f", filename))
		.setContentText(content)
		.setSmallIcon(android.R.drawable.stat_notify_error)
		.setTicker(getString(R.string.not_downloaded_ticker));
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.bigText(content);
			builder.setStyle(style);
		}
		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.notify(9912, builder.build());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		trust = new TrustImpl(getApplicationContext());
		IntentFilter filter = new IntentFilter(StopReceiver.ACTION_STOP);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		stopReceiver = new StopReceiver();
		registerReceiver(stopReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(stopReceiver);
	}
	
	@SuppressWarnings("resource")
	@Override
	protected void onHandleIntent(Intent intent) {
		String urlStr = intent.getStringExtra(DOWNLOAD_SERVICE_EXTRA_URL);
		byte data[] = new byte [32768];
		if (urlStr == null || urlStr.length() == 0)
			return;
		
		String filename = urlStr;
		if (filename.contains("?"))
			filename = filename.substring(0, filename.indexOf("?"));
		if (filename.contains("#"))
			filename = filename.substring(0, filename.indexOf("#"));
		String parts[] = filename.split("\\/");
		StringBuilder sb = new StringBuilder();
		for (String part: parts) {
			if (sb.length() == 0) {
				try {
					Integer.parseInt(part);
					sb.append(part);
				} catch (NumberFormatException e){
					//Skip leading path parts until a numeric one is found
				}
			} else {
				sb.append(' ');
				sb.append(part);
			}
		}
		// When no part was numeric, the name comes from URLUtil.guessFileName instead.
		if (sb.length() == 0)
			filename = URLUtil.guessFileName(urlStr, null, null);
		else
			filename = sb.toString();
		File root = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS);
		File output = new File(root, filename);

		// mkdirs returns false when the directory already exists, so isDirectory separates that
		// case from a real failure.
		if (!root.mkdirs() && !root.isDirectory()) {
			raiseNotification(intent, output, new IOException("Could not access or create " + root.getPath()));
			return;
		}
		
		Exception outcome = null;
		int bytesRead;
		long lastPercent = 0;
		// Reset for each intent, so a cancel aimed at an earlier download does not stop this one.
		stop = false;
		startForegroundMessage(filename, 0);
		if (output.exists())
			output.delete();
		HttpURLConnection urlConnection = null;
		FileOutputStream o = null;
		BufferedOutputStream bos = null;
		try {
			urlConnection = trust.getSecuredHttpURLConnection(urlStr);
			o = new FileOutputStream(output.getAbsolutePath());
			bos = new BufferedOutputStream(o);
			InputStream in = urlConnection.getInputStream();
			long bytesSoFar = 0;
			// getContentLength returns -1 when the length is unknown. Then percent goes negative
			// (50000 bytes gives -5000000) and is set to -1, shown as "?".
			long bytesTotal = urlConnection.getContentLength();
			while((bytesRead = in.read(data)) >= 0) {	
				bos.write(data, 0, bytesRead);
				// The cancel throws an IOException, so it follows the failure path: the partial
				// file is deleted and the error notification shows "User has cancelled".
				if (stop)
				{
					long percent = 100*bytesSoFar/bytesTotal;
					startForegroundMessage(filename, (int)percent);
					throw new IOException("User has cancelled");
				}
				if(bytesRead > 0){ 
					bytesSoFar += bytesRead;
					long percent = 100*bytesSoFar/bytesTotal;
					if(percent < 0)
						percent = -1;
					// Only a change in percent updates the notification. Example: with a total of
					// 200000, the first 32768-byte chunk gives 16.
					if (lastPercent != percent)	
					{
						lastPercent = percent;
						startForegroundMessage(filename, (int)percent);
					}
				}
			}
			startForegroundMessage(filename, 100);
		} catch (IOException e) {
			e.printStackTrace();
			outcome = e;
		} finally {
			// Flush and then fsync before closing, so the bytes reach storage before the media
			// scanner is told about the file.
			if (bos != null) try {bos.flush(); } catch (Exception e){e.printStackTrace();}
			if (o != null) try {o.getFD().sync(); } catch (Exception e){e.printStackTrace();}
			if (bos != null) try {bos.close(); } catch (Exception e){e.printStackTrace();}
			if (urlConnection != null) try {urlConnection.disconnect(); } catch (Exception e){e.printStackTrace();}
			if (outcome == null) //Only on successful outcomes do we force the media content provider to see the image
			{
				Uri contentUri = Uri.fromFile( output.getAbsoluteFile());
			    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			    mediaScanIntent.setData(contentUri);
			    sendBroadcast(mediaScanIntent);
			} else { //cleanup partial downloads
				 if (output.exists()) 
					 output.delete();
			}
		}
		// Removes the progress notification before the final one is raised.
		stopForeground(true);
		raiseNotification(intent, output, outcome);
	}

}
