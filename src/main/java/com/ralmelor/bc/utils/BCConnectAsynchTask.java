/*
 * Runs one synchronization request on an AsyncTask and reports the outcome to a BCSynchronizer. An
 * execute overload stores the form parameters and optional binary content. The background step
 * then calls uploadToUrl when content is present and postUrl otherwise. onPostExecute turns the
 * response into a login redirect, a failure with an error type, or a success with the parsed JSON
 * object. Like any AsyncTask, an instance can be executed only once.
 */
package com.ralmelor.bc.utils;

import android.os.AsyncTask;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCSynchronizer;
import com.ralmelor.bc.ui.enums.SynchTypeError;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous connection task to use with a BCSynchronizer delegate
 * @category utils
 *
 */
public class BCConnectAsynchTask extends AsyncTask<String, Void, BCConnectResponse> {
	
	/**
	 * Form fields for the request; execute sets them and appends the cmd or trial entries.
	 */
	public List<NameValuePair> _params;
	public byte[] _content;
	/**
	 * Gets exactly one callback per finished request, from onPostExecute.
	 */
	BCSynchronizer _delegate;
	
	
	public BCConnectAsynchTask(BCSynchronizer delegate) {
		this._delegate = delegate;
	}
	
	/**
	 * Execute the connection task
	 * @param url
	 * @param cmd
	 * @param params
	 */
	public void execute(String url, String cmd, List<NameValuePair> params) {
		this._params = params;
		this._content = null;
		
		// In this form the command travels as a form field. params must be non-null, because the
		// caller's list is added to in place.
		this._params.add(new BasicNameValuePair("cmd", cmd));
        if (BCPreferences.isTrial() == true)
        	this._params.add(new BasicNameValuePair("trial", "1"));
        
		this.execute(new String[]{url});
	}
	
	/**
	 * Execute the connection task
	 * @param url
	 * @param cmd
	 * @param params
	 * @param content
	 */
	public void execute(String url, String cmd, List<NameValuePair> params, byte[] content) {
		this._params = params;
		this._content = content;

		// Here the command goes in the URL instead. params must still be non-null, since
		// doInBackground iterates it.
		String s = url + "?cmd=" + cmd;
        if (BCPreferences.isTrial() == true)
        	this._params.add(new BasicNameValuePair("trial", "1"));
        
		this.execute(new String[]{s});
	}
	
	@Override
	protected BCConnectResponse doInBackground(String... url) {
		if (this._content != null) {
			// The query string is built only for the log line; the upload itself sends the
			// parameters as multipart fields.
			String queryString = null;
	        Iterator<NameValuePair> iterator = this._params.iterator();
	        while (iterator.hasNext()) {
	            NameValuePair param = iterator.next();
	            queryString = (queryString == null) ? "?" : (queryString + "&");
	            queryString += URLEncoder.encode(param.getName()) + "=" + URLEncoder.encode(param.getValue());
	        }   	            	
	        queryString = (queryString == null) ? url[0] : (url[0] + queryString); 
			BCUtils.log(Level.INFO, "Synchronize: " + queryString);
			
			return BCConnect.uploadToUrl(url[0], this._content, this._params);
		}
		else {
			BCUtils.log(Level.INFO, "Synchronize: " + url[0]);
			return BCConnect.postUrl(url[0], this._params);
		}
	}

	@Override
	protected void onPostExecute(BCConnectResponse result) {
    	// A null result means no response arrived; a non-null result with a null body failed in
    	// some other way.
    	if (result == null || result.body == null) {
    		// redirect to login screen on 401 error
    		if(result!=null && result.status == 401)
    		{
    			BCUtils.log(Level.WARNING, "redirectToLogin");
    			_delegate.redirectToLogin();
    			return;	
    		}
    		
    		BCUtils.log(Level.SEVERE, "synchQueryFailed");
        	// The message is always null in this branch, since either result or its body is null.
        	// The error type comes from the connection state when nothing was received, and is
        	// SYNCH_FAILED otherwise.
        	_delegate.synchQueryFailed((result == null) ? null : result.body, (result == null) ? ConnectionDetectorUtils.getSynchTypeError(BCApplication.getContext()) : SynchTypeError.SYNCH_FAILED);
    		return;
    	}

   		JSONObject jsonResult;
    	try {
			BCUtils.log(Level.INFO, "Query result: " + result.body);
    		jsonResult = new JSONObject(result.body);

    		// A reply with an Error key counts as a failure whatever the status; it first goes to
    		// checkTrialErrorResponse.
    		if (jsonResult.has("Error")) {
    			BCApplication.checkTrialErrorResponse(jsonResult);
        		_delegate.synchQueryFailed(jsonResult.getString("Error"), SynchTypeError.SYNCH_FAILED);
                return;
         	}
	        else {
        		_delegate.synchQuerySuccess(jsonResult);
	        	return;
	        }
		} 
		catch (JSONException e) {
			BCUtils.log(Level.SEVERE, "JSON Error", e);
			BCUtils.log(Level.SEVERE, "synchQueryFailed");
       		// A body that is not a JSON object is handed back raw as the failure message.
       		_delegate.synchQueryFailed(result.body, SynchTypeError.SYNCH_FAILED);
       		return;
		}    	
    }
}
