/*
 * Stand-in for Play services vision's CameraSource (a camera device API no registry serves).
 * There is no camera here: start fails with an IOException.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Building works as in the library, but start always throws IOException, where Play services opens
 * the camera and feeds its frames to the detector; stop does nothing.
 */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;

    private final Detector<?> detector;
    private final int facing;
    private final boolean autoFocusEnabled;
    private final float requestedFps;

    private CameraSource(Detector<?> detector, int facing, boolean autoFocusEnabled, float requestedFps) {
        this.detector = detector;
        this.facing = facing;
        this.autoFocusEnabled = autoFocusEnabled;
        this.requestedFps = requestedFps;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        throw new IOException("No camera available");
    }

    public void stop() {
    }

    public void release() {
        detector.release();
    }

    public static class Builder {

        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;
        private boolean autoFocusEnabled;
        private float requestedFps = 30.0f;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            this.autoFocusEnabled = autoFocusEnabled;
            return this;
        }

        public Builder setRequestedFps(float requestedFps) {
            this.requestedFps = requestedFps;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, facing, autoFocusEnabled, requestedFps);
        }
    }
}
