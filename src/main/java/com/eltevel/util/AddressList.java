/*
 * Holds one address entry: an id, a title, a subtitle and optional coordinates. The three-argument
 * constructor leaves latitude and longitude null, so callers of getLat and getLon must handle
 * null.
 */
package com.eltevel.util;

public class AddressList {

	private int Id;
	private String Titulo;
	private String Subtitulo;
	private Double Lat;
	private Double Lon;
	
	public AddressList(int id, String tit, String sub){
		Id = id;
		Titulo = tit;
		Subtitulo = sub;
		
	}
	
	public AddressList(int id, String Title, String subTitle, Double Latitude, Double Longitude){
		Id = id;
		Titulo = Title;
		Subtitulo = subTitle;
		Lat  = Latitude;
		Lon = Longitude;
		
	}
	
	public String getTitulo() {
		return Titulo;
	}
	
	public String getSubtitulo() {
		return Subtitulo;
	}

	public int getId() {
		return Id;
	}
	
	public Double getLat() {
		return Lat;
	}

	public Double getLon() {
		return Lon;
	}
}
