package com.lorvozo.android.lang;

/**
 * A type-safe ennumeration used to represent the possible state
 * of a variable that can have 3 different values otherwise to the 
 *  null object.
 * 
 */
public enum ThreeState {

	/**
	 *  State is TRUE.
	 */
	TRUE,

	/**
	 * State is FALSE.
	 */
	FALSE,

	/**
	 * State is unknown/undefined.
	 */
	UNDEFINED;
}
