/*
 * Sends authenticated HTTP POST requests to the app's server with the Apache HttpClient and
 * returns a BCConnectResponse, or null or false on failure. Every request carries Basic
 * credentials built from the stored user name and password, a User-Agent with the app version, and
 * a device UUID header. For a user whose teacher field is set, it also carries an "asroom" value
 * with that user's id. postUrl sends form data with retries, uploadToUrl sends one multipart file
 * with extra fields, and getFile saves the response body to a file. The asynch methods run these
 * on an AsyncTask behind an optional progress dialog and deliver the result to a
 * BCConnectAsynchResult on the UI thread.
 */
package com.ralmelor.bc.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class BCConnect {
	/**
	 * In milliseconds. postUrl uses it both as the connection and socket timeout and as the total
	 * time budget of its retry loop.
	 */
	private static final int MAX_TIME_RETRY = 60000;
	/**
	 * Counts retries after the first attempt, so postUrl makes at most 4 attempts.
	 */
	private static final int NB_MAX_RETRY = 3;

	public static final String UPLOAD_SERVLET = "Upload";
	static final String GETCMD_SERVLET = "CmdA";
	
	public static void asynchUploadRequest(Activity activity, int waitMessageId, String command, BCConnectAsynchResult resultFcn, byte[] content) {
		final ProgressDialog dialog;

		// A waitMessageId of 0 or less means no progress dialog.
		dialog = (waitMessageId > 0) ? ProgressDialog.show(activity, "", BCUtils.getLabel(waitMessageId), true) : null;
		
		AsyncTask<String, Integer, BCConnectResponse> task = new  AsyncTask<String, Integer, BCConnectResponse>() {
		     protected BCConnectResponse doInBackground(String... url) {
		    	 // Runs on the background thread; the content array is sent with no extra form
		    	 // fields.
		    	 return BCConnect.uploadToUrl(url[0], content, null);
		     }

		     protected void onPostExecute(BCConnectResponse result) {
		    	 // Any exception from dismissing is ignored, so the result still reaches
		    	 // resultFcn.
		    	 try {
			    	 if (dialog != null)
			    		 dialog.dismiss();
		    	 }
		    	 catch (Exception ex) {
		    	 }
		    	 
		    	 // resultFcn is called through BCConnectRunnableResult with the response, which is
		    	 // null when the upload failed.
		    	 BCConnectRunnableResult action = new BCConnectRunnableResult(result, resultFcn);
		    	 activity.runOnUiThread(action);
		     }
		}; 

		// The command goes in the query string of the Upload servlet path; uploadToUrl prefixes
		// the server URL.
		task.execute(new String[]{UPLOAD_SERVLET + "?cmd=" + command});
	}

    public static BCConnectResponse uploadToUrl(String surl, byte[] content, List<NameValuePair> params) {
    	try {
    		final String DEVICE_UUID_HEADER = "SCDeviceUUID";

            String username = BCPreferences.getUserName();
            String password = BCPreferences.getPassword();
            String credential = username + ":" + password;
            // Basic credentials are "user:password" Base64-encoded and sent in the Authorization
            // header.
            String encodedCredential = new String(Base64Coder.encode(credential.getBytes()));

            BCUtils.log(Level.INFO, "uploadToUrl: " + BCPreferences.getServerUrl() + surl);

            MultipartEntity multipartContent = new MultipartEntity();
            HttpClient httpclient = new DefaultHttpClient();

            BCUser activeUser = BCUser.getActiveUser();
            if (activeUser != null) {
                // For a user with a teacher set, the user id is sent both as a multipart field and
                // as a query parameter.
                if ((activeUser.teacher != null)) {
    	            multipartContent.addPart("asroom", new StringBody(Long.toString(activeUser.userId), Charset.forName("UTF-8")));           	            	
	            	surl = surl + "&asroom=" + Long.toString(activeUser.userId);
                }
            }
            
            HttpPost httppost = new HttpPost(BCPreferences.getServerUrl() + surl);
            try {
                httppost.setHeader("User-Agent", BCPreferences.getUserAgent() + " " + BCPreferences.getAppVersion());
	            httppost.setHeader("Authorization", "BASIC " + encodedCredential);
                httppost.setHeader(DEVICE_UUID_HEADER, BCPreferences.getDeviceUUID());

	            // The bytes are always sent under the part name uploadedFile with the file name
	            // image.jpeg.
	            multipartContent.addPart("uploadedFile", new ByteArrayBody(content, "image.jpeg"));
	            
                if (params != null) {
                    Iterator<NameValuePair> iterator = params.iterator();
                    while (iterator.hasNext()) {
                        NameValuePair param = iterator.next();
                        multipartContent.addPart(param.getName(), new StringBody(param.getValue(), Charset.forName("UTF-8")));
                    }   	            	
                }
	            
	            httppost.setEntity(multipartContent);

	            HttpResponse httpResponse = httpclient.execute(httppost);
	            return new BCConnectResponse(httpResponse);
            } 
            catch (SSLException ssl_ex) {
                // The first SSL failure sets the shared static flag and repeats the whole request
                // once. Because the flag stays set, a second SSL failure falls through to logging
                // and null, and later requests from every method also see it.
                if (BCPreferences.useAlternateSecuredUrl == false) {
                	//try again using Alternate URL
            		BCUtils.log(Level.SEVERE, "SSL Error, try again with alternate url", ssl_ex);
                	BCPreferences.useAlternateSecuredUrl = true;
                	return uploadToUrl(surl, content, params);
                }
                
                BCUtils.log(Level.SEVERE, "SSL Error when sending http request", ssl_ex);
            }
            catch (ClientProtocolException e) {
                   BCUtils.log(Level.SEVERE, "Exception when sending http request", e);
            }
    	}
    	catch (Exception ex) {
            BCUtils.log(Level.SEVERE, "Error when sending http request", ex);
    	}

    	// null tells callers that no response was received.
    	return null;
    }
    
	public static void asynchCommandRequest(Activity activity, int waitMessageId, String command, BCConnectAsynchResult resultFcn, List<NameValuePair> postData) {
		ProgressDialog progress = null;

		// Unlike asynchUploadRequest, a failure to show the progress dialog is ignored and the
		// request still runs.
		if (waitMessageId > 0) {
			try {
				progress = ProgressDialog.show(activity, "", BCUtils.getLabel(waitMessageId), true);
			}
			catch (Exception ex) {
			}
		}
		final ProgressDialog dialog = progress;
		
		AsyncTask<String, Integer, BCConnectResponse> task = new  AsyncTask<String, Integer, BCConnectResponse>() {
		     protected BCConnectResponse doInBackground(String... url) {
		    	 return BCConnect.postUrl(url[0], postData);
		     }

		     protected void onPostExecute(BCConnectResponse result) {
		    	 try {
			    	 if (dialog != null)
			    		 dialog.dismiss();
		    	 }
		    	 catch (Exception ex) {
		    	 }
		    	 
		    	 BCConnectRunnableResult action = new BCConnectRunnableResult(result, resultFcn);
		    	 activity.runOnUiThread(action);
		     }
		}; 

		// Commands go to the CmdA servlet, and postUrl puts the form data in the POST body.
		task.execute(new String[]{GETCMD_SERVLET + "?cmd=" + command});
	}

	public static BCConnectResponse postUrl(String surl, List<NameValuePair> postData) {
    	
    	try {
            String username = BCPreferences.getUserName();
            String password = BCPreferences.getPassword();
            String credential = username + ":" + password;
            String encodedCredential = new String(Base64Coder.encode(credential.getBytes()));
            
            final String DEVICE_UUID_HEADER = "SCDeviceUUID";
            
            BasicHttpParams my_httpParams = new BasicHttpParams();  
    		// Caps both the connect wait and the read wait at 60 s per attempt.
    		HttpConnectionParams.setConnectionTimeout(my_httpParams, MAX_TIME_RETRY);
    		HttpConnectionParams.setSoTimeout(my_httpParams, MAX_TIME_RETRY);

    		HttpClient httpclient = new DefaultHttpClient(my_httpParams);
            HttpPost httppost = new HttpPost(BCPreferences.getServerUrl() + surl);

            httppost.setHeader("User-Agent", BCPreferences.getUserAgent() + " " + BCPreferences.getAppVersion());
            httppost.setHeader("Authorization", "BASIC " + encodedCredential);
            httppost.setHeader(DEVICE_UUID_HEADER, BCPreferences.getDeviceUUID());
            
            // Language and trial markers are added only when the language is not English or the
            // app is a trial. A list passed in by the caller is extended in place.
            if ((!BCPreferences.lg.equals("en")) || (BCPreferences.isTrial() == true)) {
    			// specific language
            	if (postData == null)
            		postData = new ArrayList<NameValuePair>();
    			
    			String lg = BCPreferences.lg;
    			if (lg.equals("zh_CN"))
    				lg = "zh";	// simplified chinese is sent as 'zh'
    			
    			postData.add(new BasicNameValuePair("lg", lg));
            	
                if (BCPreferences.isTrial() == true)
                	postData.add(new BasicNameValuePair("trial", "1"));
            }

            BCUser activeUser = BCUser.getActiveUser();
            if (activeUser != null) {
                if ((activeUser.teacher != null)) {
                	if (postData == null)
                		postData = new ArrayList<NameValuePair>();
                	
                	postData.add(new BasicNameValuePair("asroom", Long.toString(activeUser.userId)));
                }
            }

            // Without any form data, the POST is sent with no body.
            if (postData != null)
                httppost.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));

            BCUtils.log(Level.INFO, "postUrl: " + BCPreferences.getServerUrl() + surl + (postData == null ? "" : ("-" + postData.toString())) + "-uuid:" + BCPreferences.getDeviceUUID());
            
            HttpResponse httpResponse = null;
            boolean succes = false;
            int nbRetry = 0;
            
            long startTime = System.currentTimeMillis(); 
            
            // Stops after the first request that returns any response, after 4 failed attempts, or
            // once 60 s have passed since the loop began. Time is checked only before an attempt,
            // so one that starts at 59 s can still run until its own timeouts.
            while ((succes==false && nbRetry<=NB_MAX_RETRY) && ((System.currentTimeMillis()-startTime)<MAX_TIME_RETRY)){
            	
				try {
					 httpResponse = httpclient.execute(httppost);
					 // Success only means a response arrived; the status code is not checked here.
					 succes=true;
				}catch (SSLException ssl_ex) {
	                if (BCPreferences.useAlternateSecuredUrl == false) {
	                	//try again using Alternate URL
	            		BCUtils.log(Level.SEVERE, "SSL Error, try again with alternate url", ssl_ex);
	                	BCPreferences.useAlternateSecuredUrl = true;
	                	return postUrl(surl, postData);
	                }
	                else{
	                	 BCUtils.log(Level.SEVERE, "SSL Error when sending http request", ssl_ex);
					}
	                nbRetry++;
	                succes=false;
				} catch (Exception e){
					BCUtils.log(Level.SEVERE, "Error when sending http request", e);  
					nbRetry++;
					succes=false;
				}
				
			}
            
            // Returns null when every attempt failed.
            return ((succes)?(new BCConnectResponse(httpResponse)):null);
            
    	}
    	catch (Exception e) {
            BCUtils.log(Level.SEVERE, "Error when sending http request", e);
    	}

    	return null;
    }

    public static boolean getFile(String surl, File f) {
    	
    	try {
            String username = BCPreferences.getUserName();
            String password = BCPreferences.getPassword();
            String credential = username + ":" + password;
            String encodedCredential = new String(Base64Coder.encode(credential.getBytes()));
            
            final String DEVICE_UUID_HEADER = "SCDeviceUUID";
            
            HttpClient httpclient = new DefaultHttpClient();

            BCUser activeUser = BCUser.getActiveUser();
            if (activeUser != null) {
                if ((activeUser.teacher != null)) {
	            	// Adds ? or & depending on whether surl already has a query, e.g. "x?id=3"
	            	// becomes "x?id=3&asroom=42".
	            	surl = surl + (surl.indexOf('?') >= 0 ? "&" : "?") + "asroom=" + activeUser.userId;
                }
            }
            
            HttpPost httppost = new HttpPost(BCPreferences.getServerUrl() + surl);

            try {
                httppost.setHeader("User-Agent", BCPreferences.getUserAgent() + " " + BCPreferences.getAppVersion());
	            httppost.setHeader("Authorization", "BASIC " + encodedCredential);
                httppost.setHeader(DEVICE_UUID_HEADER, BCPreferences.getDeviceUUID());
                            
	            HttpResponse httpResponse = httpclient.execute(httppost);
	            
	            // Any status but 200 leaves f untouched and returns false.
	            if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
	            	BCUtils.log(Level.WARNING, "Http Request returned Error: " + httpResponse.getStatusLine().toString());
	                return false;
	            }

	            HttpEntity entity = httpResponse.getEntity();
	            // The whole body is buffered before it is copied into f.
	            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	            	
	            InputStream input = bufHttpEntity.getContent();
	            OutputStream os = new FileOutputStream(f);
	            BCUtils.CopyStream(input, os);
	            os.close();
	            
                return true;
            } 
            catch (SSLException ssl_ex) {
                if (BCPreferences.useAlternateSecuredUrl == false) {
                	//try again using Alternate URL
            		BCUtils.log(Level.SEVERE, "SSL Error, try again with alternate url", ssl_ex);
                	BCPreferences.useAlternateSecuredUrl = true;
                	// Same one-time alternate URL retry as in uploadToUrl.
                	return getFile(surl, f);
                }
                
                BCUtils.log(Level.SEVERE, "SSL Error when sending http request", ssl_ex);
            }
            catch (ClientProtocolException e) {
                   BCUtils.log(Level.SEVERE, "Exception when sending http request", e);
            }
            catch (IOException e) {
	            BCUtils.log(Level.SEVERE, "Exception when sending http request", e);
            }
    	}
    	catch (Exception e) {
            BCUtils.log(Level.SEVERE, "Error when sending http request", e);
    	}

    	// false covers every failure, including I/O errors while writing f.
    	return false;
    }
}
