/*
 * Sends one remote request for CastRemoteDisplayClient. A zzx callback wraps the task source and
 * the display client, and goes to zzi on the connected client's service with a value zzff derives
 * from the client's context.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.internal.cast.zzeu;
import com.google.android.gms.internal.cast.zzez;
import com.google.android.gms.internal.cast.zzff;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzz implements RemoteCall {
    private final CastRemoteDisplayClient zza;
    
    zzz(CastRemoteDisplayClient clientInstance) {
        zza = clientInstance;
    }

    @Override
    public final void accept(Object service, Object callback) {
        final TaskCompletionSource taskCompSource = (TaskCompletionSource) callback;
        // Both casts throw ClassCastException if the framework passes other types.
        final BaseGmsClient clientService = (zzeu) service;
        zzx requestCallback = new zzx(zza, taskCompSource);
        ((zzez) clientService.getService()).zzi(requestCallback, zzff.zza(clientService.getContext()));
    }
}
