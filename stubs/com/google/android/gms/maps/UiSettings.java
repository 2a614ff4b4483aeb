// Stand-in for Google's UiSettings: the map's controls are not drawn here.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Ignores the flag, while Google's UiSettings shows or hides the map's zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
