/*
 * Holds a growable, synchronized list of arbitrary objects.
 */
package com.utils.net;

import java.util.Vector;

public class HttpRequestData {

    public Vector<Object> data = new Vector<>();
}
