/*
 * Declares an empty class with no fields or methods.
 */
package fr.dalnovik.tnt.utils;

public class LocationManager
{
}
