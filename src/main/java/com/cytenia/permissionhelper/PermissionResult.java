/*
 * Callback for a permission request's outcome: granted, denied, or permanently denied.
 */
package com.cytenia.permissionhelper;

public interface PermissionResult {
    void permissionGranted();

    void permissionDenied();

    void permissionForeverDenied();
}
