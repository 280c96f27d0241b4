/*
 * Stand-in for the legacy Places library, which no registry serves: the type of the suggestion
 * filter that DestinationAdapter takes (AutoNavigate passes none).
 */
package com.google.android.gms.location.places;

/**
 * Empty here; the library's filter is made by its Builder and limits suggestions by place type.
 */
public class AutocompleteFilter {
}
