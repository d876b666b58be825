/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package fr.dalnovik.tnt;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="fr.dalnovik.tnt.permission.C2D_MESSAGE";
	}
}
