/*
 * Runs the taxi-request map screen. Location fixes are reverse-geocoded, stored in acController by
 * drawBallon, and shown as a balloon marker; tapping the balloon opens the request dialog, which
 * sends the options collected in the settingsCab preferences through Taxi.setTaxi. Once a service
 * is open, a Timer wrapping tmLocation redraws the user's marker and, after a plate is assigned,
 * the taxi's position. The isLookingFor flag decides whether GPS fixes may move the marker.
 * Dialogs use the showDialog/onCreateDialog/onPrepareDialog cycle, and onPrepareDialog rewires the
 * cached dialogs' buttons each time they are shown.
 */
package com.eltevel.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.eltevel.itemizedoverlay.MyItemizedOverlay;
import com.eltevel.menu.CustomMenu;
import com.eltevel.menu.CustomMenuItem;
import com.eltevel.util.AdapterAddress;
import com.eltevel.util.AddressList;
import com.eltevel.util.Addressess;
import com.eltevel.util.AlertUtil;
import com.eltevel.util.ApplicationController;
import com.eltevel.util.NotificationStatusBar;
import com.eltevel.util.Taxi;
import com.eltevel.util.Timer;
import com.eltevel.util.getLocationInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own custom-menu listener and its own LocationListener. It is registered for
 * fixes in onCreate and onResume and unregistered in onPause.
 */
@SuppressLint("WorldReadableFiles")
public class MainActivity extends MapActivity implements CustomMenu.OnMenuItemSelectedListener, LocationListener {
	/**
	 * The single marker image used to build itemizedOverlay, so the user, search-result and taxi
	 * markers all share it.
	 */
	private Drawable drawable;

	/**
	 * The main preference file: email, zoom, map mode, session keys and saved login fields. Each
	 * write goes through editor and takes effect on commit.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * A separate file holding the pending request's options (wh, ap, bg, cr, sc, py, cl, ds).
	 * setTaxi receives all of it, and it is cleared after a successful request or on cancel.
	 */
	private SharedPreferences settingsCab;
	private SharedPreferences.Editor editorCab;
		
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_COOL = 7;
	private static final int DIALOG_PAYMENT = 6;
	private static final int DIALOG_SHOW_REQUEST = 8;
	private static final int DIALOG_LOGIN = 1;
	private static final int DIALOG_FIRST = 2;  
	private static final int DIALOG_REQUEST_TAXI = 3;
	private static final int DIALOG_CONFIG_CAB = 4;
	private static final int DIALOG_SCHEDULE = 5;
	private static final int DIALOG_MY_ADDRESS = 9;
	
	private static final String LOG_FILE = "eltevel.log.txt";
	
	double Lat, Lon;
	
	private int PlaySound = 0;
	private Boolean isPlaySound = true;
	/**
	 * Shared holder of the device id, email, session, current address, coordinates and service
	 * flag. drawBallon writes it, and the request, polling and cancel paths read it.
	 */
	private ApplicationController acController = null;
	
	/**
	 * Assigned only in onPrepareDialog for DIALOG_SCHEDULE and read by that dialog's positive
	 * button.
	 */
	private DatePicker dateSchedule;
	private TimePicker timeSchedule;
	
	private ImageButton ibMyAddress;
			
	/**
	 * Posts the status-bar message naming the assigned taxi's plate from tmLocation.
	 */
	private NotificationStatusBar nsbStatusBar;

	private ValidateUser vuValidUser = new ValidateUser();
	
	private EditText etAddress;
	/**
	 * Tracks the open request's taxi. An empty plate means no taxi has been assigned yet, and
	 * tmLocation branches on that.
	 */
	private Taxi txFind = new Taxi();
	/**
	 * Geocoder wrapper reused by findByAddress, so its last results survive between searches.
	 */
	private getLocationInfo glFindAddress = new getLocationInfo();
	/**
	 * Text of the last geocoded search. findByAddress queries again only when the field differs
	 * from it, ignoring case.
	 */
	private String lastAddress = "";
	
	//** Posicion GPS Movil.
	private LocationManager locationManager;
	/**
	 * Location updates are requested at most every 5000 ms and only after 70 metres of movement.
	 */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 5;
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 70;
	private String provider;
	/**
	 * Latest known fix: seeded from getLastKnownLocation and replaced on every onLocationChanged
	 * call.
	 */
	private Location locationgps;
	//** MenuBase
	private CustomMenu mMenu;

	private TelephonyManager tm;
	private Geocoder gcd;
	private Address addr;
	
	private String gps_address;
	private Timer tmrMovil;
	
	//<!-- MAPS -->
	private MapController mc;
	/**
	 * Map state: point is the last GPS marker position, mapOverlays is the MapView's live overlay
	 * list, and mc pans and zooms.
	 */
	private GeoPoint point;
	private List<Overlay> mapOverlays;
	private MapView mapView;

	/**
	 * Created once from the raw taxi sound and replayed by PlaySound.
	 */
	private MediaPlayer mp;
	private MyItemizedOverlay itemizedOverlay;
	/**
	 * When true, onLocationChanged only shows a toast and leaves the marker alone. Searching,
	 * picking a saved address or having an open service set it; clearing, cancelling the
	 * saved-address list or having no saved addresses resets it.
	 */
	private Boolean isLookingFor = false;
		
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try {
			final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			// The player is created first so PlaySound works once polling starts.
			mp = MediaPlayer.create(getApplicationContext(), R.raw.taxi);			
			settings = getSharedPreferences(
					getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
			// One editor is kept for the whole activity; other methods add to it and call commit.
			editor = settings.edit();

			tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					
			mapView = (MapView) findViewById(R.id.mapview);
			mapView.setBuiltInZoomControls(true);
			mapOverlays = mapView.getOverlays();
			drawable = this.getResources().getDrawable(R.drawable.map_marker_blue);
			itemizedOverlay = new MyItemizedOverlay(drawable, mapView);
						
			// Restores the satellite flag and zoom that onDestroy saved; zoom defaults to 16 on
			// first run.
			mapView.setSatellite(settings.getBoolean("modemap", false));
			mapView.getMapCenter();
			mc = mapView.getController();
			mc.setZoom(settings.getInt("zoom", 16));
			
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			nsbStatusBar = new NotificationStatusBar(getBaseContext(), getSystemService(Context.NOTIFICATION_SERVICE));
			
			// Asks for a fine-accuracy, no-cost provider. Because getBestProvider is passed false,
			// the chosen provider may currently be disabled, and getLastKnownLocation can return
			// null.
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setCostAllowed(false);
				
			gcd = new Geocoder(getBaseContext(), Locale.getDefault());
			provider = locationManager.getBestProvider(criteria, false);
			locationgps = locationManager.getLastKnownLocation(provider);
			
			// The controller gets the login URL and the device IMEI before getEmail and the
			// service check use it.
			acController = new ApplicationController(getString(R.string.url_login), getBaseContext());
			acController.setImei(tm.getDeviceId());
			
			// Must run after acController and editor exist, because it writes to both.
			getEmail();
			
			//<!-- MENU. //
			mMenu = new CustomMenu( this, this, getLayoutInflater());
			mMenu.setHideOnSelect(true);
			mMenu.setItemsPerLineInPortraitOrientation(6);
			mMenu.setItemsPerLineInLandscapeOrientation(7);
			
			//<-- Llamado de Movil. //
			tmrMovil = new Timer(20000, new Runnable() {
				
				public void run() {
					tmLocation(locationgps);
				}
			});		
						
			locationManager.requestLocationUpdates(
					provider, 
					MIN_TIME_BW_UPDATES, 
					MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				
			settingsCab = getSharedPreferences(getString(R.string.CAB_PARAMS), Context.MODE_PRIVATE);
			editorCab = settingsCab.edit();
			etAddress = (EditText) findViewById(R.id.etFindAddress);
			
			ibMyAddress = (ImageButton) findViewById(R.id.ibMyAddress);
			ibMyAddress.setClickable(true);
			// Setting isLookingFor before showing saved addresses keeps incoming GPS fixes from
			// replacing the chosen marker.
			ibMyAddress.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					isLookingFor = true;
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					showDialog(DIALOG_MY_ADDRESS);
				}
			});
			
 			ibFind = (ImageButton) findViewById(R.id.ibFind);
 			ibFind.setClickable(true);
 			ibFind.setOnClickListener(new View.OnClickListener() {
 				@Override
				public void onClick(View v) {
 					isLookingFor = true;
 					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					findByAddress();
				}
 			});
 			 						
 			ibClear = (ImageButton) findViewById(R.id.ibClear);
 			ibClear.setClickable(true);
 			// Clearing the search hands marker control back to GPS fixes.
 			ibClear.setOnClickListener(new View.OnClickListener() {								
				@Override
				public void onClick(View v) {
					etAddress.setText("");
					isLookingFor = false;
					Toast.makeText(getBaseContext(), "Buscar.", Toast.LENGTH_LONG).show();
				}
			});
 			
 	        // On start-up, if the account email is known and the server reports an open service,
 	        // the search controls are hidden, the request is announced and polling begins.
 	        vuValidUser.emailExist(acController);
 	        if (acController.isBemail() && vuValidUser.hasServiceOpened(acController)) {
 	        	etAddress.setVisibility(View.INVISIBLE);
				ibFind.setVisibility(View.INVISIBLE);
				ibClear.setVisibility(View.INVISIBLE);
				ibMyAddress.setVisibility(View.INVISIBLE);
				hasService();
				isLookingFor = true;
				tmrMovil.start();
			}
 	        
			// Also starts or stops the polling timer to match the service flag.
			loadMenuItems();			
		} catch (Exception e) {
			// Any setup failure is logged, and the remaining setup steps are skipped.
			acController.wrFile.WriteFile("onCreate: " + e.toString(), LOG_FILE);
		}
		// Outside the try, so session values are copied into preferences even when setup stopped
		// partway.
		setSettings();
	}

	private ImageButton ibFind;
	private ImageButton ibClear;
	
	/**
	 * Geocodes the typed text, lists the matches in a single-choice dialog, and moves the marker
	 * to the one picked; that marker's balloon opens the request dialog.
	 */
	private void findByAddress() {
		try {
			if(!lastAddress.equalsIgnoreCase(etAddress.getText().toString())){
				glFindAddress.getLocation(etAddress.getText().toString());
				lastAddress = etAddress.getText().toString();
			}
			// Holds the previous query's results when the text did not change.
			final ArrayList<AddressList> datos = glFindAddress.getDatos();
	        final AdapterAddress adaptador = new AdapterAddress(this, datos);
	        // The layout's own list gets the same adapter but is hidden below; the choices are
	        // shown in the dialog.
	        final ListView lstOpciones = (ListView) findViewById(R.id.listView);
	        
	        lstOpciones.setAdapter(adaptador);
	        lstOpciones.setChoiceMode(ListView.CHOICE_MODE_SINGLE);   
	
	        AlertDialog.Builder alertDialogAddress = new AlertDialog.Builder(this);
	        alertDialogAddress.setTitle("Direcciones.");
	        alertDialogAddress.setIcon(R.drawable.btn_house);
	        // With zero matches, only an alert is shown and the map is left unchanged.
	        if(glFindAddress.getMaxFound() > 0){        	        	
	        	alertDialogAddress.setSingleChoiceItems(adaptador, 0,  new DialogInterface.OnClickListener() {
						                	
	                    @Override
	                    public void onClick(DialogInterface dialogInterface, int item) {
	                        dialogInterface.dismiss();
	                        
	                        // The second comma-separated part of the subtitle is appended to the
	                        // typed text. For example, subtitle "X, Y" and text "Calle 1" give
	                        // "Calle 1 Y".
	                        String[] address = datos.get(item).getSubtitulo().split(",");
	                        isLookingFor = true;
	                        
	                        // GeoPoint takes integer microdegrees. For example, 4.6097 × 1E6 =
	                        // 4609700; the cast truncates any remaining fraction.
	                        GeoPoint fbpoint = new GeoPoint((int)(datos.get(item).getLat()*1E6), (int)(datos.get(item).getLon()*1E6));
	                        OverlayItem overlayitem = new OverlayItem(fbpoint, datos.get(item).getTitulo(), etAddress.getText().toString() + address[1]);

	                        // Stores the pick in acController, where the request dialog reads the
	                        // address and setTaxi reads the coordinates.
	                        drawBallon(	datos.get(item).getTitulo(),
	                        			etAddress.getText().toString() + address[1],
	                					datos.get(item).getLat(),		
	                					datos.get(item).getLon());
	            			
	                        // Replaces every marker with the pick. The listener is bound to the
	                        // last index, which is the only item, and onTap opens its balloon
	                        // straight away.
	                        itemizedOverlay.removeAll();
	            			itemizedOverlay.addOverlay(overlayitem);
	            			itemizedOverlay.setOnBallonTapListener(itemizedOverlay.size() - 1,
		                			new MyItemizedOverlay.OnBalloonTapListener(){			 
		            		          @Override
		            		          public void onBalloonTap(int index){
		            		          	    showDialog(DIALOG_REQUEST_TAXI);
		            		          }
	            			});
	            			itemizedOverlay.onTap(itemizedOverlay.size() - 1);
	                    	mapOverlays.add(itemizedOverlay);

	                        mc.animateTo(fbpoint);
	            			mc.setCenter(fbpoint);
	            			
	                    }
	            });   
	        	alertDialogAddress.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getApplicationContext(), "Valide direccion y vuela a intentarlo.", Toast.LENGTH_SHORT).show();
					}
				});
	        	lstOpciones.setVisibility(View.INVISIBLE);
	        	alertDialogAddress.show();
	        }else{
	        	AlertUtil.messageAlert(this,
	         		"No registra",
	         		"La nomenclatura no existe, verifique e intente nuemamente.");
        	}
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Takes the name of an account whose type contains "google"; with several, the last one wins.
	 * The result is persisted under "email", even if no account matched.
	 */
	private void getEmail(){		
		try{		
			AccountManager manager = AccountManager.get(getBaseContext()); 
			Account[] accounts = manager.getAccounts();
			for (Account account : accounts) {
			  if (account.type.contains("google")) {
				acController.setEmail(account.name);
			  }
			}						
			editor.putString("email", acController.getEmail());
			editor.commit();		
		}catch (Exception e) {
			acController.wrFile.WriteFile(e.toString(), "getemail.log.txt");
		}
	}
	
	/**
	 * Called at once by loadMenuItems and then by the polling timer. It redraws "Estoy Aqui" from
	 * acController's coordinates, then either asks the server for an assigned taxi or, once a
	 * plate exists, fetches and draws the taxi's position.
	 */
	private void tmLocation(Location location){
		itemizedOverlay.removeAll();
		// Only a positive latitude draws the user marker; ShowCancelRequest sets latitude to 0.0
		// so later polls skip it.
		if (acController.getLatitude() > 0) {				
			GeoPoint fbpoint = new GeoPoint((int)(acController.getLatitude()*1E6), (int)(acController.getLongitute()*1E6));
			OverlayItem overlayitem = new OverlayItem(fbpoint, "Estoy Aqui", acController.getFullAddress());

			drawBallon("Estoy Aqui",
						acController.getFullAddress(),
					acController.getLatitude(),		
					acController.getLongitute());
			
			itemizedOverlay.addOverlay(overlayitem);
			itemizedOverlay.setOnBallonTapListener(itemizedOverlay.size() - 1,
        			new MyItemizedOverlay.OnBalloonTapListener(){			 
		          @Override
		          public void onBalloonTap(int index){
		          	    showDialog(DIALOG_SHOW_REQUEST);
		          }
			});
			itemizedOverlay.onTap(itemizedOverlay.size() - 1);
        	mapOverlays.add(itemizedOverlay);
        	mc.animateTo(fbpoint);
			// The map centres on the user only while no taxi is assigned; after that, the taxi
			// branch below does the centring.
			if(txFind.getPlt().equals("")){mc.setCenter(fbpoint);}
		}
		if(txFind.getPlt().equals("")){
			// When the appointment call returns true and fills a plate, the sound plays and the
			// method recurses once. Because the plate is then non-empty, that inner call goes to
			// the taxi branch and does not recurse again.
			if(txFind.getAppointmentMovil(acController) && !txFind.getPlt().equals("")){
				PlaySound();
				tmLocation(locationgps);
			}
		}else{
			if(!txFind.getPlt().equals("")){
				txFind.getTaxiGeo(acController);
				nsbStatusBar.setNotificationStatus("Taxi de placa: " + 
													txFind.getPlt(), 
													"En pocos minutos llegara.");
				try{
					// The taxi marker is added next to the user marker without removeAll, and
					// onTap opens the balloon of the newest item, the taxi.
					GeoPoint txpoint = new GeoPoint((int)(txFind.getLatitude()*1E6), (int)(txFind.getLongitude()*1E6));
					OverlayItem txoverlayitem = new OverlayItem(txpoint, "Placa: " + txFind.getPlt(), "Fecha: " + txFind.getDtGps());
					itemizedOverlay.addOverlay(txoverlayitem);
					mapOverlays.add(itemizedOverlay);
					itemizedOverlay.onTap(itemizedOverlay.size() - 1);
					mc.animateTo(txpoint);
					mc.setCenter(txpoint);
				}catch (Exception e) {
					acController.wrFile.WriteFile("Exception tmLocation Map: " + e.toString(), "tmLocation.log.txt");
				}
			}
		}
	}

	/**
	 * Required by MapActivity; no route is drawn.
	 */
	@Override
	protected boolean isRouteDisplayed() {		
		return false;
	}

	@Override
    protected void onResume() { 
		super.onResume(); 
		// Fixes are received only while the activity is in the foreground.
		locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
    }
    
	@Override
    protected void onPause() {
		super.onPause();		
		locationManager.removeUpdates(this);
    }

	/**
	 * Draws nothing itself: it records the place's title, address and coordinates in acController,
	 * and callers add the map marker.
	 */
	private void drawBallon(String Title, String Address, Double Lat, Double Lon) {
		try {
			acController.setDistrict(Title);
			acController.setFullAddress(Address);
			acController.setLatitude(Lat);
			acController.setLongitute(Lon);
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), "drawBallon: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Reverse-geocodes a fix with a fresh local getLocationInfo, so the search cache in the field
	 * is untouched. It returns true only when a non-empty full address came back and was stored;
	 * failures are logged and give false.
	 */
	private boolean getAddressFromLatLon(Location location) throws IOException {
		try {
			getLocationInfo glFindAddress = new getLocationInfo();
			glFindAddress.getAddressFromLatLon(location.getLatitude(), location.getLongitude());
			if (!glFindAddress.getFullAddress().equals("")) {
				drawBallon(	glFindAddress.getSubLocality(),
						glFindAddress.getFullAddress(),
						location.getLatitude(),		
						location.getLongitude());
				
				return true;
			}

		} catch (Exception e) {
			acController.wrFile.WriteFile("getAddressFromLatLon: " + e.toString(), LOG_FILE);
		}
		return false;
	}
		
    //--<!-- DETERMINE LOCATION FROM MOBILE DEVICE, METHOD CALL LONGUITUDE AND LATITUDE>
	@Override
	public void onLocationChanged(Location location) {
		try {
			// The fix is recorded even while isLookingFor blocks marker updates.
			locationgps = location;
			if (!isLookingFor) {
				// A fix with no resolvable address leaves the current marker in place.
				if (getAddressFromLatLon(location)) {
					point = new GeoPoint(
							(int)(location.getLatitude()*1E6),
							(int)(location.getLongitude()*1E6));
					// Builds a "Solicitar YA!!" marker at the fix, replacing every existing
					// marker; tapping its balloon opens the request dialog.
					OverlayItem overlayitem = new OverlayItem(point, "Solicitar YA!!", acController.getFullAddress());
					
					itemizedOverlay.removeAll();
					itemizedOverlay.addOverlay(overlayitem);
					itemizedOverlay.setOnBallonTapListener(itemizedOverlay.size() - 1,
		        			new MyItemizedOverlay.OnBalloonTapListener(){			 
			          @Override
			          public void onBalloonTap(int index){
			          	    showDialog(DIALOG_REQUEST_TAXI);
			          }
		        	});
					itemizedOverlay.onTap(itemizedOverlay.size() - 1);
					mapOverlays.add(itemizedOverlay);
					mc.animateTo(point);
					mc.setCenter(point);
				}
			} else {
				Toast.makeText(getBaseContext(), "Buscando ubicacion.", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			acController.wrFile.WriteFile("Exception onLocationChange Map: " + e.toString(), LOG_FILE);
		}

	}
	
	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText( this, "GPS Deshabilidato:\nNo se puede conocer su ubicacion.", Toast.LENGTH_SHORT ).show();
	}
	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText( this, "GPS Habilitado:\nObteniendo su ubicacion.", Toast.LENGTH_SHORT ).show();
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	/**
	 * The menu key toggles the custom menu, and Back sends the task to the background instead of
	 * finishing. Only the Salir item calls finish.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean consumed = true;
		if ( keyCode == KeyEvent.KEYCODE_MENU ) {
			doMenu();
		} else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			moveTaskToBack( true );
		} else {
			consumed = super.onKeyDown( keyCode, event );
		}
		return consumed;
	}

    @Override
    protected void onActivityResult(int requestCode, 
            			int resultCode, Intent data) {
	}
    
	//--<!-- CUSTOM MENU >
	private void doMenu() {
		if ( mMenu.isShowing() ) {
			mMenu.hide();
		} else {
			mMenu.show( findViewById( R.id.old_widget ) );
		}
	}
	
	/**
	 * Menu ids mix drawable, string and id resources, so each case must use the same resource that
	 * loadMenuItems put on the item.
	 */
	@Override
	public void MenuItemSelectedEvent(final CustomMenuItem selection) {		
		switch ( selection.getId() ) {
		case R.drawable.btn_help:			
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle("Ayuda");
			alertDialog
					.setIcon(R.drawable.btn_help);
			alertDialog
					.setMessage("Activa el GPS de tu telefono y espera a que seas ubicado, toca sobre tu ubicacion.\r\nO ingresa la direccion de tu residencia, toca sobre la ubicacion y solicita tu taxi.\r\nY pide tu taxi asi de facil.\r\nSiguenos en facebook y twitter como seguritaxinet");
			alertDialog.show();
   			break;
   			
		case R.string.stopsound:
   			isPlaySound = false;
			mp.stop();
			break;
		case R.id.mapa_normal:   			
			MapSelection();
			break;
		case R.id.mapa_satelite:			
			mapView.setSatellite(true);
			break;
			
		case R.id.mapa_trafico:			
			mapView.setTraffic(true);
			break;
			
		//** ACERCA DE ELTEVEL
		case R.id.acerca:
			alertDialog = new AlertDialog.Builder(MainActivity.this)
					.create();
			alertDialog.setTitle("Acerca de " + getString(R.string.app_name));
			alertDialog
					.setMessage(
							"IMEI:" + tm.getDeviceId() + "\r\n"
							+ "Operador:" + tm.getNetworkOperator() + "\r\n"	
							+ "Nombre:" + tm.getNetworkOperatorName() + "\r\n"
							+ "SimCard:\r\n" + tm.getSimSerialNumber() + "\r\n"
							+ "\r\n" + getString(R.string.copyright));
			alertDialog.show();
			// The about dialog also replays the taxi sound.
			PlaySound();
			break;

		//--<!-- EXIT APLICATION>
		case R.id.salir:
			finish();
			break;
			
		//--<!-- LOG INTO APPLICATION >
		case R.id.initsess:
		    // Repeats the start-up check. If a service is open, the flag is set, so loadMenuItems
		    // adds the stop-sound item and starts polling.
		    vuValidUser.emailExist(acController);
		    if (acController.isBemail() && vuValidUser.hasServiceOpened(acController)) {			    	
				acController.setHasService(true);
	            hasService();
			}			   			    	
			loadMenuItems();
			break;
			
		//--<!-- LOG OUT OF APPLICATION VARIABLE CLEAR>
		case R.id.closesess:
			// Logging out removes only the ssid, usrn and uid keys; the saved user, password and
			// email stay.
			final AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(MainActivity.this);
		    myAlertDialog.setTitle("--- Cerrar Sesion ---");
		    myAlertDialog.setMessage("Cerrara la sesion, luego use la opcion salir para cerrar la aplicacion.");
		    myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface arg0, int arg1) {		        	
		        	editor.remove("ssid");
					editor.remove("usrn");
					editor.remove("uid");
					editor.commit();
		        }
		    });
		    myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface arg0, int arg1) {	}		        
		    });
		    myAlertDialog.show();	   
		    break;
		}
	}	

	/**
	 * Saves zoom and map mode for the next onCreate, then ends the process with System.exit after
	 * the platform teardown.
	 */
	@Override
	public void onDestroy(){
		try{
			editor.putInt("zoom", mapView.getZoomLevel());
			editor.putBoolean("modemap", mapView.isSatellite());
			editor.commit();
			super.onDestroy();
			System.exit(0);
		} catch (Exception e) {
			acController.wrFile.WriteFile("onDestroy: " + e.toString());
		}
	}
	
    /**
     * MediaPlayer.create returns a prepared player, and stop moves it to the stopped state, where
     * prepare must run before start. This sequence replays the sound from the beginning.
     */
    private void PlaySound() {
    	try {
			mp.stop();
			mp.prepare();
			mp.start();
			
		} catch(Exception e) {
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * DIALOG_FIRST, DIALOG_LOGIN, DIALOG_REQUEST_TAXI and DIALOG_SCHEDULE return a built dialog,
	 * which the Activity caches and passes to onPrepareDialog. DIALOG_PAYMENT, DIALOG_COOL,
	 * DIALOG_MY_ADDRESS and DIALOG_SHOW_REQUEST show their own builder at once and return null, so
	 * nothing is cached and each showDialog call builds them again.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog.Builder dialogbuilder;
		AlertDialog dialogDetails = null;
		LayoutInflater inflater = LayoutInflater.from(this);

		dialogbuilder = new AlertDialog.Builder(this);
		switch (id){
        case DIALOG_FIRST: {
        	View dialogview = inflater.inflate(R.layout.first_time,null);        	
        	dialogbuilder.setTitle("Ingreso");        	
        	dialogbuilder.setView(dialogview);
        	dialogDetails = dialogbuilder.create();
        	break;
        }
        
        case DIALOG_LOGIN: {
	        View dialogview = inflater.inflate(R.layout.login,null);        
	        dialogbuilder.setTitle("Iniciar Sesion");        	
	        dialogbuilder.setView(dialogview);
	        dialogDetails = dialogbuilder.create();
	        break;
        }
        
        case DIALOG_REQUEST_TAXI: {
			View dialogview = inflater.inflate(R.layout.request_taxi,null);        
			dialogbuilder.setTitle("Solicitar Movil");
			dialogbuilder.setIcon(R.drawable.btn_taxi);
			dialogbuilder.setView(dialogview);			
			
			dialogDetails = dialogbuilder.create();
	        break;
        }
        
        case DIALOG_SCHEDULE: {
        	
        	View dialogview = inflater.inflate(R.layout.schedule, null);        
			dialogbuilder.setTitle("Agendar");
			dialogbuilder.setIcon(R.drawable.btn_cal);
			dialogbuilder.setView(dialogview);			

			dialogbuilder.setPositiveButton("Agendar.", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {	
					
					// DatePicker months are zero-based, hence the +1; minutes are not padded, so
					// 14:07 is stored as "14:7".
					setString("sc", dateSchedule.getDayOfMonth() + 
									" - " + (dateSchedule.getMonth() + 1) + 
									" - " + dateSchedule.getYear() +
									" - " + timeSchedule.getCurrentHour() + ":" + timeSchedule.getCurrentMinute());
					
					Toast.makeText(getBaseContext(), "Agendado: " + dateSchedule.getDayOfMonth() + 
							" - " + (dateSchedule.getMonth() + 1) + 
							" - " + dateSchedule.getYear() +
							" - " + timeSchedule.getCurrentHour() + ":" + timeSchedule.getCurrentMinute(), 
						Toast.LENGTH_LONG).show();
				}
			});
			dialogbuilder.setNegativeButton("Cancelar.", new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling the schedule stores an empty "sc" value.
					setString("sc", "");
					
					Toast.makeText(getBaseContext(), "Agenda CANCELADA", Toast.LENGTH_LONG).show();
					dialog.cancel();
				}
			});
			dialogDetails = dialogbuilder.create();
	        break;
        }
        	
        case DIALOG_PAYMENT: {        	
        	AlertDialog.Builder alertDialogPay = new AlertDialog.Builder(this);
        	final CharSequence[] items = {"10.000", "20.000", "50.000"};
        	alertDialogPay.setTitle("Pago con...");     
        	alertDialogPay.setIcon(R.drawable.btn_money);
            
            // The chosen denomination is stored as text under "py"; "Llevo Sencillo." stores an
            // empty value instead.
            alertDialogPay.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int item) {
                        
                        // Guardamos el item seleccionado.
                        setString("py", items[item].toString());
                                                
                        Toast.makeText(getBaseContext(), "Pago con: " + items[item], Toast.LENGTH_LONG).show();
                    }
            });
        	alertDialogPay.setNeutralButton("Llevo Sencillo.", new DialogInterface.OnClickListener() {							
				public void onClick(DialogInterface dialog, int which) {
					setString("py", "");						
					Toast.makeText(getApplicationContext(), "Llevo sencillo.", Toast.LENGTH_SHORT).show();
				}
			});
         
            alertDialogPay.show();
        	Toast.makeText(getBaseContext(), "Avisa con que denominacion pagas.", Toast.LENGTH_LONG).show();        	
        	break;
        }
        
        case DIALOG_COOL: {	        
        	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        alertDialog.setTitle("Climatizado.");	    
	        alertDialog.setInverseBackgroundForced(true);
	        alertDialog.setMessage("Un Movil con aire acondicionado puede tardar en ser ubicado.\nDesea continuar?");
	        alertDialog.setIcon(R.drawable.btn_cool);
	        alertDialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// Stores "1" under "cl" for an air-conditioned taxi and "0" when refused.
	            	setString("cl", "1");							
					Toast.makeText(getBaseContext(), "Movil Climatizado.", Toast.LENGTH_LONG).show();
	            	}
	        });
	        alertDialog.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	setString("cl", "0");							
					Toast.makeText(getBaseContext(), "Movil NO climatizado.", Toast.LENGTH_LONG).show();
	            }
	        });	  	        
	        alertDialog.show();
	        break;
        }
        
        case DIALOG_MY_ADDRESS: {
        	Addressess addrsAddress = new Addressess();
			// Loads the user's saved addresses through acController. Picking one records its id as
			// the address id, and Cancelar resets the id to 0.
			final ArrayList<AddressList> datos = addrsAddress.loadAddress(acController);

        	if(datos.size()>0){
				final AdapterAddress adaptador = new AdapterAddress(this, datos);
		        final ListView lstOpciones = (ListView) findViewById(R.id.listView);
		        
		        lstOpciones.setAdapter(adaptador);
		        lstOpciones.setChoiceMode(ListView.CHOICE_MODE_SINGLE);   
		
		        final AlertDialog.Builder alertDialogAddress = new AlertDialog.Builder(this);
		        alertDialogAddress.setTitle("Mis Direcciones.");
		        alertDialogAddress.setIcon(R.drawable.btn_direccion);
		        
		        alertDialogAddress.setSingleChoiceItems(adaptador, 0,  new DialogInterface.OnClickListener() {
						                	
		                    @Override
		                    public void onClick(DialogInterface dialogInterface, int item) {
		                        dialogInterface.dismiss();
		                        acController.setAddressId(datos.get(item).getId());
		                        GeoPoint fbpoint = new GeoPoint((int)(datos.get(item).getLat()*1E6), (int)(datos.get(item).getLon()*1E6));
		                        OverlayItem overlayitem = new OverlayItem(fbpoint, datos.get(item).getTitulo(), datos.get(item).getSubtitulo());
		
		                        drawBallon(	datos.get(item).getTitulo(),
		                        			datos.get(item).getSubtitulo(),
		                					datos.get(item).getLat(),		
		                					datos.get(item).getLon());
		            			
		                        itemizedOverlay.removeAll();
		            			itemizedOverlay.addOverlay(overlayitem);
		            			itemizedOverlay.setOnBallonTapListener(itemizedOverlay.size() - 1,
			                			new MyItemizedOverlay.OnBalloonTapListener(){			 
			            		          @Override
			            		          public void onBalloonTap(int index){
			            		          	    showDialog(DIALOG_REQUEST_TAXI);
			            		          }
		            			});
		            			itemizedOverlay.onTap(itemizedOverlay.size() - 1);
		                    	mapOverlays.add(itemizedOverlay);
		
		                        mc.animateTo(fbpoint);
		            			mc.setCenter(fbpoint);
		            			
		                    }
		            });   
		        	alertDialogAddress.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							acController.setAddressId(0);
							isLookingFor = false;
							Toast.makeText(getApplicationContext(), "No usar de la lista.", Toast.LENGTH_SHORT).show();
						}
					});
		        	lstOpciones.setVisibility(View.INVISIBLE);		        	
		        	alertDialogAddress.show();
        	}else{
				// With no saved addresses, GPS fixes are allowed to drive the marker again.
				isLookingFor = false;
				Toast.makeText(getBaseContext(), "No tiene direcciones registradas.", Toast.LENGTH_LONG).show();
        	}
			break;
	        }

        case DIALOG_SHOW_REQUEST: {		
			AlertDialog.Builder alertDialogMyRequest = new AlertDialog.Builder(this);
			alertDialogMyRequest.setTitle("Mi Solicitud.");
			String txfound = "Buscando Movil...";
			
			// Shows the plate once a taxi is assigned, otherwise a "searching" text.
			if(!txFind.getPlt().equals("")){
				txfound = "Atendido por: " + txFind.getPlt();
			}
			alertDialogMyRequest.setMessage("Direccion: " + acController.getFullAddress() + "\n" +
											"Hora creacion: " + acController.getRequestTime() + "\n" +
											txfound);
			alertDialogMyRequest.setIcon(R.drawable.btn_map);
			alertDialogMyRequest.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			// Rechazar asks for confirmation before cancelling through ShowCancelRequest.
			alertDialogMyRequest.setNegativeButton("Rechazar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ShowCancelRequest();
				}
			});
			alertDialogMyRequest.show();
			
			break;
		}
        
        default: {
        	break;
        }
      }
    return dialogDetails;
    }
	
	/**
	 * Runs before each display of a cached dialog. It reloads values and rebinds every listener,
	 * so the handlers always capture the current dialog's views.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		final AlertDialog alertDialog = (AlertDialog) dialog;
	try {
		
        switch (id){
        
        case DIALOG_LOGIN: {
        	final Button aceptbutton = (Button)alertDialog.findViewById(R.id.btnLoginInit);
        	final Button cancelbutton = (Button)alertDialog.findViewById(R.id.btnLoginSalir);
        	final EditText user = (EditText)alertDialog.findViewById(R.id.usuario);
        	final EditText pass = (EditText)alertDialog.findViewById(R.id.contrasena);
        	final CheckBox rmbr = (CheckBox)alertDialog.findViewById(R.id.cbrecordar);
        	
        	// Prefills from saved values; the remember box defaults to checked.
        	user.setText(settings.getString("user", ""));
        	pass.setText(settings.getString("pass", ""));
        	rmbr.setChecked(settings.getBoolean("rmbr", true));
        	
        	aceptbutton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					Login vcValidate = new Login(acController);				
					
					// The remember flag goes onto the shared editor but is committed here only
					// after a successful login with the box checked; otherwise it waits for the
					// next commit elsewhere.
					editor.putBoolean("rmbr", rmbr.isChecked());
					if(vcValidate.ValidateUser(user.getText().toString(), pass.getText().toString())){
						if (rmbr.isChecked()) {
							editor.putString("user", user.getText().toString());
							editor.putString("pass", pass.getText().toString());							
							editor.commit();
						}
						
						Toast.makeText(getBaseContext(), settings.getString("ssid", ""), Toast.LENGTH_LONG).show();
					}
				}
			});
        	cancelbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
        	break;
        }
        
        case DIALOG_REQUEST_TAXI: {      	
                        
        	final EditText etAboutMe = (EditText) alertDialog.findViewById(R.id.etAboutMe);
			TextView tvMyAddress = (TextView) alertDialog.findViewById(R.id.tvMyAddress);
			final ImageButton ibOk = (ImageButton) alertDialog.findViewById(R.id.ibOk);			
			final ImageButton ibCancel = (ImageButton) alertDialog.findViewById(R.id.ibCancel);
			
			final ImageButton ivWheel = (ImageButton) alertDialog.findViewById(R.id.ivWheel);
			final ImageButton ivAirport = (ImageButton) alertDialog.findViewById(R.id.ivAirport);
			final ImageButton ivBag = (ImageButton) alertDialog.findViewById(R.id.ivBag);
			final ImageButton ivShoppingCar = (ImageButton) alertDialog.findViewById(R.id.ivCar);
			
			// The four option icons are set to the off image on every display.
			setImage(ivWheel, false); setImage(ivAirport, false);
			setImage(ivShoppingCar, false); setImage(ivBag, false);
					
			tvMyAddress.setText(acController.getFullAddress());

			ibOk.setClickable(true);
			ibOk.setOnClickListener(
					new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							// The description is saved before its length check, so a rejected
							// short text is still stored under "ds".
							setString("ds", etAboutMe.getText().toString());
				    		
				    		try{
				        		// At least four characters are needed; shorter descriptions only
				        		// get a prompt.
				        		if(etAboutMe.length() > 3){
				    				Taxi txRequest = new Taxi();
				    				// Sends every stored option with the request. On success, the
				    				// service flag is set, search controls are hidden,
				    				// loadMenuItems starts polling, and the options are wiped for
				    				// the next request.
				    				if(txRequest.setTaxi(acController, settingsCab.getAll())){
					    				Toast.makeText(getBaseContext(), 
					    									getString(R.string.msg_solicitud) + "\n" + 
					    									acController.getSid(),
					    									Toast.LENGTH_LONG).show();
						    			acController.setHasService(true);
						    			etAddress.setVisibility(View.INVISIBLE);
						    			ibFind.setVisibility(View.INVISIBLE);
						    			ibClear.setVisibility(View.INVISIBLE);
						    			ibMyAddress.setVisibility(View.INVISIBLE);
						    			loadMenuItems();
						    			
						    			editorCab.clear();
						    			editorCab.commit();
						    			
						    			alertDialog.dismiss();
					    			}else{
					    				Toast.makeText(getBaseContext(), "Error en la conexion.", Toast.LENGTH_LONG).show();	
					    			}
				    				
				        		} else {
				        			Toast.makeText(getBaseContext(), "Ayudame a ubicarte mas facil!", Toast.LENGTH_LONG).show();
				        		}
				    		}catch(Exception e){
				    			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
				    		}		    		
						}
					}
			);
			
			ibCancel.setClickable(true);
			ibCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Cancel wipes all stored options and resets the icons.
					editorCab.clear();
	    			editorCab.commit();
	    			setImage(ivWheel, false); setImage(ivAirport, false);
					setImage(ivBag, false); setImage(ivShoppingCar, false);
					alertDialog.dismiss();					
					Toast.makeText(getBaseContext(), "Cancelado y personalizacion eliminada.", Toast.LENGTH_LONG).show();
				}
			});
			
			ivWheel.setClickable(true);
			ivWheel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each toggle reads its key (defaulting to false) and flips it; setBool
					// updates the icon and commits in one step.
					if (!settingsCab.getBoolean("wh",false)) {
						Toast.makeText(getBaseContext(), "Ayuda con discapacitado.", Toast.LENGTH_LONG).show();
						setBool("wh", true, ivWheel);
					} else {
						setBool("wh", false, ivWheel);
					}
				}
			});
			
			ivAirport.setClickable(true);
			ivAirport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!settingsCab.getBoolean("ap",false)){
						Toast.makeText(getBaseContext(), "Viajo al Aeropuerto.",Toast.LENGTH_LONG).show();
						setBool("ap", true, ivAirport);						
			   		} else {
			   			setBool("ap", false, ivAirport);
			   		}
			   	}
			});
			
			ivBag.setClickable(true);
			ivBag.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(settingsCab.getBoolean("bg",false) == false){
						Toast.makeText(getBaseContext(), "Voy con Maletas.",Toast.LENGTH_LONG).show();
						setBool("bg", true, ivBag);						
			   		} else {
			   			setBool("bg", false, ivBag);
			   		}
			   	}
			});
			
			ivShoppingCar.setClickable(true);
			ivShoppingCar.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(settingsCab.getBoolean("cr",false) == false){
						Toast.makeText(getBaseContext(), "Voy con bolsas de Supermercado.",Toast.LENGTH_LONG).show();
						setBool("cr", true, ivShoppingCar);						
			   		} else {
			   			setBool("cr", false, ivShoppingCar);
			   		}
			   	}
			});

			ImageButton ivCalendar = (ImageButton) alertDialog.findViewById(R.id.ivSchedule);			
			ivCalendar.setClickable(true);
			ivCalendar.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {						
					Toast.makeText(getBaseContext(), 
						"Agenda tu movil y recibelo a tiempo, sin esperas.",
						Toast.LENGTH_LONG).show();
					// Schedule, payment and climate open as separate dialogs over this one; their
					// choices go into settingsCab, not into this dialog.
					showDialog(DIALOG_SCHEDULE);						
				}
			});
			
			ImageButton ivMoney = (ImageButton) alertDialog.findViewById(R.id.ivMoney);
			ivMoney.setClickable(true);
			ivMoney.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_PAYMENT);					
				}
			});
			
			ImageButton ivCool = (ImageButton) alertDialog.findViewById(R.id.ivCool);
			ivCool.setClickable(true);
			ivCool.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_COOL);					
				}
			});			
			
        	break;
        }
        
        case DIALOG_SCHEDULE: {
        	// The pickers are captured here because the schedule buttons built in onCreateDialog
        	// read these fields.
        	dateSchedule = (DatePicker) alertDialog.findViewById(R.id.dpSchedule);
			timeSchedule = (TimePicker) alertDialog.findViewById(R.id.tpSchedule);
			break;
        }

        default: {
        	
        	break;
        }
	}
	}catch(Exception e){
		Toast.makeText(getBaseContext(), "onPrepareDialog" + e.toString(), Toast.LENGTH_LONG).show();
	}
	}
	/**
	 * Each option is committed right away, so the value survives even if the request dialog is
	 * dismissed.
	 */
	private void setString(String name, String value) {
		editorCab.putString(name, value);
		editorCab.commit();
	}
	
	private void setBool(String name, Boolean value, ImageButton ibButton) {
		setImage(ibButton, value);
		editorCab.putBoolean(name, value);
		editorCab.commit();
	}
	
	/**
	 * Green check image for on, red image for off.
	 */
	private void setImage(ImageButton ibButton, Boolean Icon) {
		if(Icon)
			ibButton.setBackgroundResource(R.drawable.btn_ok_mini);
		else
			ibButton.setBackgroundResource(R.drawable.btn_red_not_mini);
	}
	
	/**
	 * Copies session values from acController into preferences. "user" receives the email, which
	 * the login dialog then uses as its prefill.
	 */
	private void setSettings(){
		//** Cargar variables de sesion.
		editor.putString("ssid", acController.getSsid());
		editor.putString("uid", acController.getUsid());
		editor.putString("msg", acController.getMsg());
		editor.putString("user", acController.getEmail());		
		editor.commit();
	}
	
	private void hasService(){
		 Toast.makeText(getBaseContext(), 
         			"Solicitud: " + acController.getFullAddress() + "Hora: " + acController.getRequestTime(),
         			Toast.LENGTH_LONG).show();
	}

	/**
	 * Rebuilds the menu for the current state and starts or stops polling. With an open service, a
	 * stop-sound item is added and tmLocation runs at once before the timer starts. Without an
	 * email, a connect item is added and the timer stops. With an email but no service, the timer
	 * is left as it was.
	 */
	private void loadMenuItems() {
		final ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		if(acController.isHasService()){
			menuItems.add( new CustomMenuItem(R.string.stopsound,
					getString(R.string.stopsound),R.drawable.btn_mute));
			tmLocation(locationgps);
			tmrMovil.start();
		} else if (!acController.isBemail()) {
			menuItems.add( new CustomMenuItem(R.id.initsess,
											"", R.drawable.btn_connect));
			tmrMovil.stop();
		} 
    	   
		menuItems.add( new CustomMenuItem(R.id.mapa_normal, "Mapa", R.drawable.btn_map_pin) );   	   
		
		menuItems.add( new CustomMenuItem(R.drawable.btn_help, "Ayuda", R.drawable.btn_help) );
		menuItems.add( new CustomMenuItem(R.id.acerca, "Acerca", R.drawable.btn_info));
		menuItems.add( new CustomMenuItem(R.id.salir, "Salir", R.drawable.btn_exit) );

		// While the menu is showing, the new list is not applied.
		if ( !mMenu.isShowing() ) {
			try {
				mMenu.setMenuItems( menuItems );
			} catch ( Exception e ) {
				final AlertDialog.Builder alert = new AlertDialog.Builder( this );
				alert.setTitle( "Egads!" );
				alert.setMessage( e.getMessage() );
				alert.show();
			}
		}
	}	

	/**
	 * Confirms and sends the cancellation. Only on server success is local state rolled back:
	 * latitude 0 stops the user marker being redrawn, polling stops, the menu is rebuilt, search
	 * controls return and every overlay is removed. On failure nothing changes.
	 */
	private void ShowCancelRequest() {
		AlertDialog.Builder alertDialogCancelMyRequest = new AlertDialog.Builder(this);
		alertDialogCancelMyRequest.setTitle("Cancelar Solicitud.");
		alertDialogCancelMyRequest.setMessage("No tomare el servicio.\nDesea continuar?");		
		alertDialogCancelMyRequest.setIcon(R.drawable.btn_cancel);
		alertDialogCancelMyRequest.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(txFind.CancelRequest(acController)){
    		        Toast.makeText(getBaseContext(), "Servicio Cancelado.", Toast.LENGTH_LONG).show();
    		        acController.setLatitude(0.0);
    		        tmrMovil.stop();
    		        acController.setHasService(false);
    		        loadMenuItems();
    		        ibClear.setVisibility(View.VISIBLE);
    	   			ibFind.setVisibility(View.VISIBLE);
    	   			etAddress.setVisibility(View.VISIBLE);
    	   			ibMyAddress.setVisibility(View.VISIBLE);
    	   			itemizedOverlay.hideBalloon();
    	   			itemizedOverlay.removeAll();
    	            mapView.getOverlays().clear();
				} else {
					Toast.makeText(getBaseContext(), "Fallo al cancelar.\nIntenta nuevamente.", Toast.LENGTH_LONG).show();
				}
			}
		});
		alertDialogCancelMyRequest.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogCancelMyRequest.show();
	}
	
	/**
	 * Item 0 turns on satellite view; any other item turns off both satellite and traffic.
	 */
	private void MapSelection() {		
		AlertDialog.Builder builder=new AlertDialog.Builder(this);		   
		builder.setTitle("Vista Mapa");

		builder.setItems(R.array.mapviewer,new DialogInterface.OnClickListener(){
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		              //Using if statements figure out what each element
		              //in the array is using the "which" argument
		              if (which==0){
		            	  mapView.setSatellite(true);
		              	}else{
		            	  mapView.setSatellite(false);
		            	  mapView.setTraffic(false);
		            	}
		            }
		        });
		 builder.create();
		 builder.show();
	  }
};
