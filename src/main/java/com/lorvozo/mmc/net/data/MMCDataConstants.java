/*
 * Shared data-type constants, currently just the type name "service".
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;

public interface MMCDataConstants extends Serializable {

	public static final String TYPE_SERVICE = "service";
}
