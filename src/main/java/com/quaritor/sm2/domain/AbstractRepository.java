/*
 * Base for repositories calling an HTTP API: downloadFile streams a remote path into a local file
 * with percentage progress, and invoke builds a GET query from name/value pairs, adds an hourly
 * MD5 token from generateToken and returns the reply's first line. invoke retries reads that hit
 * EOF and replies signalling a token error; both methods log and swallow failures.
 */
package com.quaritor.sm2.domain;

import android.net.Uri;
import android.util.Log;

import com.quaritor.sm2.Callback;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class AbstractRepository {
	
	private final static String API_BASE_PATH = "http://backend.example/api";
	private final static String TOKEN_ERROR_RESPONSE = "!!token_error!!";
	
	/**
	 * Uses the runtime subclass name so log tags identify the concrete repository.
	 */
	protected final String TAG = "SmartAntenna_"+this.getClass().getSimpleName();
	
	private static long invokeCount = 0;
	
	protected boolean downloadFile(String remote, File local, Callback<Integer> reportProgress) {
        
        try {
    		OutputStream output = new FileOutputStream(local);
    		try {
	    		URL fullUrl = new URL(API_BASE_PATH+remote);
	    		
	    		Log.i(TAG, "downloading file: "+fullUrl+" to "+local);
	    		
	            HttpURLConnection connection = (HttpURLConnection) fullUrl.openConnection();
	            connection.setRequestProperty("Connection", "close");
	            connection.setDoOutput(false);
	            connection.connect();
	
	            try {
		            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
		                throw new RuntimeException("api sent wrong response code: "+connection.getResponseCode());
		            }
		
		            // May be -1 when the server sends no length; then only the final 100 is
		            // reported.
		            int fileLength = connection.getContentLength();
		            InputStream input = connection.getInputStream();
		
		            try {
			            byte[] data = new byte[4096];
			            long downloadedCount = 0;
			            int count;
			            while ((count = input.read(data)) != -1) {
			            	downloadedCount += count;
			                if (fileLength>0)
			                	reportProgress.call((int) (downloadedCount * 100 / fileLength));
			                output.write(data, 0, count);
			            }
			            reportProgress.call(100);
			            
			            Log.i(TAG, "file downloaded, length="+local.length());
		            } finally {
		            	input.close();
		            }
		            
		            return true;
	            } finally {
	            	connection.disconnect();
	            }
    		} finally {
    			output.close();
    			// Runs in finally, so the timestamp is set whether or not the download succeeded.
    			if (local.exists())
    				local.setLastModified(System.currentTimeMillis());
    		}
            
        } catch (Exception e) {
        	Log.e(TAG, "error while downloading file "+remote, e);
        }
        
        return false;
	}
	
	protected String invoke(String action, String... parameters) {
		long invokeNumber = ++invokeCount;
		Log.v(TAG, "invoke #"+invokeNumber+": "+action+" paramsCount="+parameters.length);
		
		StringBuilder builtUrl = new StringBuilder(API_BASE_PATH);
		builtUrl.append(action);
		builtUrl.append("?");
		// Parameters are read as name/value pairs; an odd count makes parameters[i+1] throw before
		// any request is sent.
		for (int i=0; i<parameters.length; i+=2) {
			if (i>0)
				builtUrl.append("&");
			builtUrl.append(parameters[i]);
			builtUrl.append("=");
			builtUrl.append(Uri.encode(parameters[i+1]));
		}
		
		String response = null;
		int attemptCount = 0;
		retryWhile:
			while (true) {
        		try {
        			
        			// A fresh token on each attempt, so a retry after a token error can pick up a
        			// new hour's value.
        			String token = generateToken();
            		
        			URL url = new URL(builtUrl.toString()+"&k="+token);
        			
        			// retry the request while reading the response fails with an EOF error
        			int eofAttemptCount = 0;
        			boolean eofAttemptRequired = true;
        			// Pre-increment against 4 allows at most three connections per token attempt.
        			while (eofAttemptRequired && ++eofAttemptCount<4) {
        			
	        			Log.i(TAG, "invoke #"+invokeNumber+": "+url+" attempt #"+attemptCount+" eofAttempt #"+eofAttemptCount);
	        			
	                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	                    connection.setRequestProperty("Connection", "close");
	                    connection.setConnectTimeout(4000);
	                    connection.setDoOutput(false);
	                    connection.connect();
	                    
	                    InputStream input = null;
	                    try {
	                    	try {
			                    Log.v(TAG, "getting url connection stream");
			                    input = connection.getInputStream();
			                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			                    response = reader.readLine();
	                    	} finally {
	                    		if (input != null)
	                    			input.close();
	                    	}
		                    // Reached only when reading did not throw EOFException, which ends the
		                    // inner loop.
		                    eofAttemptRequired = false;
		                	if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		                		throw new RuntimeException("api sent wrong response code: "+connection.getResponseCode()+" response="+response);
	                    } catch (EOFException e) {
	                    	Log.e(TAG, "EOF error", e);
	                    } finally {
	                    	connection.disconnect();
	                    }
	                    
        			}
        			
        			if (eofAttemptRequired)
        				Log.e(TAG, "sticky EOF bug");
        			Log.v(TAG, url+" raw response: "+response);
                	
                	boolean responseIsTokenError = response!=null && response.trim().equals(TOKEN_ERROR_RESPONSE);
                	// attemptCount starts at 0 and rises once per token error; the fourth token
                	// error makes it 4 and stops, so at most four tokens are tried.
                	if (!responseIsTokenError || ++attemptCount>3) 
                		break retryWhile;
        			
        		} catch (Exception e) {
        			Log.e(TAG, "error while calling api "+action, e);
        			// Any other failure, including a non-OK status, ends retrying with whatever
        			// response was last read.
        			break retryWhile;
        		}
			}
    	
    	Log.d(TAG, builtUrl.toString()+" raw response: "+response);
    	
		// Empty and exact token-error replies become null; other text, including a body read
		// before a non-OK status, is returned.
		return response!=null && (response.equals("") || response.equals(TOKEN_ERROR_RESPONSE)) ? null : response;
	}
	
	private String generateToken() {
		String md5sum = "";
		try {
			long time = System.currentTimeMillis()/1000;
			// Integer division buckets epoch seconds into hours, e.g. 7200 s gives 2, so the token
			// changes once per hour.
			long timestamp = time / 3600;
			String secret = "token"+timestamp;
			
			byte[] bytes = secret.getBytes("UTF-8");
		    MessageDigest digest = MessageDigest.getInstance("MD5");
		    bytes = digest.digest(bytes);
		    StringBuilder sb = new StringBuilder();
			for(int i=0; i< bytes.length ;i++)
			{
			    // Masking avoids sign extension and single digits get a leading zero, giving 32
			    // lowercase hex characters.
			    String code = Integer.toHexString(0xFF & bytes[i]);
			    if (code.length()==1)
			    	code = "0"+code;
			    sb.append(code);
			}
			md5sum = sb.toString();
			
			Log.i(TAG, "secret token: "+secret+" timestamp="+time+" timetok="+(time/(double)3600)+" md5="+md5sum);
			
		} catch (Exception e) {
		}
		// Empty string if hashing failed.
		return md5sum;
	}
	
}
