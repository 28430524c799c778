/*
 * Uploads one local file to a server as a hand-built multipart/form-data POST in chunked streaming
 * mode, showing percentage progress and reporting the server's XML reply. The constructor records
 * the file length and builds a cancelable dialog on the activity's parent. doInBackground writes
 * each Param as a form field, then the file part and the closing boundary, and parses the reply
 * into uplResp. onPostExecute reads uplResp to choose a success toast with an activity refresh, or
 * an error message from ErrorUtil. The cancel button and uploadstatus stop the copy loop between
 * buffers, and then no reply is read.
 */
package com.ixnonix.app.types.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ixnonix.app.R;
import com.ixnonix.app.activities.BrowserActivity;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.UploadResponse;
import com.ixnonix.app.https.TrustedDomainsSSLSocketFactory;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.UploadFile;
import com.ixnonix.app.utils.ErrorUtil;
import com.ixnonix.app.xml.XmlParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;

public class UploadTask extends AsyncTask<Void, Integer, Void> {
	private File uploadFile = null;
	
	private long currUploadSize = 0;
	private ProgressDialog progDialog;
	
	private UploadResponse uplResp;
	private String serverUrl;
	private List<Param> params ;

	/**
	 * Taken once in the constructor; it is the denominator of the progress percentage.
	 */
	private long uploadFilesize = 0;
	
	/**
	 * Volatile because the cancel button sets it on the UI thread while the copy loop reads it on
	 * the worker thread.
	 */
	private volatile boolean uploadstatus = true;    

	private DataOutputStream dos;
	private FileInputStream fis;
	BrowserActivity activity;		

    private static final int MAX_PROGRESS = 100;
    
	private static final int MAX_BUFFER_SIZE = 1024*512;
	/**
	 * In chunked streaming mode the body is sent in 128 KiB chunks without a known total length,
	 * instead of being buffered whole before sending.
	 */
	private static final int CHUNK_SIZE = 1024*128;
	
	
	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";
	/**
	 * Each part starts with "--" plus this marker, and the body ends with "--*****--".
	 */
	private static final String BOUNDARY =  "*****";	
	
	public UploadTask(BrowserActivity context, String url, List<Param> params, File file){
		
		this.activity = context;
		
		this.serverUrl = url;
		this.params = params;
		this.uploadFile = file;
		uploadFilesize = uploadFile.length();

		prepairDialog();		
	}	
	
	private void prepairDialog() {
    	// The dialog is attached to the parent activity, so the activity passed in must be hosted
    	// by a parent.
    	progDialog = new ProgressDialog(activity.getParent());
    	// Do not dismiss the dialog when touched outside of it
    	progDialog.setCanceledOnTouchOutside(false);

    	progDialog.setMessage(String.format(activity.getResources().getString(R.string.file_uploading), uploadFile.getName()));
    	progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	progDialog.setCancelable(true);
    	progDialog.setMax(MAX_PROGRESS);
		progDialog.setButton(ProgressDialog.BUTTON2, 
				activity.getParent().getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					 cancel(true); 
					 uploadstatus = false;
					 dialog.cancel();
				}
			}
		);	
		// Swallow the back key so the dialog is only closed via its cancel button
		progDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {    
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	          return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
	        }
	    });
	}   
	
	@Override
    protected void onPreExecute() {    
        super.onPreExecute();          	
		progDialog.show();         
    }
	
	@Override
    protected void onCancelled() {        
        super.onCancelled();        
        Toast.makeText(activity, activity.getResources().getString(R.string.file_upload_cancel), Toast.LENGTH_SHORT).show();
        cancel(true);
    }
	
	@Override
	protected Void doInBackground(Void... v) {
	
		HttpURLConnection conn = null;
	    try
	    {
			   fis = new FileInputStream(uploadFile);
			   URL url = new URL(serverUrl);
			   
			   TrustedDomainsSSLSocketFactory.init();
			   
			   // Open a HTTP  connection to  the URL
			   conn = (HttpURLConnection) url.openConnection();
 
			   conn.setDoInput(true); // Allow Inputs
			   conn.setDoOutput(true); // Allow Outputs
			   conn.setUseCaches(false); // Don't use a Cached Copy
			   conn.setRequestMethod("POST");
			   conn.setChunkedStreamingMode(CHUNK_SIZE);
			   
			   conn.setRequestProperty("Connection", "Keep-Alive");
			   conn.setRequestProperty("Content-Type", "multipart/form-data;BOUNDARY=" + BOUNDARY);
				
			   if (SessionManager.getInstance().getStoredAuthMethod().equals(AuthenticationMethod.BasicAuthentication.toString())) {
				   String sessionUsername = SessionManager.getInstance().getSessionUsername();
				   String sessionPassword = SessionManager.getInstance().getSessionPassword();

				   // The Authorization value is "Basic " plus base64 of "user:password", encoded
				   // with the platform default charset.
				   String login = sessionUsername + ":" + sessionPassword;
				   String base64login = new String(Base64.encodeBase64(login.getBytes()));
				   
				   conn.setRequestProperty("Authorization", "Basic " + base64login);
			}
			   
			   dos = new DataOutputStream( conn.getOutputStream() );
			   
				// For key "a" and value "1" a part reads CRLF, "--*****", CRLF, the
				// Content-Disposition line naming "a", a blank line, then "1".
				String formdataTemplate = LINE_END + TWO_HYPHENS + BOUNDARY
						+ LINE_END + "Content-Disposition: form-data; name=\"%1$s\";" + LINE_END + LINE_END + "%2$s";
			    
				
				byte[] b;
				for (Param p : params) {
		    		b = String.format(formdataTemplate, p.getKey(), p.getValue()).getBytes();
		    		dos.write(b);
				}

				// The last field is closed by a CRLF, then the file part opens with its own
				// boundary, a disposition line carrying the file name as UTF-8, and a blank line
				// before the raw bytes.
				dos.writeBytes(LINE_END);
				
				dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
				dos.write(("Content-Disposition: post-data; name=file[];filename=\"" + uploadFile.getName() + "\"" + LINE_END).getBytes("UTF-8"));
				dos.writeBytes(LINE_END);
				dos.flush();
				
				// create a buffer of maximum size
	            
	            int bytesAvailable = fis.available();
	            // The buffer is sized by the bytes available at the start, capped at 512 KiB; an
	            // empty file gives a zero-length read, so the loop is skipped.
	            int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
	            byte[] buffer = new byte[bufferSize];
	 
	            // read file and write it into form...
	            int bytesRead = fis.read(buffer, 0, bufferSize);
	            double x;
	            currUploadSize = 0;
	            // Each pass sends one buffer, reads the next and publishes progress. Reading stops
	            // once available() reports 0 and the read length becomes 0.
	            while (bytesRead > 0 && !isCancelled() && uploadstatus)
	            {
	               dos.write(buffer, 0, bytesRead);
	               currUploadSize += bytesRead;
	               bytesAvailable = fis.available();
	               bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
	               bytesRead = fis.read(buffer, 0, bufferSize);
	  
	               
	               // After 262,144 of 1,048,576 bytes, x is 0.25, and 25 is published.
	               x = (double)currUploadSize / (double)uploadFilesize;
	               int percent = (int)(x * MAX_PROGRESS);
	               
	               publishProgress(new Integer[]{percent});
	               
	               dos.flush();
	            }
				
	            // Only an uncancelled upload gets the closing boundary and has its reply read; a
	            // cancelled one closes the streams and leaves uplResp null.
	            if(uploadstatus && !isCancelled()){
				
					//Send multipart form data necesssary after file data...
					dos.writeBytes(LINE_END);
					dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
					dos.flush();
		
					// close streams
					fis.close();	
					dos.close();
		
					// Response body from the server
					InputStreamReader is = new InputStreamReader(conn.getInputStream());
					
					BufferedReader rd = new BufferedReader( is );
		
					StringBuilder respBuild = new StringBuilder();
					int c;
					// The reply is gathered character by character into one string, then parsed as
					// an XML document into uplResp.
					while ((c = rd.read()) != -1 )
					{
						respBuild.append((char)c);
					}
					rd.close();
			
					Document doc = XmlParser.StringToDocument(respBuild.toString());
					uplResp = new UploadResponse(doc);
	            } else {
					fis.close();	
					dos.close();	            	
	            }
	            
				conn.disconnect();				
		}catch(Exception e){
			e.printStackTrace();			
		} finally {
			// Closes the streams and the connection again, which covers exception paths that
			// skipped the closes above.
			try {
				if (fis != null)
					fis.close();
				if (dos != null)
					dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null)
				conn.disconnect();
		}
		
		return null;		
	}    
	
    @Override
    protected void onProgressUpdate(Integer... progress) {
    	progDialog.setProgress(progress[0]);
    }     

    @Override
    protected void onPostExecute(Void result) {
    	
    	progDialog.dismiss();
    	
    	// Status 1 is success. For status 999 only the first file entry is checked, and a toast is
    	// shown only when its own status is not 1. Any other status is looked up in ErrorUtil,
    	// whose second element is the text shown.
    	if (uplResp != null) {
        	if(uplResp.getStatus() == 1){    
        		
                Toast.makeText(activity, String.format(activity.getResources().getString(R.string.file_upload_success), uploadFile.getName()), Toast.LENGTH_LONG).show();
        		
        		activity.refresh();
        		
        	} else if (uplResp.getStatus() == 999) {
        		
	        	UploadFile fi = uplResp.getFiles().get(0);
	        	if (fi.getStatus() != 1) {
	        		
	        		String[] error = ErrorUtil.getError(fi.getStatus());
	        		Toast.makeText(activity, error[1], Toast.LENGTH_LONG).show();
	        	} 
        	} else {
        		String[] errs = ErrorUtil.getError(uplResp.getStatus());
        		Toast.makeText(activity, errs[1], Toast.LENGTH_LONG).show();
        	}
    	} else {
    		// A missing reply, for example after an exception in doInBackground, shows the message
    		// for error code 0.
    		Toast.makeText(activity, ErrorUtil.getError(0)[1], Toast.LENGTH_LONG).show();
    	}
    }	
	
}
