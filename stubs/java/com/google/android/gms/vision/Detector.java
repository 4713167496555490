// Stand-in for play-services-vision's Detector (not served): the base of detectors that turn a Frame into results keyed by id.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public abstract SparseArray<T> detect(Frame frame);

    /** Whether the detector can do its work; a detector that cannot returns no results. */
    public abstract boolean isOperational();
}
