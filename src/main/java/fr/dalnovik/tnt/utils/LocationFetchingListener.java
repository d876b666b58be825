package fr.dalnovik.tnt.utils;

import android.location.Location;

/**
 * Listener methods called when a location is found or could not be found.
 */
public interface LocationFetchingListener {
    /**
     * Gets the fetched location. onLocationNotFound is the callback for the failure case.
     */
    void onLocationFound(Location location);
    void onLocationNotFound();
}
