/*
 * Typed ArrayList of Person entries that adds no methods.
 */
package com.evletix.tpaiface_doublerecording;

import java.util.ArrayList;

public class PersonList extends ArrayList<Person> {
}
