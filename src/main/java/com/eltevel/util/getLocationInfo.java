/*
 * Converts between street addresses and coordinates with the public Google geocoding web service.
 * apiGeocodeRequest posts a URL and returns the response body as text, or null on failure.
 * getAddressFromLatLon does a reverse lookup and stores the matched sub-locality and formatted
 * address. getLocation expands and encodes an address, does a forward lookup and rebuilds the list
 * of candidates, also keeping the result count and the last result's coordinates. Callers read the
 * results through the getters after a lookup returns.
 */
package com.eltevel.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class getLocationInfo {
	private String fullAddress = "";
	private String Locality = "";
	private String subLocality = "";
	private double longitute;
	private double latitude;
	/**
	 * Rebuilt by each getLocation call, and the getter returns this same list, so a caller holding
	 * it sees it change.
	 */
	private final ArrayList<AddressList> datos= new ArrayList<AddressList>();
	/**
	 * Set to the number of results in the last forward lookup, before any of them are parsed.
	 */
	private int maxFound;
	
	public String getSubLocality(){
		return subLocality;
	}
	
	public ArrayList<AddressList> getDatos(){
		return datos;
	}
	
	public int getMaxFound(){
		return maxFound;
	}
	
	public void setMaxFound(int maxFound){
		this.maxFound = maxFound;
	}
	
	public double getLatitude(){
		return this.latitude;
	}
	
	public double getLongitute(){
		return this.longitute;
	}
	
	public String getFullAddress(){
		return this.fullAddress;
	}
	
	public String getLocality(){
		return this.Locality;
	}
	
	/**
	 * Replacements run in order and match only an abbreviation that starts a word and is not
	 * followed by a letter: "Cll 45" and "Cll45" become "Calle 45" and "Calle45", while "Avenida"
	 * or "Clinica" stay as they are.
	 */
	private String validateAddres(String Address){
		return Address.replaceAll("(?i)\\bkr(?!\\p{L})", "Carrera")
					.replaceAll("(?i)\\bcr(?!\\p{L})", "Carrera")
					.replaceAll("(?i)\\bcll(?!\\p{L})", "Calle")
					.replaceAll("(?i)\\bcl(?!\\p{L})", "Calle")
					.replaceAll("(?i)\\bdiag(?!\\p{L})", "Diagonal")
					.replaceAll("(?i)\\btrans(?!\\p{L})", "Transversal")
					.replaceAll("(?i)\\btrnv(?!\\p{L})", "Transversal")
					.replaceAll("(?i)\\bav(?!\\p{L})", "Avenida");
	}
	
	private String apiGeocodeRequest(String Url){
		HttpPost httppost = new HttpPost(Url);		
		HttpClient client = new DefaultHttpClient();		

		HttpResponse response;		
		StringBuilder stringBuilder = new StringBuilder();

		try {
		    // The request is a POST even though the query is in the URL. The body is read as UTF-8
		    // and each line gets a trailing newline.
		    response = client.execute(httppost);		    
		    HttpEntity entity = response.getEntity();
		    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
	        for (String line = null; (line = reader.readLine()) != null;) {
	        	stringBuilder.append(line).append("\n");
	        }
		
	        return stringBuilder.toString();
	        
	        
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    // Reached only after one of the caught exceptions, and callers pass this result straight
	    // to the JSON parser.
	    return null;
	}
	
	/**
	 * Uses only results whose coordinate text matches the query. For latitude, characters 1 to 4
	 * are compared, e.g. 4.6097 gives ".609". For longitude, characters 1 to 6 are compared, e.g.
	 * -74.0817 gives "74.081". A shorter string is padded with zeros first, e.g. 4.6 gives ".600".
	 */
	public void getAddressFromLatLon(Double lat, Double lon){
 		try {
 			String geoCode = this.apiGeocodeRequest("http://maps.googleapis.com/maps/api/geocode/json?latlng="+ lat + "," + lon + "&sensor=true");
 			JSONObject jsonObject = new JSONObject(geoCode);
			// Every result is checked, so a later matching result overwrites the values set by an
			// earlier one.
			for(int i=0; i<jsonObject.getJSONArray("results").length(); i++){
		 		String strLat = jsonObject.getJSONArray("results").getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getString("lat");
		 		String strLon = jsonObject.getJSONArray("results").getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getString("lng");
		 		
		 		if((strLat + "0000").substring(1, 5).contentEquals((lat + "0000").substring(1, 5)) && (strLon + "000000").substring(1, 7).contentEquals((lon + "000000").substring(1, 7))) {
		 			for(int j=0; j<jsonObject.getJSONArray("results").getJSONObject(i).getJSONArray("address_components").length(); j++){
		 				// Only a component whose first type is "sublocality" is taken, and the
		 				// last such component wins.
		 				if(jsonObject.getJSONArray("results").getJSONObject(i).getJSONArray("address_components").getJSONObject(j).getJSONArray("types").getString(0).equalsIgnoreCase("sublocality")){
			 				this.subLocality = jsonObject.getJSONArray("results").getJSONObject(i).getJSONArray("address_components").getJSONObject(j).getString("long_name");
				 		}
		 			}
		 			
			 		// The formatted address is taken from the first result, not from the matching
			 		// one at index i.
			 		this.fullAddress = jsonObject.getJSONArray("results").getJSONObject(0).getString("formatted_address");
		 		}
		 	}
 		} catch (JSONException e1) {
 			// A JSON error keeps whatever fields were already set, and values from earlier lookups
 			// are not reset.
 			e1.printStackTrace();
 		}
    }
	
	  
	public void getLocation(String address){		
		try {
			// Encode the whole address so characters like '#' or accents stay inside the query parameter
			address = URLEncoder.encode(validateAddres(address), "UTF-8");
			// The address is expanded before encoding, so the patterns see the raw words; e.g.
			// "Cll 45 # 10" becomes "Calle 45 # 10" and is then encoded to "Calle+45+%23+10".
			JSONObject jsonObject = new JSONObject(this.apiGeocodeRequest("http://maps.google.com/maps/api/geocode/json?address="+ address + "&sensor=false") );
	 		
	 		String city = "";
			String district = "";
			
			// Cleared only after the response has parsed, so a JSON error in the response leaves
			// the previous list in place.
			datos.clear();
	 		setMaxFound( jsonObject.getJSONArray("results").length() );
	 		for(int i=0; i< getMaxFound(); i++){
	 			for(int j=0; j< jsonObject.getJSONArray("results").getJSONObject(i).getJSONArray("address_components").length(); j++ ){
	 				String types = jsonObject.getJSONArray("results").getJSONObject(i).getJSONArray("address_components").getJSONObject(j).getJSONArray("types").getString(0);	 				
			 		// Within one result, the last matching component wins for the district, and
			 		// the same holds for the city below.
			 		if(  types.equalsIgnoreCase("sublocality")){	 	 
						district = jsonObject.getJSONArray("results").getJSONObject(i).getJSONArray("address_components").getJSONObject(j).getString("long_name");
					}
	 			
			 		if( types.equalsIgnoreCase("locality") ){			 					 			
						city = jsonObject.getJSONArray("results").getJSONObject(i).getJSONArray("address_components").getJSONObject(j).getString("long_name");
					}			 				 		
	 			}
	 			
	 			// These fields are overwritten for each result, so after the loop they hold the
	 			// last result's coordinates.
	 			this.longitute = jsonObject.getJSONArray("results").getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
		 		this.latitude = jsonObject.getJSONArray("results").getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lat");	 				 		
		 		
		 		// The id is the result index; e.g. a second result with locality Bogota and
		 		// sublocality Chapinero gets id 1 and the title "Bogota - Chapinero".
		 		datos.add(new AddressList(i, city + " - " +district, jsonObject.getJSONArray("results").getJSONObject(i).getString("formatted_address"),this.latitude, this.longitute));	
		 		// Only district is reset per result. City carries over, so a result without a
		 		// locality reuses the previous result's city.
		 		district = "";
	 		} 	 				 		
 		} catch (JSONException e) {
			e.printStackTrace();			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
