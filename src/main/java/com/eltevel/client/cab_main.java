/*
 * Activity screen where a user picks options for a taxi request and then sends it. onCreate resets
 * five option flags in a private SharedPreferences store and saves the user id and IMEI from the
 * launching Intent there; the image toggles, menu dialogs and schedule dialog then add or change
 * keys in that same store through the one shared editor. The taxi menu item looks up an address
 * for the coordinates passed in, fills the ApplicationController, and hands every stored key to
 * Taxi.setTaxi. On success the activity returns RESULT_OK with the request data to its caller; on
 * failure it shows a connection error and stays open. The schedule pickers are only looked up in
 * onPrepareDialog, so the schedule dialog must be prepared before its Agendar button can read
 * them.
 */
package com.eltevel.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.eltevel.menu.CustomMenu;
import com.eltevel.menu.CustomMenuItem;
import com.eltevel.util.AdapterAddress;
import com.eltevel.util.AddressList;
import com.eltevel.util.Addressess;
import com.eltevel.util.ApplicationController;
import com.eltevel.util.Taxi;
import com.eltevel.util.getLocationInfo;

import java.util.ArrayList;

public class cab_main extends Activity implements CustomMenu.OnMenuItemSelectedListener{
	/**
	 * The ids of the menu items that loadMenuItems adds; BTN_BACK (5) is not among them.
	 */
	private static final int BTN_SET=1,BTN_CAL=2,BTN_GET=3,BTN_PAY=4,BTN_BACK=5,BTN_ADRS=6; 
	/**
	 * onCreateDialog only builds DIALOG_SCHEDULE and returns null for any other id.
	 */
	private static final int DIALOG_SCHEDULE=0,DIALOG_PAYMENT=1;
	private CustomMenu mMenu;
	/**
	 * Shared by every handler; each write through the editor is committed at once, so the store
	 * always holds the latest choice when MovilRequest reads it with getAll.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Null until onPrepareDialog has run for DIALOG_SCHEDULE.
	 */
	private DatePicker dateSchedule;
	private TimePicker timeSchedule;
	private ApplicationController acController;
	/**
	 * Read from the "lat" and "lon" extras; getDouble gives 0.0 when a key is absent.
	 */
	private Double Lat,Lon;
	/**
	 * One instance reused for every request: getAddressFromLatLon fills it, then its getters are
	 * read.
	 */
	private getLocationInfo glFindAddress=new getLocationInfo();
	
	public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.cab_settings);
			// Created before the try block so the catch can log through its wrFile.
			acController=new ApplicationController(getString(R.string.url_login),getBaseContext());
		try{
			settings=getSharedPreferences(getString(R.string.CAB_PARAMS),Context.MODE_PRIVATE);
			editor=settings.edit();
			// Every new screen starts with these flags false, whatever the store held before.
			setBool("ng",false);//No Gps
			setBool("wh",false);//Wheel
			setBool("ap",false);//Airport
			setBool("bg",false);//Bag
			setBool("cr",false);//Car
			// If the Intent has no extras this throws, the catch logs it, and the rest of setup is
			// skipped, including the menu and the click listeners.
			editor.putInt("id",getIntent().getExtras().getInt("uid"));//Id Usuario
			editor.putString("imei",getIntent().getExtras().getString("imei"));//Imei del movil
			// Writes the id and IMEI; the flags above were already committed by setBool.
			editor.commit();
			this.Lat=getIntent().getExtras().getDouble("lat");
			this.Lon=getIntent().getExtras().getDouble("lon");
			acController.setImei(getIntent().getExtras().getString("imei"));
			acController.setUsid(String.valueOf(getIntent().getExtras().getInt("uid")));
			// Must exist before loadMenuItems, which asks it whether it is showing.
			mMenu = new CustomMenu(this, this, getLayoutInflater());
	   		mMenu.setHideOnSelect(true);
	   		mMenu.setItemsPerLineInPortraitOrientation(5);
	   		mMenu.setItemsPerLineInLandscapeOrientation(10);
	   		loadMenuItems();
		/*Evento Click para el boton Discapacitado*/
		final ImageView ivWheel=(ImageView) findViewById(R.id.ivWheel);
			ivWheel.setClickable(true);
			ivWheel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the current flag from the store, then flips both the image and the flag;
				// the toast appears only when turning the option on.
				if (!settings.getBoolean("wh",false)){
					Toast.makeText(getBaseContext(),"Ayuda con discapacitado.",Toast.LENGTH_LONG).show();
					ivWheel.setImageResource(R.drawable.btn_wheel_ok);
					setBool("wh", true);
				}else{
					ivWheel.setImageResource(R.drawable.btn_wheel);
					setBool("wh", false);
				}
			}
		});
		
		// Same toggle as the wheel button, using key "ap".
		final ImageView ivAirport=(ImageView) findViewById(R.id.ivAirport);
			ivAirport.setClickable(true);
			ivAirport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!settings.getBoolean("ap",false)){
					Toast.makeText(getBaseContext(),"Viajo al Aeropuerto.",Toast.LENGTH_LONG).show();
					ivAirport.setImageResource(R.drawable.btn_airport_ok);
					setBool("ap", true);
				}else{
					ivAirport.setImageResource(R.drawable.btn_airport);
					setBool("ap", false);
				}
			}
			});
	
		// Same toggle pattern, using key "bg".
		final ImageView ivBag=(ImageView) findViewById(R.id.ivBag);
			ivBag.setClickable(true);
			ivBag.setOnClickListener(new View.OnClickListener() {				
			@Override
				public void onClick(View v) {
					if (!settings.getBoolean("bg",false)){
						Toast.makeText(getBaseContext(),"Voy con Maletas.",Toast.LENGTH_LONG).show();
					ivBag.setImageResource(R.drawable.btn_bag_ok);
					setBool("bg", true);
					}else{
						ivBag.setImageResource(R.drawable.btn_bag);
						setBool("bg", false);
					}
				}
			});
	
		// Same toggle pattern, using key "cr".
		final ImageView ivShoppingCar=(ImageView) findViewById(R.id.ivCar);
			ivShoppingCar.setClickable(true);
		ivShoppingCar.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				
				if (!settings.getBoolean("cr",false)){
					Toast.makeText(getBaseContext(),"Voy con bolsas de Supermercado.",Toast.LENGTH_LONG).show();
					ivShoppingCar.setImageResource(R.drawable.btn_market_car_ok);
					setBool("cr", true);
				}else{
					ivShoppingCar.setImageResource(R.drawable.btn_market_car);
					setBool("cr", false);
				}
			}
		});
		}catch(Exception e){
			acController.wrFile.WriteFile("onCreate cab_main: "+e.toString());
		}			
	} 
	/**
	 * Commits on every call, so a toggle is stored even if the activity ends right after.
	 */
	private void setBool(String name,Boolean value){
			editor.putBoolean(name,value);
			editor.commit();
	}
	
	/**
	 * The lookup runs first so that getFullAddress and getSubLocality return the results for these
	 * coordinates.
	 */
	private void MovilRequestByGPS(){
		glFindAddress.getAddressFromLatLon(Lat, Lon);
		acController.setLatitude(Lat);
		acController.setLongitute(Lon);
		acController.setFullAddress(glFindAddress.getFullAddress());
		acController.setDistrict(glFindAddress.getSubLocality());
		MovilRequest();
	}
	
	private void MovilRequest(){
		Intent data=new Intent();
		Taxi taxi=new Taxi();
		// settings.getAll sends every key in the store, meaning the flags, id, imei and any "cl",
		// "py" or "dt" already set; on failure the method returns and the activity stays open.
		if(!taxi.setTaxi(acController, settings.getAll())){
			Toast.makeText(getBaseContext(),"Error en la conexion.",Toast.LENGTH_LONG).show();
			return;
		}
		data.putExtra("sid",acController.getSid());
		data.putExtra("usegps",true);
		data.putExtra("adrs",acController.getFullAddress());
		data.putExtra("dtrq",acController.getRequestTime());
		// The result is set before finish so the caller receives it.
		setResult(RESULT_OK,data);
		Toast.makeText(getBaseContext(),getString(R.string.msg_solicitud),Toast.LENGTH_LONG).show();
		finish();
		AlertDialog alertDialog=new AlertDialog.Builder(cab_main.this).create();
		alertDialog.setTitle("Solicitud");
		alertDialog.setIcon(R.drawable.btn_cancel);
  		// The OK listener is empty, so the button only closes the dialog.
  		alertDialog.setButton("OK",new DialogInterface.OnClickListener() {	
			@Override
      			public void onClick(DialogInterface dialog, int which) {			
  	}});
		alertDialog.setMessage(acController.getMsg());
		alertDialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu and back keys are consumed and return true; every other key goes to the default
		// handling.
		boolean handled=true;
		if ( keyCode == KeyEvent.KEYCODE_MENU){
			doMenu();
		}else if(keyCode==KeyEvent.KEYCODE_BACK){
			setResult(RESULT_CANCELED);
			finish();
		}else{
			handled=super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The items are added in this order: cool, calendar, money, address, taxi.
	 */
	private void loadMenuItems() {
	    ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
	    menuItems.add(new CustomMenuItem(BTN_SET, "", R.drawable.btn_cool));
	    menuItems.add(new CustomMenuItem(BTN_CAL, "", R.drawable.btn_cal));
	    menuItems.add(new CustomMenuItem(BTN_PAY,"", R.drawable.btn_money));
	    menuItems.add(new CustomMenuItem(BTN_ADRS,"", R.drawable.btn_direccion));
	    menuItems.add(new CustomMenuItem(BTN_GET,"", R.drawable.btn_taxi));
	
	    // While the menu is showing, the new list is dropped and the old items stay.
	    if (! mMenu.isShowing()) {
	        try {
	            mMenu.setMenuItems(menuItems);
	        } catch (Exception e) {
	            AlertDialog.Builder alert = new AlertDialog.Builder(cab_main.this);
	            alert.setTitle("Egads!");
	            alert.setMessage(e.getMessage());
	            alert.show();
	        }
	    }
	}
	
	/**
	 * Toggles the menu, anchored to the listView.
	 */
	private void doMenu() {
		try {
		if (mMenu.isShowing()) {
	            mMenu.hide();
	       } else {
	            mMenu.show(findViewById(R.id.listView));
	       }
		}catch(Exception e){
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection) {
		try {
			// Chooses the action by the id of the selected item.
			switch (selection.getId()) {
				case BTN_SET:{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(cab_main.this);
					alertDialog.setTitle("Climatizado.");
					alertDialog.setMessage("Un Movil con aire acondicionado puede tardar en ser ubicado.\nDesea continuar?");
					alertDialog.setIcon(R.drawable.btn_cool);
					alertDialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(getBaseContext(),"Movil Climatizado.",Toast.LENGTH_LONG).show();
							// "cl" is stored as 1 for yes; CANCELAR stores 0, so either answer
							// sets the key.
							editor.putInt("cl",1);
							editor.commit();							
						}
					});
					alertDialog.setNegativeButton("CANCELAR",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(getBaseContext(),"Movil NO climatizado.",Toast.LENGTH_LONG).show();
							editor.putInt("cl",0);
							editor.commit();
					    }
					});
					alertDialog.show();
				}break;
				case BTN_BACK:{
					setResult(RESULT_CANCELED);
					finish();
				}break;
				case BTN_CAL:{
					Toast.makeText(getBaseContext(), "Agenda tu movil y recibelo a tiempo, sin esperas.", Toast.LENGTH_LONG).show();
					// showDialog builds the dialog once through onCreateDialog and calls
					// onPrepareDialog before each show.
					showDialog(DIALOG_SCHEDULE);
				}break;
				case BTN_PAY:{
					AlertDialog.Builder alertDialogPay = new AlertDialog.Builder(cab_main.this);
					// The chosen text is stored as-is: picking the second item stores "20.000"
					// under "py".
					final CharSequence[] items = {"10.000", "20.000","50.000"};
					alertDialogPay.setTitle("Pago con...");
					alertDialogPay.setIcon(R.drawable.btn_money);
					alertDialogPay.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int item) {
							Toast.makeText(getBaseContext(),"Pago con: "+items[item],Toast.LENGTH_LONG).show();
							editor.putString("py",items[item].toString());
							editor.commit();
					}});
					alertDialogPay.setNeutralButton("Llevo Sencillo.",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						    Toast.makeText(getApplicationContext(), "Llevo sencillo.", Toast.LENGTH_SHORT).show();
							// An empty "py" means no denomination was named.
							editor.putString("py","");
							editor.commit();
   						}
					});
					alertDialogPay.show();
					// show does not block, so this toast appears together with the dialog, before
					// any choice.
					Toast.makeText(getBaseContext(), "Avisa con que denominacion pagas.", Toast.LENGTH_LONG).show();
				}break;
				case BTN_GET:{
					acController.clearParams();
					MovilRequestByGPS();
					}break;
				case BTN_ADRS:{					
					Addressess addrsAddress=new Addressess();					
					// The same list backs both the screen's ListView and the dialog, so positions
					// match datos indexes.
					final ArrayList<AddressList> datos=addrsAddress.loadAddress(acController);
					final AdapterAddress adaptador=new AdapterAddress(this,datos);
					ListView lstOpciones=(ListView)findViewById(R.id.listView);
					lstOpciones.setAdapter(adaptador);
					lstOpciones.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
					AlertDialog.Builder alertDialogAddress = new AlertDialog.Builder(cab_main.this);
					alertDialogAddress.setTitle("Mis Direcciones.");
					alertDialogAddress.setIcon(R.drawable.btn_direccion);
					// Item 0 starts checked; tapping item 2 closes the dialog and stores
					// datos.get(2).getId() as the address id.
					alertDialogAddress.setSingleChoiceItems(adaptador, 0,
						    new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int item) {
									dialogInterface.dismiss();
									acController.setAddressId(datos.get(item).getId());
								}
					});
					alertDialogAddress.setNeutralButton("Cancelar",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						    // Cancelar sets the address id to 0; closing the dialog any other way
						    // leaves the earlier id.
						    acController.setAddressId(0);
						    Toast.makeText(getApplicationContext(), "No usar de la lista.", Toast.LENGTH_SHORT).show();
  						}
					});
					// The list is hidden on screen; the choice is made only in the dialog.
					lstOpciones.setVisibility(View.INVISIBLE);
					alertDialogAddress.show();
				}break;
			}
		}catch(Exception e){
			Toast.makeText(getBaseContext(),e.toString(),Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Called once per id by showDialog; the dialog built here is reused on later shows.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
		    case DIALOG_SCHEDULE:{
				LayoutInflater inflater = LayoutInflater.from(this);  
		        View dialogview = inflater.inflate(R.layout.schedule, null);
				AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
				dialogbuilder.setTitle("Agendar");
				dialogbuilder.setIcon(R.drawable.btn_cal);
				dialogbuilder.setView(dialogview);
				dialogbuilder.setPositiveButton("Agendar.",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int id){
						// DatePicker months count from 0, so 1 is added: January is stored as 1;
						// minutes are not padded, so 9:05 is stored as "9:5".
						editor.putString("dt",dateSchedule.getDayOfMonth()+" - "+(dateSchedule.getMonth()+1)+" - "+dateSchedule.getYear()+" - "+timeSchedule.getCurrentHour()+":"+timeSchedule.getCurrentMinute());
			    		editor.commit();
			    		Toast.makeText(getBaseContext(), "Agendado: "+dateSchedule.getDayOfMonth()+" - "+(dateSchedule.getMonth()+1)+" - "+dateSchedule.getYear()+" - "+timeSchedule.getCurrentHour()+":"+timeSchedule.getCurrentMinute(), Toast.LENGTH_LONG).show();
					}
				});
				dialogbuilder.setNegativeButton("Cancelar.",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int id){
						 // "dt" becomes empty when scheduling is cancelled.
						 editor.putString("dt", "");
			        	 editor.commit();
			        	 Toast.makeText(getBaseContext(), "Agenda CANCELADA", Toast.LENGTH_LONG).show();
			        	 dialog.cancel();
					}
			    });
				dialog = dialogbuilder.create();
		    }break;
	    }
	    return dialog;
	}
	
	/**
	 * Runs before every show of a managed dialog, so the picker fields always point at the views
	 * of the current dialog.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		try{
	    switch(id) {
	    	case DIALOG_SCHEDULE:{
	    		// The pickers live in the inflated schedule layout of the dialog
    			AlertDialog scheduleDialog=(AlertDialog)dialog;
    			dateSchedule=(DatePicker)scheduleDialog.findViewById(R.id.dpSchedule);
    			timeSchedule=(TimePicker)scheduleDialog.findViewById(R.id.tpSchedule);
	       }break; 
	    case DIALOG_PAYMENT:{
	    	Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG).show();
	       }break; 
	    }}catch(Exception r){
	    	Toast.makeText(getBaseContext(), r.toString(), Toast.LENGTH_LONG).show(); 
	    }
	}
}
