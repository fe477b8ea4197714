/*
 * Image entry that carries only NamedData state. Its name keys Item's imagesByName.
 */
package com.lorvozo.mmc.net.data;

import java.io.Serializable;

public class ItemImage extends NamedData implements Serializable {
}
