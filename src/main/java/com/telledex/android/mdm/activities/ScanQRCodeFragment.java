/*
 * Scans a QR code and passes its text to the host activity through OnQRCodeScannedListener. When
 * PreferenceEdit reports Play Services, a Mobile Vision barcode detector feeds a CameraSource that
 * draws into a SurfaceView. Without Play Services, or when the detector is not operational, a
 * ZXing IntentIntegrator scan runs instead and its result arrives in onActivityResult.
 * onActivityCreated finds the view and reads the flag before onResume builds a fresh camera
 * pipeline. onPause stops the camera and onDestroy releases it, and a resume after onStop pops the
 * back stack.
 */
package com.telledex.android.mdm.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.controller.PreferenceEdit;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanQRCodeFragment extends Fragment {
    public final static String TAG = ScanQRCodeFragment.class.getName();
    private Logger logger = LoggerFactory.getLogger(ScanQRCodeFragment.class);
    private Context context;
    /**
     * The host activity, cast in onAttach; it receives every scanned text.
     */
    private OnQRCodeScannedListener launchActivity;
    private SurfaceView cameraView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceHolder.Callback cameraViewCallback;
    /**
     * Read from PreferenceEdit in onActivityCreated; the default false selects the ZXing scan in
     * onResume.
     */
    boolean playServicesAvailable = false;
    boolean logLifecyle = true;
    /**
     * Set in onStop; each later onResume then pops the back stack.
     */
    boolean onStopCalled = false;

    public ScanQRCodeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement OnQRCodeScannedListener, otherwise this cast throws
        // ClassCastException at attach time.
        launchActivity = (OnQRCodeScannedListener) context;

    }


    @Override
    public void onResume() {
        super.onResume();
        if (playServicesAvailable) {
            initCameraAndBarcodeScanner();
            // Once the fragment has been stopped, returning to it pops the top back stack entry;
            // the camera set up just above is stopped again in onPause.
            if (onStopCalled) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else {
            initiateAlternativeQRcodeScan();
        }
    }


    // Fallback scan through the ZXing intent integration
    private void initiateAlternativeQRcodeScan() {
        // Limits the scan to QR codes; the result comes back through this fragment's
        // onActivityResult.
        IntentIntegrator.forSupportFragment(this)
                .setPrompt(getString(R.string.scanqrcode_hint)).setDesiredBarcodeFormats(java.util.Collections.singleton(IntentIntegrator.QR_CODE))
                .initiateScan();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.scan_qr_code_fragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupView();
        hideVirtualKeyboard();
        // Read after setupView and before onResume, which branches on it.
        this.playServicesAvailable = PreferenceEdit.getInstance(getActivity()).getPlayServicesInstalled();
    }


    private void hideVirtualKeyboard() {
        // Only hide the keyboard if some view has focus:
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Removing the callback first keeps a later surfaceCreated from restarting the camera
        // while paused; the detector and source stay allocated until the next resume or onDestroy.
        if (cameraView != null && cameraView.getHolder() != null) {
            cameraView.getHolder().removeCallback(cameraViewCallback);
        }
        if (cameraSource != null) {
            cameraSource.stop();
        }
        super.onPause();
    }

    private void initCameraAndBarcodeScanner() {
        // Any detector and camera source left from an earlier resume are released, so each resume
        // builds fresh ones.
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
        barcodeDetector =
                new BarcodeDetector.Builder(getContext())
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();
        // A detector that is not operational switches to the ZXing scan, and no camera source is
        // built.
        if (barcodeDetector.isOperational()) {
            logger.info("Barcode detector operator is operational");
            cameraSource = new CameraSource.Builder(getContext(), barcodeDetector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setAutoFocusEnabled(true)
                    .setRequestedFps(30.0f)
                    .build();
        } else {
            logger.error("Barcode detector is NOT OPERATIONAL");
            initiateAlternativeQRcodeScan();
            return;
        }
        if (cameraSource == null) {
            logger.info("CameraSource.Builder returned null. QR-Code scan failed.");
            return;
        }
        cameraViewCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without camera permission the camera is not started and no detections
                    // arrive; no permission is requested here.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        logger.error("Camera permission not granted, returning");
                        return;
                    }
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException ie) {
                    logger.error("Camera could not be initialised while trying to scan QR-Code");
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (cameraSource != null) {
                    cameraSource.stop();
                }
            }
        };
        cameraView.getHolder().addCallback(cameraViewCallback);
        // addCallback does not report a surface that already exists, so surfaceCreated is called
        // directly to start the camera on it.
        if (cameraView.getHolder().getSurface() != null && cameraView.getHolder().getSurface().isValid()) {
            cameraViewCallback.surfaceCreated(cameraView.getHolder());
        }

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> detectedItems = detections.getDetectedItems();

                // Each batch of detections with at least one code passes the first code's
                // displayValue to the host, so a code held in view can be reported more than once.
                if (detectedItems.size() != 0) {

                    String readBarcode = detectedItems.valueAt(0).displayValue;
                    logger.info("scanned QR-Code:" + readBarcode);

                    launchActivity.onQrCodeScanned(readBarcode);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        onStopCalled = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera source that onPause only stopped.
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void setupView() {
        // Must run after onCreateView, since getView() is null before then.
        cameraView = (SurfaceView) getView().findViewById(R.id.camera_view);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that are not the integrator's, and
        // those results are ignored. Null contents mean the scan was cancelled, and the host then
        // receives an empty string.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
                launchActivity.onQrCodeScanned("");
            } else {
                launchActivity.onQrCodeScanned(scanResult.getContents());
            }
        }
    }

    public interface OnQRCodeScannedListener {
        public void onQrCodeScanned(String string);
    }
}
