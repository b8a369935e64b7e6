/*
 * Holds the values one session carries between screens and server calls, on top of the connection
 * that httppostrequest sets up from a URL and a context. Each field is a plain property whose
 * getter and setter store and return the value as given, with no checks. The tests build one per
 * simulated phone, set its user id, position and address, and pass it to Taxi calls.
 */
package com.eltevel.util;

import android.content.Context;

import org.json.JSONObject;

/**
 * The session of the rider: the server connection (parameters and requests of httppostrequest) and the
 * values the screens share between requests.
 */
public class ApplicationController extends httppostrequest {
	private String Imei;
	private String Usid;
	private String Ssid;
	private String Unme;
	private String Email;
	/**
	 * Both flags start false, the numeric fields start at zero, and the strings and Response start
	 * as null until they are set.
	 */
	private boolean Bemail = false;
	private boolean HasService = false;
	private double Latitude;
	private double Longitute;
	private String Sid;
	private String District;
	private String FullAddress;
	private String RequestTime;
	private String Msg;
	private int AddressId;
	/**
	 * Holds the last server reply stored here; the login test compares this reference before and
	 * after a call to tell whether a reply replaced it.
	 */
	private JSONObject Response;

	public ApplicationController(String Url, Context ctx) {
		super(Url, ctx);
	}

	public String getImei() {
		return Imei;
	}

	public void setImei(String imei) {
		Imei = imei;
	}

	public String getUsid() {
		return Usid;
	}

	public void setUsid(String usid) {
		Usid = usid;
	}

	public String getSsid() {
		return Ssid;
	}

	public void setSsid(String ssid) {
		Ssid = ssid;
	}

	public void setUnme(String unme) {
		Unme = unme;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public boolean isBemail() {
		return Bemail;
	}

	public void setBemail(boolean bemail) {
		Bemail = bemail;
	}

	public boolean isHasService() {
		return HasService;
	}

	public void setHasService(boolean hasService) {
		HasService = hasService;
	}

	public double getLatitude() {
		return Latitude;
	}

	public void setLatitude(double latitude) {
		Latitude = latitude;
	}

	public double getLongitute() {
		return Longitute;
	}

	public void setLongitute(double longitute) {
		Longitute = longitute;
	}

	public String getSid() {
		return Sid;
	}

	public void setSid(String sid) {
		Sid = sid;
	}

	public String getDistrict() {
		return District;
	}

	public void setDistrict(String district) {
		District = district;
	}

	public String getFullAddress() {
		return FullAddress;
	}

	public void setFullAddress(String fullAddress) {
		FullAddress = fullAddress;
	}

	public String getRequestTime() {
		return RequestTime;
	}

	public void setRequestTime(String requestTime) {
		RequestTime = requestTime;
	}

	public String getMsg() {
		return Msg;
	}

	public void setMsg(String msg) {
		Msg = msg;
	}

	public int getAddressId() {
		return AddressId;
	}

	public void setAddressId(int addressId) {
		AddressId = addressId;
	}

	public JSONObject getResponse() {
		return Response;
	}

	public void setResponse(JSONObject response) {
		Response = response;
	}
}
