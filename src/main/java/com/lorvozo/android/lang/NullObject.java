package com.lorvozo.android.lang;

/**
 * An object that represents a null value.
 */
public final class NullObject {

}
