/*
 * Holds the text of one caption in a single public field.
 */
package com.evletix.tpaiface_doublerecording;

public class Caption {
    public String caption_text;
}
