/*
 * Fetches the user's saved addresses with the controller's "address/view" request and turns each
 * element of the response's "data" array into an AddressList. The same list instance is returned
 * on every call and grows each time, because nothing clears it.
 */
package com.eltevel.util;

import java.util.ArrayList;

import org.json.JSONException;

public class Addressess  {

	private final ArrayList<AddressList> datos = new ArrayList<AddressList>();

	public ArrayList<AddressList> loadAddress(ApplicationController acController) {	
			acController.clearParams();
			acController.setParams("uid", acController.getUsid());
			acController.setResponse(acController.doRequest("address", "view"));
			if(acController.getResponse() != null){
				try {
					for(int i= 0; i < acController.getResponse().getJSONArray("data").length(); i++ )
						datos.add( new AddressList (
								acController.getResponse().getJSONArray("data").getJSONObject(i).getInt("aid"), 
								acController.getResponse().getJSONArray("data").getJSONObject(i).getString("anm"),
								acController.getResponse().getJSONArray("data").getJSONObject(i).getString("addr"),
								acController.getResponse().getJSONArray("data").getJSONObject(i).getDouble("lat"),
								acController.getResponse().getJSONArray("data").getJSONObject(i).getDouble("lon")) 
							);
				}catch (JSONException e){
					// On a missing key or wrong type, parsing stops, and entries added before the
					// bad element stay in the list.
					acController.wrFile.WriteFile(e.toString(),"Addressess.log.txt" );
				}
			}
		return datos;
	}
}
