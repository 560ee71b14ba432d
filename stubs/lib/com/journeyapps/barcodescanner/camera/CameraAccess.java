/*
 * Not part of zxing-android-embedded (which is served): CameraInstance keeps getCameraManager()
 * protected, and the app's minified build reached it from outside the package. This helper, in the
 * library's package, hands the capture screen the android.hardware.Camera behind a preview.
 */
package com.journeyapps.barcodescanner.camera;

import android.hardware.Camera;

public final class CameraAccess {

    private CameraAccess() {
    }

    /** The open camera, or null while the preview has none. */
    public static Camera getCamera(CameraInstance instance) {
        CameraManager manager = instance.getCameraManager();
        return manager == null ? null : manager.getCamera();
    }
}
