// Stand-in for Google's PolylineOptions: keeps a line's points, width and colour for the GoogleMap
// stand-in.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    public final List<LatLng> points = new ArrayList<>();
    /**
     * Width and colour start at 0 here, while Google's PolylineOptions defaults to a 10-pixel
     * width and opaque black.
     */
    public float width;
    public int color;

    public PolylineOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng latLng : latLngs) points.add(latLng);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
