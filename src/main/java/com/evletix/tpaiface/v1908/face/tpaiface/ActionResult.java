/*
 * Holds a single nullable success flag, which stays null until a value is given.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

public class ActionResult {
    public Boolean success = null;

    public ActionResult() {
    }

    public ActionResult(Boolean success) {
        this.success = success;
    }

}
