/*
 * Lists which directions the device's cameras face, as back and front strings, and stores that
 * list in the shared user environment entity before notifying the listener. On Android 10 and
 * later, camera characteristics are read only with CAMERA permission. A missing camera service, a
 * missing permission or a camera without a lens-facing value switches the whole result to
 * setDefault. A CameraAccessException reports onError, and the list gathered so far is then still
 * stored and reported.
 */
package jp.lorsabex.fraud.sdk.functions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.lorsabex.fraud.sdk.UserEnvEntity;
import jp.lorsabex.fraud.sdk.UserEnvEntityManager;

public class Camera extends Function {
    public static final String FUNCTION_ID = "Camera";

    private Context mContext;
    private OnGetDataListener mListener;

    public Camera(Context context, Function.OnGetDataListener listener) {
        super(FUNCTION_ID);
        mContext = context;
        mListener = listener;
    }

    @Override
    public void getData() {
        // Stays empty when no camera ids exist, so a device with no cameras stores an empty list
        // rather than null.
        List<String> positions = new ArrayList<>();

        CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            setDefault();
            return;
        }
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    } else {
                        characteristics = null;
                    }
                } else {
                    characteristics = cameraManager.getCameraCharacteristics(cameraId);
                }
                if (characteristics == null) {
                    // Returns at once, discarding positions already found for earlier cameras.
                    setDefault();
                    return;
                }
                Integer cameraDirection = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraDirection == null) {
                    setDefault();
                    return;
                }
                // Compares the unboxed Integer with the int constant; external lenses match
                // neither and add nothing.
                if (cameraDirection == CameraCharacteristics.LENS_FACING_BACK) {
                    positions.add("back");
                } else if (cameraDirection == CameraCharacteristics.LENS_FACING_FRONT) {
                    positions.add("front");
                }
            }
        } catch (CameraAccessException e) {
            mListener.onError(FUNCTION_ID, e.toString());
        }

        UserEnvEntity userEnv = UserEnvEntityManager.getUserEnvEntityInstance();
        // One rear and one front camera give the list back, front in camera id order.
        userEnv.setCamera(positions);

        mListener.onGetData(FUNCTION_ID);
    }

    @Override
    public void setDefault() {
        UserEnvEntityManager.getUserEnvEntityInstance().setCamera(null);
        mListener.onGetData(FUNCTION_ID);
    }
}
