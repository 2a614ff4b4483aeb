// Stand-in for Google's MarkerOptions: keeps a marker's place and words for the GoogleMap stand-in.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    /**
     * These values sit in public fields here, while Google's MarkerOptions gives them through
     * getPosition(), getTitle() and getSnippet().
     */
    public LatLng position;
    public String title;
    public String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
