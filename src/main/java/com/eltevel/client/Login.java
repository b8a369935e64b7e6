/*
 * Checks a user's credentials against the server through a shared ApplicationController. Both
 * strings are MD5-hashed and sent with the device IMEI to the login request, and a positive total
 * stores the session id, user id and username on the controller. ValidateUser must store the
 * response before SavePreferences runs, because SavePreferences reads that stored response.
 */
package com.eltevel.client;

import com.eltevel.util.ApplicationController;
import com.eltevel.util.md5;

import org.json.JSONException;

public class Login {
	private ApplicationController acController;
	
	//--Constructor
	public Login(ApplicationController acController)
	{
		this.acController=acController;
	}
	
	public boolean ValidateUser(String User, String Password)
	{
		try{
			boolean lvo_ok=false;			
			// Both strings must be longer than 6 characters, so a 6-character "abcdef" is rejected
			// without a request; a null string throws and ends in the catch below.
			if(User.length()>6 && Password.length()>6)
			{			
				//-- agregar user, password, imei
				md5 MD5 = new md5();
				
				acController.clearParams();
				acController.setParams("user",MD5.getMD5(User));
				acController.setParams("pass",MD5.getMD5(Password));
				acController.setParams("imei",acController.getImei());			
				// The response is kept on the controller so that SavePreferences can read it.
				acController.setResponse(acController.doRequest("login", "loginmonitor"));
				if(acController.getResponse().getInt("total")>0)
				{
					SavePreferences();
					lvo_ok=true;
				}
				else
				{				
					lvo_ok=false;					
				}
			}//-- If at least one string has 6 characters or fewer we don't validate the user
			else
			{
				lvo_ok=false;				
			}
		
			if(lvo_ok)
			{				
				return true;
			}
			else
			{
				return false;
			}			
		}catch(Exception e)
		{
			// Any failure, such as a request or JSON error, is logged and treated as an invalid
			// login.
			acController.wrFile.WriteFile(e.toString(), "login.log.txt");
			return false;
		}
	}
	
	//--Save preferences for user in session
	public void SavePreferences()
	{
		try{			
		// Only the first data record is read; a JSONException here is logged, but ValidateUser
		// still returns true.
		acController.setSsid(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("ssid"));
		acController.setUsid(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("id"));
		acController.setUnme(acController.getResponse().getJSONArray("data").getJSONObject(0).getString("username"));

		}catch(JSONException e){
			acController.wrFile.WriteFile("Error "+e);
		}
	}

}
