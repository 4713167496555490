// Stand-in for play-services-vision's Landmark (not served): a point of a face (eye, nose, mouth...) and its type.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {

    private final PointF position;
    private final int type;

    public Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
