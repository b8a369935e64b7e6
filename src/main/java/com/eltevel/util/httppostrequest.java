/*
 * Sends form-encoded POST requests to a base URL and parses the reply as JSON. Parameters
 * accumulate through setParams until clearParams empties them, and doRequest sends the whole list
 * each time, so callers clear before building a new request. The class extends Connection to check
 * for a network before sending. Every failure path returns null, and exceptions are logged through
 * wrFile.
 */
package com.eltevel.util;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class httppostrequest extends Connection {
	public Write2File wrFile = new Write2File();
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private String Url = "";
	
	public httppostrequest(String Url, Context ctx) {
		super(ctx);
		this.Url = Url;		
	}	
	
	public JSONObject doRequest(String Controller, String Method) {
			// With no connection, no request is made and null is returned.
			if (hasConnection()) {
				try {
					InputStream inputstream;
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
					HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
					                     	                    
					// The path is base + "/" + controller + "/" + method, so "address" and "view"
					// append "/address/view".
					HttpPost httppostreq = new HttpPost(this.Url + "/" + Controller + "/" + Method);
					httppostreq.setURI(new URI(this.Url + "/" + Controller + "/" + Method));

					// Every queued parameter goes into the body, including duplicates, because
					// setParams never replaces an existing name.
					httppostreq.setEntity(new UrlEncodedFormEntity(params));
					
					httppostreq.setHeader("User-Agent", "android");  	                
					httppostreq.setHeader("deviceVersion", Build.VERSION.RELEASE);                     
					httppostreq.setHeader("devicemodel", Build.MODEL);                     
					httppostreq.setHeader("language", Locale.getDefault().getISO3Language());
					
					HttpResponse httpresponse = httpclient.execute(httppostreq);
					HttpEntity resultentity = httpresponse.getEntity();
					
					if (resultentity != null) {
						inputstream = resultentity.getContent();
						
						Header contentencoding = httpresponse.getFirstHeader("Content-Encoding");
						// A gzip body is unwrapped only when the Content-Encoding header says
						// gzip.
						if (contentencoding != null && contentencoding.getValue().equalsIgnoreCase("gzip"))
							inputstream = new GZIPInputStream(inputstream);

						String resultstring = convertStreamToString(inputstream);
	
						inputstream.close();							
						// A body that is not a JSON object throws JSONException, which is caught
						// and logged below, so the caller gets null.
						return new JSONObject(resultstring);
					}                     
				} catch (Exception e) {
					wrFile.WriteFile( e.toString(), "http.eltevel.log.txt");				
				}
			}			
			// Also reached when the response has no entity.
			return null;
	 }
	
		public void clearParams(){
			this.params.clear();
		}
	
		public void setParams(String name, String value){
			this.params.add(new BasicNameValuePair(name, value));
		}
		
		/**
		 * A null value throws NullPointerException from toString.
		 */
		public void setParams(String name, Double value){
			this.params.add(new BasicNameValuePair(name, value.toString()));
		}
		
		public String getParams(){
			return this.params.toString();
		}
	
		private String convertStreamToString(InputStream is) { 
	
			StringBuilder  total = new StringBuilder(); 
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(is)); 
			
			String line; 
			
			try { 
				while ((line = rd.readLine()) != null) { 
					// Lines are joined with no separator, and the reader uses the platform default
					// charset.
					total.append(line); 
				} 
			} catch (Exception e) { 
				
				// On a read error the text read so far is returned, and parsing it in doRequest
				// may then fail.
				wrFile.WriteFile( "convertStreamToString" + e.toString(), "http.eltevel.log.txt");
			} 

			return total.toString(); 
		} 
}
