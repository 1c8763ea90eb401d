/*
 * Downloads a file from a URL to a local path while showing its progress in a notification, then
 * hands the finished file to UpdateManager.installApk. onHandleIntent reads the "url" and "path"
 * extras into instance fields, builds the shared notification builder, and then calls
 * downloadTask.run() directly. The task therefore runs on the service's worker thread and depends
 * on those fields having been set first. One notification id, 292, is reused throughout, so each
 * update replaces the same notification rather than adding a new one.
 */
package it.selretra.app.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import it.selretra.app.R;
import it.selretra.app.db.UpdateManager;
import it.selretra.app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SelretraDownloadService  extends IntentService {
	
	private String downloadUrl;
	private String contentText;
	private String filePath;
	/**
	 * Static, so the notification manager and builder are shared across instances; onHandleIntent
	 * reassigns both for each request before the task reads them.
	 */
	private static NotificationManager notificationManager = null; 
	private static NotificationCompat.Builder notificationBuilder = null;
	/**
	 * Set from the response's content length, which HttpURLConnection reports as -1 when the
	 * server sends none.
	 */
	private int totalBytes = 0;
	  
	/**
	 * Never handed to a thread; onHandleIntent calls run() directly, so the download blocks the
	 * IntentService worker until it finishes.
	 */
	Runnable downloadTask = new Runnable(){ 
		   @Override 
		   public void run() {
		      URL url;
		      HttpURLConnection conn = null;
		      InputStream is = null;
		      OutputStream os = null; 
		      
		      try {
		        url = new URL(downloadUrl);
		        conn = (HttpURLConnection)url.openConnection();
		        if (conn == null) {
		        	return;
		        }
		        conn.connect(); 
		        
		        Logger.logDebug("SelretraDownloadService", "connection.getContentLength()-->" + conn.getContentLength());
				// A non-200 response returns before any output file is opened, so nothing is
				// written or deleted.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Logger.logError("SelretraDownloadService", "Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
					return;
				}

				is = conn.getInputStream();
				
				// Opening the stream sets os, which the IOException handler uses to tell that a
				// partial file may exist.
				os = new FileOutputStream(filePath);
		        byte[] b = new byte[1024];
		        int bytesRead = 0; 
		        int downloadedBytes = 0; 
		        totalBytes = conn.getContentLength();
		        
		        notificationBuilder.setOngoing(true);
		        notificationBuilder.setProgress(totalBytes, 0, false); 
		        notificationManager.notify(292, notificationBuilder.build()); 
		        
		        while ((bytesRead = is.read(b)) != -1) { 
		           os.write(b, 0, bytesRead);
		           
		           // Progress is shown only when the length is known. For example, 512000 of
		           // 1024000 bytes gives "…50%". The 100L keeps the multiplication in long, so it
		           // cannot overflow int on files above about 21 MB.
		           if(totalBytes > 0) { 
		        	   downloadedBytes += bytesRead;
		               notificationBuilder.setProgress(totalBytes, downloadedBytes, false);
		               notificationBuilder.setContentText(contentText.concat(String.valueOf(downloadedBytes * 100L / totalBytes)).concat("%"));
		               notificationManager.notify(292, notificationBuilder.build()); 
		           } 
		        } 
		        
		        File file = new File(filePath);
		        // Clears the progress bar and the ongoing flag so the user can dismiss the
		        // finished notification.
		        notificationBuilder.setContentText(getString(R.string.notify_download_complete));
		        notificationBuilder.setProgress(0, 0, false);
		        notificationBuilder.setOngoing(false); 
		        
		        notificationBuilder.setAutoCancel(true);
		        Notification notification = notificationBuilder.build();
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        // The APK MIME type makes tapping the notification open the package installer for
		        // the downloaded file.
		        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		        notification.contentIntent = PendingIntent.getActivity(SelretraDownloadService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
		        notificationManager.notify(292, notification); 
		        
		        // The installer is also launched right away, so the notification's tap intent is a
		        // second way in.
		        UpdateManager.installApk(getApplicationContext(), file);
		      } catch (MalformedURLException e) {
		      } catch (IOException e) {
		    	  Logger.logError("SelretraDownloadService", "Download failed: " + e.getMessage());
		    	  // Deletes the partial file only if the output stream was opened.
		    	  if (os != null) {
		    		  new File(filePath).delete();
		    	  }
		    	  // Turns the notification into a dismissable error that shows the exception's
		    	  // message.
		    	  notificationBuilder.setOngoing(false);
		    	  notificationBuilder.setProgress(0, 0, false);
		    	  notificationBuilder.setContentText(e.getLocalizedMessage());
		    	  notificationManager.notify(292, notificationBuilder.build());
		      }
		      finally { 
		         // Closes the output, the input and then the connection; a failure to close is
		         // only printed.
		         try { 
		            if (os != null) { 
		               os.close();
		            } 
		            if (is != null) { 
		               is.close();
		            } 
		            if (conn != null) {
		               conn.disconnect();
		            }
		         } catch (IOException ioe) {
		            ioe.printStackTrace();
		         } 
		      } 
		   } 
		}; 
	
	public SelretraDownloadService() {
		super("SelretraDownloadService");
	}
	
	@Override 
	protected void onHandleIntent(Intent intent) { 
	 // A null intent is skipped and nothing is downloaded.
	 if (intent != null) { 
	  this.downloadUrl = intent.getStringExtra("url");
	  this.filePath = intent.getStringExtra("path");
	  this.contentText = getString(R.string.notify_download_content);
	   
	  notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
	  notificationBuilder = new NotificationCompat.Builder(this); 
	   
	  notificationBuilder.setContentTitle(getString(R.string.notify_download_title))
	    .setContentText(getString(R.string.notify_download_content))
	    .setSmallIcon(R.drawable.ic_launcher); 
	   
	  // Runs synchronously, after every field the task reads has been assigned.
	  downloadTask.run();
	 } 
	} 

}
