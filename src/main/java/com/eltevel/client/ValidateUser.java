/*
 * Asks the server about a user through the given ApplicationController and copies the answers into
 * its state. emailExist looks up the controller's email with the IMEI, then sets the email flag,
 * session id and user id. hasServiceOpened sends the controller's user id, and when a service is
 * open it copies that service's location, ids, address, time and message. hasServiceOpened
 * therefore relies on a user id set earlier, for example by emailExist or Login. Both methods
 * overwrite the controller's request params and its stored response.
 */
package com.eltevel.client;

import com.eltevel.util.ApplicationController;

import org.json.JSONException;

public class ValidateUser {
	
	
	//-- Method to send email variable to get server info
	public void emailExist(ApplicationController acController)
	{
		// Params are cleared so that values from an earlier request are not sent along.
		acController.clearParams();
		acController.setParams("email", acController.getEmail());
		acController.setParams("imei", acController.getImei());
		acController.setResponse(acController.doRequest("login", "getbyemail"));
		try{
			// A null response counts as an unknown email.
			if(acController.getResponse()!=null)
			{
				if(acController.getResponse().getBoolean("success"))
				{
					acController.setBemail(acController.getResponse().getBoolean("success"));
					acController.setSsid(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("ssid"));
					acController.setUsid(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("id"));
				}
				else
				{
					acController.setBemail(false);
				}
			}
			else
			{
				acController.setBemail(false);
			}

		}catch(JSONException e)
		{
			// A parse error leaves the email flag and ids at whatever was set before the step that
			// failed.
			acController.wrFile.WriteFile("emailExist: "+e.toString(), "validateuser.log.txt");
		}
	}
	
	//--Request to get if the user has a service opened
	public boolean hasServiceOpened(ApplicationController acController)
	{
		boolean has_service=false;
		acController.clearParams();
		acController.setParams("uid", acController.getUsid());		
		acController.setResponse(acController.doRequest("service", "openedservice"));
		try{
			if(acController.getResponse()!=null)
			{
				// A total of 0 means no open service, and only the first record is read.
				if(acController.getResponse().getInt("total")>0)
				{
					acController.setHasService(true);
					acController.setLatitude(acController.getResponse().getJSONArray("data").getJSONObject(0).getDouble("lat"));
					acController.setLongitute(acController.getResponse().getJSONArray("data").getJSONObject(0).getDouble("lon"));
					acController.setSid(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("sid"));
					acController.setDistrict(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("adrsn"));
					acController.setFullAddress(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("adrsdr"));
					acController.setRequestTime(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("dt"));
					acController.setMsg(acController.getResponse().getString("message"));
										
					// The result follows the server's success flag, so a positive total with
					// success false still fills the fields but returns false.
					has_service=acController.getResponse().getBoolean("success");					
				}
				else
				{
					acController.setHasService(false);
				}
			}
		}catch(JSONException e)
		{
			acController.wrFile.WriteFile("hasServiceOpened"+e.toString(), "validateuser.log.txt");
		}
		// This is false for a null response, a zero total or a JSON error; a null response also
		// leaves HasService unchanged.
		return has_service;
	}
}
