/*
 * Callback that ParcelUpdater calls after each parcel it has updated and saved.
 */
package fr.dalnovik.tnt.webservice;

public interface OnParcelUpdatedListener {

	/** METHOD CALLED EVERY TIME A PARCEL HAS BEEN UPDATED
	 * @param currentProgress The number of parcel viewed during the updated
	 */
	public void onParcelUpdated(int currentProgress);

}
