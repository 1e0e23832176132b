/*
 * Wraps an HTTP response as a status code and a body string. The constructor reads the status and
 * logs a warning for any code other than 200, leaving body null. For 200 it buffers the entity,
 * reads it in 1 KB chunks and stores the decoded text. If reading fails it logs the error and body
 * stays null.
 */
package com.ralmelor.bc.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BufferedHttpEntity;

public class BCConnectResponse {
	
	/**
	 * Status code taken from the response line; it is set for every response, successful or not.
	 */
	public int status;
	/**
	 * Decoded entity content; null unless the status was 200 and reading finished without an
	 * IOException.
	 */
	public String body;
	
	/** 
	 * result of a request and processing.
	 * @param response
	 */
	public BCConnectResponse(HttpResponse response)
	{
		this.status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) 
		{
			BCUtils.log(Level.WARNING, "Http Request returned Error: " + response.getStatusLine().toString());
		} else
		{
		
			try {
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				InputStream inputStream = bufHttpEntity.getContent();
				               
		        StringBuffer strBuf = new StringBuffer();                                   
		        ByteArrayOutputStream byteBuf = new ByteArrayOutputStream();
		        byte[] bytes = new byte[1024];
		        int len;
		        while ((len = inputStream.read(bytes)) != -1) {        
		            // Raw bytes are collected and decoded once, after the loop, with the platform default charset.
		            byteBuf.write(bytes, 0, len);
		        }
		        strBuf.append(byteBuf.toString());
				this.body = strBuf.toString();
			} catch (IOException e) {
				BCUtils.log(Level.SEVERE, "Exception when parsing http request result", e);
			}
		}
	}

}
