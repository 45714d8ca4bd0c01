package com.daltario.datausage.util;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

/**
 * Stand-in for the advertising-id service of Google Play services (an ad service, not rebuilt
 * here). It is the IBinder that a test hands to Robolectric for AdvertisingIdClient's bind: it
 * answers the id request with an id drawn at random once per stand-in, as a device keeps one
 * until the user resets it. Without it, the bind brings no binder and the client reports failure.
 */
public class AdvertisingIdServiceStandIn extends Binder {
	private final String id = UUID.randomUUID().toString();

	public String getId() {
		return id;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != AdvertisingIdClient.TRANSACTION_GET_ID)
			return super.onTransact(code, data, reply, flags);
		data.enforceInterface(AdvertisingIdClient.SERVICE_DESCRIPTOR);
		reply.writeNoException();
		reply.writeString(id);
		return true;
	}
}
