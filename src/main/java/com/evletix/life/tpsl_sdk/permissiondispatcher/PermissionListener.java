package com.evletix.life.tpsl_sdk.permissiondispatcher;

/**
 * A listener you can add to a permission request.
 * There are two callback methods, one for permission granted, one for permission denied.
 */

public interface PermissionListener {

    /**
     * Also called directly, without any dialog, when nothing needs requesting.
     */
    void permissionGranted();
    void permissionDenied();
}
