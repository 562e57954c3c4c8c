/*
 * Named ArrayList of IDCard entries with no behaviour of its own.
 */
package com.evletix.tpaiface_doublerecording;

import java.util.ArrayList;

public class IDCardList extends ArrayList<IDCard> {
}
