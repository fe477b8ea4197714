package com.soldanor.ls_proxy;

import java.util.LinkedHashMap;

/**
 * The small map of the listeners of an item or of a monitor, walked in the order they were added.
 */
class MiniMap extends LinkedHashMap {
}
