/*
 * Fetches one remote file into public external storage, or reuses an encrypted local copy, then
 * opens it with a viewing activity while a progress dialog tracks the work. The constructor looks
 * up the cache entry and builds the dialog. onPreExecute picks indeterminate or percentage mode
 * from whether that entry exists and forceDownload is off, so setForceDownload must be called
 * before execute(). doInBackground either decrypts the cached copy into the public file, or posts
 * the form params and streams the reply into it, re-encrypting it into the cache when local
 * caching is allowed. The fields file, statusSD and downloadstatus carry the outcome and the
 * cancel state between the worker thread and the UI-thread callbacks.
 */
package com.ixnonix.app.types.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.elvatra.CkCrypt2;
import com.ixnonix.app.R;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.crypto.Encryption;
import com.ixnonix.app.https.BasicAuthentication;
import com.ixnonix.app.https.SslClient;
import com.ixnonix.app.https.TrustedDomainsSSLSocketFactory;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class DownloadTask extends AsyncTask<FileInfo, Integer, Void> {
	private ProgressDialog dialog;
	Context context;
	private String storageURL;
	private List<Param> params ;
	private static final int MAX_PROGRESS = 100;
	private File file;
	private FileInfo fileInfo;
	private boolean statusSD;
	/**
	 * Listeners are notified in insertion order at the end of onPostExecute.
	 */
	private List<DownloadListener> _listeners = new ArrayList<DownloadListener>();
	/**
	 * Running byte total of the current download; it is the numerator of the percentage published
	 * in the read loop.
	 */
	private int currDownloadSize = 0;
	/**
	 * Volatile because the cancel button writes it on the UI thread while the read loop on the
	 * worker thread polls it.
	 */
	private volatile boolean downloadstatus = true;
	private boolean launchAfterDownload = true;
	/**
	 * When true, an existing cached copy is ignored and downloaded again, and onCancelled also
	 * deletes the secure cached copy.
	 */
	private boolean forceDownload = false;
	private FileCache.CachedFile cachedFile;
	
	/**
	 * One buffer of 1 MiB is allocated for each network download.
	 */
	private static final int MAX_BUFFER_SIZE = 1024*1024;


    public DownloadTask(Context context, FileInfo fInfo, String filserverLabel, String storageURL, List<Param> params) {
        this.context = context;		
        this.fileInfo = fInfo;
        this.storageURL = storageURL;
        this.params = params;
        // The cache entry is keyed by server label, file path and file name, and it supplies both
        // the encrypted secure file and the public plain file handle.
        this.cachedFile = FileCache.getFileCache().getCachedFile(filserverLabel, fInfo.getPath(), fInfo.getName());
        
        prepairDialog();
	}

	private void prepairDialog() {
    	dialog = new ProgressDialog(context);
    	dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(true);
        dialog.setMax(MAX_PROGRESS);    
		// The cancel button both cancels the task and clears downloadstatus, so the read loop
		// stops at its next check whichever flag it sees first.
		dialog.setButton(ProgressDialog.BUTTON2, context.getResources().getString(R.string.dialog_cancel), 
	    		new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					 cancel(true); 
					 downloadstatus = false;
					 dialog.cancel();			
				}
			}
		);		
		
		// Swallow the back key so the dialog is only closed via its cancel button
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {    
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	          // Only the first back press (repeat count 0) is consumed; held-key repeats return
	          // false and reach default handling.
	          return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
	        }
	    });
	}   
	
	@Override
    protected void onPreExecute() {    
        super.onPreExecute();  
        
        // A usable cached copy only needs decrypting, so no byte progress can be shown and the bar
        // spins instead.
        if (cachedFile.exists() && !forceDownload) {
            dialog.setMessage(String.format(context.getResources().getString(R.string.file_preparing), fileInfo.getName()));        	
            dialog.setIndeterminate(true);
        } else {
        	dialog.setMessage(String.format(context.getResources().getString(R.string.file_downloading), fileInfo.getName()));
        	dialog.setCancelable(true);
        	dialog.setIndeterminate(false);
        }
		
        dialog.show();         
    }
	
	@Override
    protected void onCancelled() {        
        super.onCancelled();
        
        Toast.makeText(context, context.getResources().getString(R.string.file_download_cancel), Toast.LENGTH_SHORT).show();
        
        // The secure copy is removed only on a forced re-download; a cancelled normal run keeps
        // it.
        if (cachedFile != null)
        	if (cachedFile.exists() && forceDownload)
        		cachedFile.delete();
        
        // file is still null when cancelled before the worker assigned it, so the public handle is
        // used to remove any partly written file.
        if (file == null)
        	file = cachedFile.getPublicFileHandle();
        if (file.exists())
        	file.delete();
    }

	@Override
	protected Void doInBackground(FileInfo... params) {
		String extState = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
		    
		    try {
		    	statusSD = true;			   
		    	
		    	
		    	// The cache path needs no network: the secure copy is decrypted straight into the
		    	// public file.
		    	if (this.cachedFile.exists() && !forceDownload) {
		    		
		    		this.file = this.cachedFile.getPublicFileHandle();		    		
		    		
		    		CkCrypt2 crypt = Encryption.getCkCrypt();
			    	
			    	crypt.CkDecryptFile(this.cachedFile.getSecureFile().getAbsolutePath(), this.file.getAbsolutePath());		    		
		    		
		    	} else {
		    	    
				    int count;
				    
					FileOutputStream fos = null;					
					InputStream inputStream = null;
				    
				    try {
				    	HttpClient client = SslClient.getNewHttpClient(); 
			    	    HttpPost post = new HttpPost(this.storageURL);
			    	    
			    	    TrustedDomainsSSLSocketFactory.init();
			    	    
			    	    HttpResponse response;
			    	    List<NameValuePair> formparams = new ArrayList<NameValuePair>();

			    	    // Each Param becomes one URL-encoded form field, encoded as UTF-8.
			    	    for (Param p : this.params) {
			    	    	formparams.add(new BasicNameValuePair(p.getKey(), p.getValue()));
			    	    }

			    	    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
			    	    post.setEntity(entity);
			    	    
				    		// With basic authentication stored, the request goes through the
				    		// BasicAuthentication helper with the session credentials, the host of
				    		// storageURL and the same form fields; otherwise the SSL client
				    		// executes the prepared POST.
				    		if (SessionManager.getInstance().getStoredAuthMethod().equals(AuthenticationMethod.BasicAuthentication.toString())) {
					    	    String sessionUsername = SessionManager.getInstance().getSessionUsername();
					    	    String sessionPassword = SessionManager.getInstance().getSessionPassword();
				    	    	URL url = new URL(storageURL);

					    	    BasicAuthentication basicAuthClient = new BasicAuthentication(sessionUsername, sessionPassword, url.getHost());
					    	    
					    	    response = basicAuthClient.doBasicAuthentication(formparams, storageURL);
				    		} else {
				    			response = client.execute(post);
				    		}
			    	    
			    	    inputStream = response.getEntity().getContent();
			    	    
			    	    File publicFile = this.cachedFile.getPublicFileHandle();
			    	    
			    	    // A stale public file from an earlier run is removed before the new bytes
			    	    // are written.
			    	    if (publicFile.exists()) {
			    	    	publicFile.delete();
			    	    }

				    	fos = new FileOutputStream(this.cachedFile.getPublicFileHandle());
				        
				    	byte[] output = new byte[MAX_BUFFER_SIZE];
				        // Copying ends when read returns -1 or 0, or as soon as the task is
				        // cancelled or downloadstatus is cleared.
				        while ((count = inputStream.read(output)) > 0 && !isCancelled() && downloadstatus) {
				        	
				            fos.write(output, 0, count);
				            currDownloadSize += count;
				            // Files under 100 bytes would make the divisor below zero, so they
				            // report full progress. Otherwise, for a 50,000 byte file the divisor
				            // is 500, and after 20,000 bytes the value is 40.
				            if(fileInfo.getSize() < MAX_PROGRESS) {
				            	publishProgress(new Integer[]{ MAX_PROGRESS });
				            } else {
					            int prgs = (int) (currDownloadSize / (fileInfo.getSize() / MAX_PROGRESS));					            	
					            publishProgress(new Integer[]{ prgs });
				            }
				        
				        }
				        
						// Only a complete, uncancelled download is encrypted into the cache and
						// recorded in file.
						if (downloadstatus && !isCancelled()) {
							
							CkCrypt2 crypt = Encryption.getCkCrypt();
					    	
					    	String cachedFilePath = this.cachedFile.getSecureFile().getAbsolutePath();
					    	
					    	// finalizeSecureFile runs before the public file is encrypted into the
					    	// secure path; without local caching only the public plain file
					    	// remains.
					    	if (ApplicationManager.getInstance().getAllowLocalCaching()) {
					    		this.cachedFile.finalizeSecureFile();
					    		crypt.CkEncryptFile(publicFile.getAbsolutePath(), cachedFilePath);
					    	}
					    	
					    	System.out.println("Downloaded file: " + this.cachedFile.getSecureFile().length());
					    	
					    	// file is what onPostExecute opens.
					    	this.file = publicFile;
					    	
						}
				    } catch(Exception e) {
				    	e.printStackTrace();
				    	// Any failure in the request or copy clears statusSD, so onPostExecute
				    	// shows the storage error toast instead of launching a viewer.
				    	statusSD = false;
				    } finally {
				    	if (fos != null)
				    		fos.close();
				    	if (inputStream != null)
				    		inputStream.close();
				    }		    	    
		    	}
		    	
		    	return null;
		    } catch (IOException e) {
	    		e.printStackTrace();
		    }
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState)) {
		    // Read-only or absent external storage gets the same error toast as a failed download.
		    statusSD = false;
		} else {		    
		    statusSD = false;
		}

		return null;
	}

	@Override
    protected void onProgressUpdate(Integer... progress) {
        dialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
    	dialog.dismiss();
    		
		if (this.statusSD) {
			// With launchAfterDownload off, the task only dismisses the dialog and notifies
			// listeners.
			if (launchAfterDownload){
				try {				
					Intent myIntent = new Intent();
					myIntent.setAction(android.content.Intent.ACTION_VIEW);
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					// The extension is the text after the last dot, lowercased: "Report.PDF" gives
					// "pdf". A name without a dot gives the whole name, since lastIndexOf returns
					// -1.
					String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase(Locale.US);
					String type = mime.getMimeTypeFromExtension(ext);
					// Without a known MIME type, only the file URI is set and the system resolves
					// a viewer from it.
					if (type != null) {
						myIntent.setDataAndType(android.net.Uri.fromFile(file), type);
					} else {
						myIntent.setData(android.net.Uri.fromFile(file));
					}
					context.startActivity(myIntent);					
					
					
				} catch (Exception ex) {
					// If starting the viewer throws, for example because no activity handles the
					// intent, the user is offered to open the file as plain text.
					try {
						makeDialog().show();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}				
			}
		} else {			
		    Toast.makeText(context, context.getResources().getString(R.string.err_sd_write), Toast.LENGTH_LONG).show();
		}
		
		notifyDownloadComplete();		
    }
    
    /**
     * Yes opens the same file as text/plain and shows a toast if that also fails; No only closes
     * the dialog.
     */
    private Dialog makeDialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(context);
    	alert.setTitle(context.getResources().getString(R.string.download_could_not_detect_viewer_title));
    	alert.setMessage(context.getResources().getString(R.string.download_could_not_detect_viewer_message));
    	alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	            try {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "text/plain");
						context.startActivity(intent);
					} catch(Exception e) {
						Toast.makeText(context, context.getResources().getString(R.string.download_could_not_view_the_file), Toast.LENGTH_SHORT).show();
					}
    	        }
    	    }
    	);
    	alert.setNegativeButton("No", new DialogInterface.OnClickListener() { 
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        }
    	    }
    	);
    	
    	return alert.create();
    }        
    
    public boolean getLaunchAfterDownload() {
    	return launchAfterDownload;
    }
    
    public void setLaunchAfterDownload(boolean launchAfterDownload) {
    	this.launchAfterDownload = launchAfterDownload;
    }
    
    public boolean isForceDownload() {
		return forceDownload;
	}

	public void setForceDownload(boolean forceDownload) {
		this.forceDownload = forceDownload;
	}
    
    /**
     * Non-static inner class, so instances are created against a task, e.g. task.new
     * DownloadListener() { ... }; the default callback does nothing.
     */
    public abstract class DownloadListener {
    	
        public void onDownloadComplete() {}
        
    }
    
    public void addDownloadListener(DownloadListener listener) {
    	_listeners.add(listener);
    }
    
    public void removeDownloadListener(DownloadListener listener) {
    	_listeners.remove(listener);
    }
    
    /**
     * Runs on the UI thread from onPostExecute, after the dialog is dismissed and any viewer has
     * been started.
     */
    private void notifyDownloadComplete() { 
    	for(int i = 0; i< _listeners.size(); i++) {
    		_listeners.get(i).onDownloadComplete();
    	}
    }  
    
    /**
     * Lets callers push a value to the dialog through publishProgress and onProgressUpdate.
     */
    public void setProgress(int progress) {
    	publishProgress(new Integer[]{progress});
    }

}
