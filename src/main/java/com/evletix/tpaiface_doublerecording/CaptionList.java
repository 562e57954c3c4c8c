/*
 * Named list type for Caption objects with plain ArrayList behaviour.
 */
package com.evletix.tpaiface_doublerecording;

import java.util.ArrayList;

public class CaptionList extends ArrayList<Caption> {
}
