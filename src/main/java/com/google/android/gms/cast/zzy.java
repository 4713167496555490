/*
 * Implements the zzex callbacks so that each of the five overridden methods throws
 * UnsupportedOperationException. Nothing is recorded or forwarded, so any invocation fails right
 * away at the caller.
 */
package com.google.android.gms.cast;

import android.view.Surface;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.internal.cast.zzex;

// Stub callback: every operation is rejected.
class zzy extends zzex {
    @Override
    public void zze(boolean flag, ApiMetadata metadata) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void zzb(int first, int second, Surface surface, ApiMetadata metadata) {
        throw new UnsupportedOperationException();
    }

    /**
     * The byte array argument is never read, and construction sets no state.
     */
    zzy(byte[] unused) {
    }

    @Override
    public void zzf(ApiMetadata metadata) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzc(ApiMetadata metadata) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzd(int value, ApiMetadata metadata) {
        throw new UnsupportedOperationException();
    }
}
