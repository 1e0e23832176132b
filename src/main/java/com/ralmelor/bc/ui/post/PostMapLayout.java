/*
 * Posts or edits a location entry for the active kid on a map. For a new entry, onStart makes sure
 * location permission is held, startLocation prepares the map and connects the location client,
 * and onConnected and onLocationChanged then keep lastLocation, the marker and the accuracy text
 * up to date. For an existing entry, startLocation instead parses the stored "latitude longitude
 * accuracy" parameter into lastLocation and shows the stored marker. Saving turns lastLocation
 * back into that parameter, queues the entry for sending and closes the screen; the Map button
 * opens the position in another app through a geo URI.
 */
package com.ralmelor.bc.ui.post;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;

import java.util.Date;

public class PostMapLayout extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ActivityCompat.OnRequestPermissionsResultCallback
{

    /**
     * Request code that onRequestPermissionsResult matches to recognise its own location
     * permission request.
     */
    final public static int MY_PERMISSIONS_REQUEST_LOCATION = 3;

    int category;
    TextView statusTextView, text;
	String unit;
    BCStatus statusToEdit;
    BCKid kid;
    int targetUnit;
    Location lastLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    GoogleMap mapView;
    Marker currLocationMarker;
    boolean isSaving = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		category = 900;
		

		//Load status to edit, if any
        Bundle extras = getIntent().getExtras();
        if(extras != null) 
        	statusToEdit = (BCStatus)extras.getSerializable("Status");
        kid = BCKid.getActiveKid();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.postmaplayout);

        //Controls
        statusTextView = (TextView) findViewById(R.id.status);
        text = (TextView) findViewById(R.id.TextEntry);

        //Metric
        targetUnit = Integer.valueOf(BCPreferences.getStringSettings("HeightUnit", "0"));
		// Accuracy is shown in metres only when the height unit setting is 2; any other value
		// shows feet.
		unit = (targetUnit==2)?BCUtils.getLabel(R.string.meter):BCUtils.getLabel(R.string.ft);

		//Listeners
        addOnClickListener();

		//Location
		mLocationRequest = LocationRequest.create();

        // Built here but only connected in startLocation for new entries, which is what triggers
        // onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

	}
    @Override
    public void onStart()
    {
    	super.onStart();
    	// Editing skips the permission check because the stored location is shown rather than a
    	// live one.
    	if (statusToEdit == null)
    	{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
						MY_PERMISSIONS_REQUEST_LOCATION);
			}
			else
			{
				startLocation();
			}

    	}
		else
		{
			startLocation();
		}
    }

	@Override
	protected void onStop() {
		super.onStop();
		// Disconnecting stops location updates while the screen is hidden; onStart runs
		// startLocation again, which reconnects for a new entry.
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		// Either the fine or the coarse entry being granted is enough. Any other outcome shows an
		// alert and closes the screen.
		if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION && ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)))
		{
			startLocation();
		}
		else
		{
			BCUtils.showAlert(PostMapLayout.this, BCUtils.getLabel(R.string.locationError), BCUtils.getLabel(R.string.ErrorTitle), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
		}
	}


	public void startLocation()
	{
		//Location
		try
		{
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapview);

			mapView = mapFragment.getMap();
			UiSettings uis = mapView.getUiSettings();
			if (uis != null)
			{
				uis.setZoomControlsEnabled(true);
				uis.setCompassEnabled(true);
			}
			mapView.animateCamera(CameraUpdateFactory.zoomTo(18));

			// New entries wait for the location client; edits draw the stored location
			// immediately.
			if (statusToEdit == null) {
				mGoogleApiClient.connect();
			} else {
				String[] ss;
				if (statusToEdit.params != null)
					ss = statusToEdit.params.split(" ");
				else
					ss = null;
				// At least three fields are needed to place the marker and to save the stored
				// location again. The text and Delete button are set either way.
				if (ss != null && ss.length > 2) {
					float acc = Float.valueOf(ss[2]);
					lastLocation = new Location("");
					lastLocation.setLatitude(Double.valueOf(ss[0]));
					lastLocation.setLongitude(Double.valueOf(ss[1]));
					lastLocation.setAccuracy(acc);
					if (targetUnit != 2)
						acc *= 3.28083989501312;
					statusTextView.setText(" " + BCUtils.getLabel(R.string.mapAccuracy) + " " + (int) acc + " " + unit);
					LatLng latLong = new LatLng(Float.valueOf(ss[0]).floatValue(), Float.valueOf(ss[1]).floatValue());
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(latLong);
					markerOptions.title(statusToEdit.text);
					markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
					mapView.addMarker(markerOptions).showInfoWindow();
					if (mapView != null) {
						mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latLong, 16));
					}
				}

				text.setText(statusToEdit.text);
				findViewById(R.id.ButtonDelete).setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			BCUtils.showAlert(PostMapLayout.this, BCUtils.getLabel(R.string.locationError), BCUtils.getLabel(R.string.ErrorTitle), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
		}
	}

    //Process methods
    public String getStatusParam()
    {
		String param = null;
    	// Returns null when no position is known yet, e.g. "40.1 -3.5 12.0" once a fix exists.
    	if (lastLocation != null)
    		param = String.valueOf(lastLocation.getLatitude()) + " " + String.valueOf(lastLocation.getLongitude()) + " " + String.valueOf(lastLocation.getAccuracy());
    	return param;
    }

    public BCStatus getStatusForSave()
    {
		BCStatus status;
    	
    	// An edit reuses the existing status object, so its id and original date are kept; only a
    	// new entry gets a fresh local id and the current date and time.
    	if (statusToEdit == null)
    		status = new BCStatus(kid.kidId);
    	else
    		status = statusToEdit;
    	
    	BCUser user = BCUser.getActiveUser();
    	status.category = category;
    	// A map entry has no duration, end time, notes or photo, so these are cleared even when
    	// editing.
    	status.duration = 0;
    	status.endTime = null;
    	status.notes = null;
    	status.params = getStatusParam();
    	status.photoId = 0;
    	status.text = text.getText().toString();
		if (statusToEdit == null)
    		status.localId = BCStatus.generateNewLocalId();
    	status.postedById = user.userId;
    	// In a room the active staff member is credited, otherwise the user's own staff id.
    	status.staffId = (user.roomInfo != null)?user.roomInfo.activeStaffId:user.staffId;
		if (statusToEdit == null)
		{
    		Date dt = new Date();
    		status.startDate = BCDateUtils.getDayTimeStampFromDate(dt);
    		status.startTime = BCDateUtils.getTimeTimeStampFromDate(dt);
		}
		
   	 	return status;
    }

    public void recalcStatusText()
    {
    	
    }
    
    public boolean doSave()
    {
    	BCStatus status = getStatusForSave();
    	boolean saved = false;
    	// isSaving is never reset, so a second tap while the screen closes cannot queue the same
    	// entry twice.
    	if (status != null && (!isSaving)) {
            isSaving = true;
            kid.getLocalInfo().addEntryToSend(status, 0, 0);
            finish();
			saved = true;
        }
		return saved;
   }
    
    public void addOnClickListener()
    {
		findViewById(R.id.ButtonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onButtonClick(view);
			}
		});
		findViewById(R.id.ButtonSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onButtonClick(view);
			}
		});
		findViewById(R.id.ButtonDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onButtonClick(view);
			}
		});
		findViewById(R.id.ButtonMap).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onButtonClick(view);
			}
		});
    }
    
    public void onButtonClick(View v)
    {
    	switch (v.getId())
    	{	    	
	    	
	    	case R.id.ButtonCancel:
	            finish();
	            break;
	            
	    	case R.id.ButtonSave:
	    		// Saving needs a known position; a fix worse than 1000 metres must be confirmed
	    		// first, with the accuracy shown in the display unit, e.g. 1200 m as 3937 ft.
	    		if (lastLocation == null)
	    			BCUtils.showAlert(this, R.string.locationError);
	    		else if (lastLocation.hasAccuracy() && lastLocation.getAccuracy() > 1000)
	    		{
	    			float acc = lastLocation.getAccuracy();
    				if (targetUnit != 2) acc *= 3.28083989501312;
	    			String msg = BCUtils.getLabel(R.string.locationConfirmAccuracy).replace("%1", ((int)acc) + " " + unit);
	    			BCUtils.showYesNoAlert(this, msg, BCUtils.getLabel(R.string.Confirm), new DialogInterface.OnClickListener()
					{
		                public void onClick(DialogInterface dialog, int id)
		                {
		                	dialog.cancel();
		                	if (id == DialogInterface.BUTTON_POSITIVE)
		                		doSave();
		                }
		            });
	    		}
	    		else
	    			doSave();
	            break;

	    	case R.id.ButtonDelete:
	    		BCUtils.showYesNoAlert(this, BCUtils.getLabel(R.string.ConfirmDeleteStatus), BCUtils.getLabel(R.string.Confirm), new DialogInterface.OnClickListener()
				{
	                public void onClick(DialogInterface dialog, int id)
	                {
	                	if (id == DialogInterface.BUTTON_POSITIVE)
						{
							finish();
							// Queues the edited entry for deletion on the server side of the kid's
							// local info.
							kid.getLocalInfo().addEntryToDelete(statusToEdit);
						}
	                }
	            });
	    		
	            break;

	    	case R.id.ButtonMap:
	    		String[] ss = null;
	    		if (statusToEdit != null && statusToEdit.params != null)
	    			ss = statusToEdit.params.split(" ");
	    		String uri= "geo:";
	    		// The stored coordinates win over the live fix, e.g. "geo:40.1,-3.5"; with
	    		// neither, the URI falls back to "geo:0,0".
	    		if (ss != null && ss.length > 1)
	    			uri += ss[0] + "," + ss[1];
	    		else if (lastLocation == null)
	    			uri += "0,0";
	    		else
	    			uri += lastLocation.getLatitude() + "," + lastLocation.getLongitude();
			    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			    startActivity(intent);
	            break;
    	}
    	
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Every fix replaces lastLocation, so saving always uses the latest position received.
        lastLocation = location;

		String txt = BCUtils.getLabel(R.string.mapDeterminingLocation);
		float acc = location.getAccuracy();
		// An accuracy of zero or less is left out of the text and only the determining message is
		// shown.
		if (acc > 0)
		{
			if (targetUnit != 2) acc *= 3.28083989501312;
			txt += " " + BCUtils.getLabel(R.string.mapAccuracy) + " " + (int)acc + " " + unit;
		}
		statusTextView.setText(txt);

		if (currLocationMarker != null)
		{
			// The previous marker is removed so only the latest position is marked.
			currLocationMarker.remove();
		}

		LatLng latLong = new LatLng(location.getLatitude(), location.getLongitude());

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLong);
		markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
		currLocationMarker = mapView.addMarker(markerOptions);

		// zoom to current position:
		if (mapView != null) {
			mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latLong, 16));
		}
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
        try
		{
			// The last known fix, if any, is shown at once instead of waiting for the first
			// update.
			Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
					mGoogleApiClient);
			if (mLastLocation != null)
			{
				LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(latLng);
				markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
				currLocationMarker = mapView.addMarker(markerOptions);

				if (mapView != null) {
					mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
				}
			}

			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, this);
		}
		catch (SecurityException e)
		{
			BCUtils.showAlert(PostMapLayout.this, BCUtils.getLabel(R.string.locationError), BCUtils.getLabel(R.string.ErrorTitle), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
		}

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// Without a location connection no position can be found, so the screen shows the error
		// and closes once the alert is dismissed.
		BCUtils.showAlert(PostMapLayout.this, BCUtils.getLabel(R.string.locationError), BCUtils.getLabel(R.string.ErrorTitle), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
	}
}
