/*
 * Holds a taxi's plate, attention time and last GPS position, and runs the service requests that
 * create a taxi request, look up the assigned vehicle, fetch its position and cancel the request.
 * Each method sends through the shared ApplicationController and reads the JSON in its response.
 * The three later methods send the "sid" that setTaxi stores in the controller, so setTaxi has to
 * succeed first. Results go into the controller (message, sid, request time) or into this object's
 * fields.
 */
package com.eltevel.util;

import java.util.Map;

import org.json.JSONException;

public class Taxi {

	private Double Latitude;
	private Double Longitude;
	private String dtGps;
	private String dtAtention;
	private String Plt = "";
	
	public String getPlt() {
		return Plt;
	}

	public void setPlt(String plt) {
		Plt = plt;
	}

	
	public String getDtAtention() {
		return dtAtention;
	}

	public void setDtAtention(String dtAtention) {
		this.dtAtention = dtAtention;
	}

	public Double getLongitude() {
		return Longitude;
	}

	public void setLongitude(Double longitude) {
		Longitude = longitude;
	}

	public Double getLatitude() {
		return Latitude;
	}

	public void setLatitude(Double latitude) {
		Latitude = latitude;
	}

	public String getDtGps() {
		return dtGps;
	}

	public void setDtGps(String dtGps) {
		this.dtGps = dtGps;
	}	
	
	public boolean setTaxi(ApplicationController acController, Map<String,?> movilsetting){
		boolean created = false;

		// Clearing first keeps parameters from earlier requests out of the create call.
		acController.clearParams();

		acController.setParams("uid", acController.getUsid());
		acController.setParams("imei", acController.getImei() );
		acController.setParams("lat", acController.getLatitude());
		acController.setParams("lon", acController.getLongitute());
		acController.setParams("addrss", acController.getFullAddress());
		acController.setParams("adrsnm", acController.getDistrict());
		acController.setParams("aid", String.valueOf(acController.getAddressId()));
		
	
		acController.setResponse(null);
		
		// Settings are added after the fixed parameters. A null value in the map throws
		// NullPointerException here, and that exception is not caught.
		for(String key: movilsetting.keySet() ){
			acController.setParams(key, movilsetting.get(key).toString());
		}
		
	
	
		acController.setResponse(acController.doRequest("address", "create"));
		if( acController.getResponse() != null){
			// Keys are read in order, so if a later key is missing, the earlier setters have
			// already run while created stays false.
			try {
				acController.setMsg(acController.getResponse().getString("message"));
				acController.setSid(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("sid"));
				acController.setRequestTime(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("dtrq"));	
				created = acController.getResponse().getBoolean("success");
			} catch (JSONException e) {
				acController.wrFile.WriteFile( e.toString(),"taxi.setTaxiFeatures.log.txt" );
			}
		}
		return created;
	}
	
	public boolean getAppointmentMovil(ApplicationController acController){
		boolean ans = false;
		// Params are not cleared here, so sid is appended to whatever the controller already
		// holds, such as the parameters left from setTaxi.
		acController.setParams("sid", acController.getSid() );
		acController.setResponse(acController.doRequest("service", "mymovil"));
		
		if( acController.getResponse() != null){
			try{
				
				// A total of zero leaves plate and date unchanged and returns false, even when the
				// request itself succeeded.
				if( acController.getResponse().getInt("total") > 0 ){
					
					acController.setMsg(acController.getResponse().getString("message"));
					setPlt(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("plt"));
					setDtAtention(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("dt"));
					
					ans = acController.getResponse().getBoolean("success");
				}
				
			}catch (JSONException e){
				acController.wrFile.WriteFile( e.toString(),"taxi.getAppointmentMovil.log.txt" );
			}
		}
		return ans;
	}
	
	public void getTaxiGeo(ApplicationController acController){
		acController.setParams("sid", acController.getSid() );
		acController.setResponse(null);
		acController.setResponse(acController.doRequest("service", "mymovilpoint"));
		
		// No return value. On a null response or a JSON error the previous position is kept, or
		// only partly overwritten if a later key fails.
		if( acController.getResponse() != null ){
			try{
				acController.setMsg(acController.getResponse().getString("message"));
				setLatitude(acController.getResponse().getJSONArray("data").getJSONObject(0).getDouble("lat"));
				setLongitude(acController.getResponse().getJSONArray("data").getJSONObject(0).getDouble("lon"));
				setDtGps(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("dt"));
				
				
			}catch (JSONException e) {
				acController.wrFile.WriteFile( e.toString(),"taxi.getTaxiGeo.log.txt" );
			}
			
		}
		
	}
	
	
	public boolean CancelRequest(ApplicationController acController){
		acController.setParams("sid", acController.getSid() );
		acController.setResponse(null);
		acController.setResponse(acController.doRequest("service", "cancel"));
		if( acController.getResponse() != null ){
			try {
				acController.setMsg(acController.getResponse().getString("message"));
				// Returns the server's success flag, while a null response or a JSON error returns
				// false.
				return acController.getResponse().getBoolean("success");
				
			} catch (JSONException e) {
				acController.wrFile.WriteFile( e.toString(), "taxi.CancelRequest.log.txt" );
			}
		}
		
		return false;
	}

}
