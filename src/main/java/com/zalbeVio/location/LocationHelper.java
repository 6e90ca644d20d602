/*
 * Wraps a Google Play services client bound to the fused location API. A caller registers a
 * listener, calls connect(), and when the client reports a connection the listener is told; after
 * that, getCurrentLocation reads the last known fix. Register the listener before connecting, or
 * the single onConnected call can pass unseen.
 */
package com.zalbeVio.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationHelper implements
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private GoogleApiClient mGoogleApiClient;
	private OnConnectedListener onConnectedListener;
	
	public LocationHelper(Context context)
	{
		mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}
	
	public void connect()
	{
		mGoogleApiClient.connect();
	}
	
	public Location getCurrentLocation()
	{
		// Call only after onConnected; the result is null when no fix is known yet.
		return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
	}
	@Override
	public void onConnected(Bundle connectionHint)
	{
		if (onConnectedListener != null)
			onConnectedListener.onConnected();
	}
	
	/**
	 * Suspension and failure do nothing here, so the listener hears only of a successful
	 * connection.
	 */
	@Override
	public void onConnectionSuspended(int cause)
	{
	
	}
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
	
	}
	public void setOnConnectedListener(OnConnectedListener onConnectedListener)
	{
		this.onConnectedListener = onConnectedListener;
	}
	
	public interface OnConnectedListener
	{
		void onConnected();
	}
}
