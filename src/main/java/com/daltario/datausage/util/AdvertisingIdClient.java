/*
 * Runs one blocking binder request on a named background thread. requestId binds to the service by
 * action and explicit package, waits for the binder through a queue, sends a descriptor-tagged
 * request and unbinds whatever happens. getAdvertisingId wraps the returned string in AdInfo, or
 * hands any exception to the Listener.
 */
package com.daltario.datausage.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Gets the advertising id from the advertising-id service of Google Play services: binds to it,
 * asks for the id over the binder and unbinds, off the main thread. The result goes to a Listener,
 * on that background thread.
 */
public class AdvertisingIdClient {

	private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String SERVICE_PACKAGE = "com.google.android.gms";
	/** Interface token and transaction code of the service's id request. */
	public static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	public static final int TRANSACTION_GET_ID = 1;
	/**
	 * requestId waits at most this many seconds for onServiceConnected, then gives up with an
	 * IOException.
	 */
	private static final long BIND_TIMEOUT_SECS = 10;

	public interface Listener {
		void onAdvertisingIdClientFinish(AdInfo adInfo);
		void onAdvertisingIdClientFail(Exception exception);
	}

	public static final class AdInfo {
		private final String id;

		AdInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * The application context keeps the background thread from holding on to an activity; the
	 * listener gets exactly one of its two callbacks, on that thread, not the caller's.
	 */
	public static void getAdvertisingId(Context context, final Listener listener) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdInfo adInfo;
				try {
					// Every exception, including an interrupt while waiting for the binder, ends
					// in onAdvertisingIdClientFail rather than escaping the thread.
					adInfo = new AdInfo(requestId(appContext));
				} catch (Exception e) {
					listener.onAdvertisingIdClientFail(e);
					return;
				}
				listener.onAdvertisingIdClientFinish(adInfo);
			}
		}, "AdvertisingIdClient").start();
	}

	/**
	 * Blocks until the binder arrives, so it must stay off the main thread: onServiceConnected is
	 * delivered there, and blocking it would leave the poll to time out.
	 */
	private static String requestId(Context context) throws Exception {
		// Hands the binder from the connection callback to the waiting thread; wrapping it in an
		// array lets even a null binder be queued, since LinkedBlockingQueue rejects null
		// elements.
		final BlockingQueue<IBinder[]> binders = new LinkedBlockingQueue<IBinder[]>();
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binders.offer(new IBinder[] { service });
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
		// When binding is refused nothing was bound, so the exception is thrown before the try
		// whose finally unbinds.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			throw new IOException("Advertising id service not available");
		try {
			IBinder[] binder = binders.poll(BIND_TIMEOUT_SECS, TimeUnit.SECONDS);
			// A null array means the timeout passed without a connection.
			if (binder == null || binder[0] == null)
				throw new IOException("No binder from the advertising id service");
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				// The interface token must match the descriptor the service checks before it
				// handles the transaction.
				data.writeInterfaceToken(SERVICE_DESCRIPTOR);
				binder[0].transact(TRANSACTION_GET_ID, data, reply, 0);
				// Throws if the service wrote an exception into the reply, so readString is
				// reached only on success.
				reply.readException();
				return reply.readString();
			} finally {
				// Both parcels go back to the pool even when transact or readException throws.
				reply.recycle();
				data.recycle();
			}
		} finally {
			context.unbindService(connection);
		}
	}
}
