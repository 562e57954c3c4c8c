/*
 * Records one ID card reading: success flag, card side and holder details.
 */
package com.evletix.tpaiface_doublerecording;

public class IDCard {
    public boolean isSuccess = false;
    public boolean front = true;//true正面/false反面
    public Person person = new Person();
}
