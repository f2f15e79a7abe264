/*
 * Performs one blocking binder call against a bound service and reports the string it returns.
 * read binds, waits for the main-thread connection callback to hand over the binder through a
 * one-slot queue, then calls transact and always unbinds in finally. Failures map to codes: -1
 * when no service matches, -2 when none connects in time, -3 for a remote, interrupt or runtime
 * error. transact writes the interface token and then the string arguments in order, so every
 * helper's argument list must match its service's method. serviceIntent builds the intent each
 * helper passes in.
 */
package com.zeus.oaid.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.zeus.oaid.OnOaidCallback;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the OAID from a maker's identifier service: binds to it, calls one method of its binder
 * interface (descriptor + transaction code, string arguments first) and unbinds. Runs on the
 * caller's (background) thread and waits at most 5 s for the service.
 */
final class OaidServiceBinder {

    private static final long BIND_TIMEOUT_SECONDS = 5;

    private OaidServiceBinder() {
    }

    static void read(Context context, Intent intent, String descriptor, int code, OnOaidCallback callback,
                     String... args) {
        // One slot is enough for one binder, and offer never blocks the main-thread callback; a
        // repeated connect is simply dropped.
        final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    queue.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Starts false so finally unbinds only a connection that was actually bound.
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                callback.onFailed(-1, "service not found: " + intent);
                return;
            }
            // Connection callbacks arrive on the main thread, so calling read on the main thread
            // would always wait the full 5 s and fail with -2.
            IBinder binder = queue.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                callback.onFailed(-2, "service not connected: " + intent);
                return;
            }
            callback.onSuccess(transact(binder, descriptor, code, args));
        } catch (InterruptedException | RemoteException | RuntimeException e) {
            // Also covers a SecurityException from binding or calling a protected service.
            callback.onFailed(-3, String.valueOf(e));
        } finally {
            if (bound) {
                context.unbindService(connection);
            }
        }
    }

    private static String transact(IBinder binder, String descriptor, int code, String... args)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must match the descriptor the service checks, or the call fails remotely.
            data.writeInterfaceToken(descriptor);
            for (String arg : args) {
                data.writeString(arg);
            }
            binder.transact(code, data, reply, 0);
            // Rethrows an exception the service reported, before any string is read.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels are returned to the pool even when the call throws.
            data.recycle();
            reply.recycle();
        }
    }

    static Intent serviceIntent(String action, String packageName, String className) {
        // A null action gives an intent addressed only by component or package.
        Intent intent = action == null ? new Intent() : new Intent(action);
        // With a class name the component is explicit; otherwise only the package is set and the
        // action selects the service.
        if (className != null) {
            intent.setClassName(packageName, className);
        } else {
            intent.setPackage(packageName);
        }
        return intent;
    }
}
