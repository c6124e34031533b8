package com.tordabex.run;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzs;
import com.google.android.gms.auth.api.signin.internal.zzu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;

/**
 * Stand-in for the Google sign-in service of the launcher's Play services (not the real one): the
 * binding the Play services library makes (action com.google.android.gms.auth.api.signin.service.START)
 * gets its service broker, which hands out the sign-in service; that answers sign-out and revoke-access
 * with success, a round trip later on the main thread. The account itself is forgotten by the
 * library's own local storage. Written from the library's client side (play-services-auth 16.0.1),
 * with only what those two calls use.
 */
final class PlayServicesSignIn extends IGmsServiceBroker.Stub {

    private final Handler device = new Handler(Looper.getMainLooper());

    /** The sign-in service, found by the library under its descriptor in the broker's answer. */
    private final IBinder signIn = new Binder() {
        {
            attachInterface(new zzu() {
                @Override
                public void zzc(zzs callbacks, GoogleSignInOptions options) {
                    throw new UnsupportedOperationException("silent sign-in is not part of this stand-in");
                }

                @Override
                public void zzd(zzs callbacks, GoogleSignInOptions options) { // sign-out
                    later(() -> callbacks.zze(Status.RESULT_SUCCESS));
                }

                @Override
                public void zze(zzs callbacks, GoogleSignInOptions options) { // revoke access
                    later(() -> callbacks.zzf(Status.RESULT_SUCCESS));
                }

                @Override
                public IBinder asBinder() {
                    return signIn;
                }
            }, "com.google.android.gms.auth.api.signin.internal.ISignInService");
        }
    };

    @Override
    public void getService(IGmsCallbacks callbacks, GetServiceRequest request) {
        later(() -> callbacks.onPostInitComplete(ConnectionResult.SUCCESS, signIn, null));
    }

    private interface Answer {
        void send() throws RemoteException;
    }

    /** An answer reaches the library a round trip later, on the main thread. */
    private void later(Answer answer) {
        device.post(() -> {
            try {
                answer.send();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
