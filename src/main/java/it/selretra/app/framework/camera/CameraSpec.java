package it.selretra.app.framework.camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import it.selretra.app.bean.MomentDraft;
import it.selretra.app.util.Logger;

import java.util.Arrays;

/**
 * Detects the cameras of this device and guesses which camera took a picture.
 * <p>
 * 1. if there is only one camera on this device, it is straightforward;
 * <p>
 * 2. if there are two cameras and they have different apertures, the aperture of the picture is
 * compared with the apertures of both cameras;
 * <p>
 * 3. if the two cameras have different focal lengths, the focal length of the picture is compared
 * with the focal lengths of both cameras.
 */
public final class CameraSpec {

    /**
     * These are compared with == throughout, which works because the fields and guesses only ever
     * hold these constant objects.
     */
    public static final Integer NONE = 0;
    public static final Integer FRONT = 1;
    public static final Integer REAR = 2;
    /**
     * The tolerances are applied with a strict less-than in approxEqual, so a difference equal to
     * the tolerance counts as different.
     */
    public static final Float FOCAL_TOLERANCE = 0.01f;
    public static final Float APERTURE_TOLERANCE = 0.1f;

    /**
     * {@code focalLengthDiffers} represents if focal lengths of front and rear camera are different
     * <p/>
     * {@code apertureDiffers} represents if apertures of front and rear camera are different
     * <p/>
     * {@code frontCameraId} is front camera id
     * <p/>
     * {@code rearCameraId} is rear camera id
     * <p/>
     * {@code frontFocalLength} is front camera focal length
     * <p/>
     * {@code rearFocalLength} is rear camera focal length
     * <p/>
     * {@code frontAperture} is front camera aperture
     * <p/>
     * {@code rearAperture} is rear camera aperture
     * <p/>
     * {@code singleCameraFacing} is only set when there's only one camera
     */
    private Boolean focalLengthDiffers = false;
    private Boolean apertureDiffers = false;
    private String frontCameraId = null;
    private String rearCameraId = null;
    private Float frontFocalLength = null;
    private Float rearFocalLength = null;
    private Float frontAperture = null;
    private Float rearAperture = null;
    private Integer singleCameraFacing = NONE;
    private String manufacturer = null;
    private String model = null;
    private static CameraSpec instance = null;

    private CameraSpec(Context context) {
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        detectCameras(context);
        Logger.logDebug("CameraSpecService", "Device Specs: make=" + manufacturer + ", model=" + model);
        // singleCameraFacing also stays NONE when detection fails or finds no camera, so this
        // branch then logs nulls.
        if (this.singleCameraFacing != CameraSpec.NONE) {
            // one camera
            Logger.logDebug("CameraSpecService", "Only one camera exists.");
        } else {
            // two cameras
            Logger.logDebug("CameraSpecService", "mFrontCameraFocalLength=" + this.frontFocalLength);
            Logger.logDebug("CameraSpecService", "mRearCameraFocalLength=" + this.rearFocalLength);
            Logger.logDebug("CameraSpecService", "mFrontCameraAperture=" + this.frontAperture);
            Logger.logDebug("CameraSpecService", "mRearCameraAperture=" + this.rearAperture);
        }
    }

    /**
     * Detection runs once, with the first context passed in; later calls return that same result
     * whatever context they pass.
     */
    public static CameraSpec getInstance(Context context) {
        if (instance == null) {
            instance = new CameraSpec(context);
        }
        return instance;
    }

    /**
     * The fields are filled only on API 21 and above. Otherwise both flags stay false, so
     * guessCameraFacing returns NONE whenever the make and model match.
     */
    private void detectCameras(Context context) {
        // android.hardware.camera2 is supported from API level 21
        if (Build.VERSION.SDK_INT >= 21) {
            // get an instance of the CameraManager to query camera devices and supported camera device characteristics
            CameraManager mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // Any exception that escapes the inner handlers ends detection, keeping whatever
            // fields were already set.
            try {
                // get a list of the available camera devices on the system
                String[] cameraIdList;
                try {
                    cameraIdList = mCameraManager.getCameraIdList();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if (cameraIdList.length == 0) {
                    // no camera exists
                    return;
                } else if (cameraIdList.length == 1) {
                    // only one camera.
                    // Not all Android phones have 2 cameras.
                    CameraCharacteristics camChars;
                    try {
                        camChars = mCameraManager.
                                getCameraCharacteristics(
                                        cameraIdList[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    Integer camFacing = camChars.get(CameraCharacteristics.LENS_FACING);
                    // A single camera with any other facing leaves singleCameraFacing at NONE, so
                    // the device is treated as two cameras whose optics match.
                    if (camFacing.equals(CameraCharacteristics.LENS_FACING_BACK)) {
                        this.singleCameraFacing = CameraSpec.REAR;// rear camera
                    } else if (camFacing.equals(CameraCharacteristics.LENS_FACING_FRONT)) {
                        this.singleCameraFacing = CameraSpec.FRONT;// front camera
                    }
                    return;
                } else {
                    // enumerate cameras
                    for (String cameraId : cameraIdList) {
                        CameraCharacteristics camChars;
                        try {
                            camChars = mCameraManager.getCameraCharacteristics(cameraId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                        // see if front / rear facing value is set for this camera object
                        // LENS_FACING:
                        // 0 -> LENS_FACING_FRONT
                        // 1 -> LENS_FACING_BACK
                        // 2 -> LENS_FACING_EXTERNAL
                        Integer camFacing = camChars.get(CameraCharacteristics.LENS_FACING);

                        Integer currentCameraCameraFacing;
                        // A second camera facing the same way ends the scan before the flags are
                        // computed. Both flags stay false, so no guess is ever made from optics.
                        if (camFacing.equals(CameraCharacteristics.LENS_FACING_BACK)) {
                            if (this.rearCameraId != null) {
                                Logger.logWarn("CameraSpecService", "Found two cameras facing back: " + this.rearCameraId + ", " + cameraId);
                                return;
                            }
                            currentCameraCameraFacing = CameraSpec.REAR;
                            this.rearCameraId = cameraId;
                        } else if (camFacing.equals(CameraCharacteristics.LENS_FACING_FRONT)) {
                            if (this.frontCameraId != null) {
                                Logger.logWarn("CameraSpecService", "Found two cameras facing front: " + this.frontCameraId + ", " + cameraId);
                                return;
                            }
                            currentCameraCameraFacing = CameraSpec.FRONT;
                            this.frontCameraId = cameraId;
                        } else {
                            Logger.logWarn("CameraSpecService",
                                    "Camera ID " + cameraId + " returned unknown CameraCharacteristics.LENS_FACING=" + camFacing);
                            continue;
                            // we don't support external cameras
                        }

                        // LENS_INFO_AVAILABLE_FOCAL_LENGTHS:
                        // Available focal lengths for the lens in millimeters.
                        // If optical zoom is not supported, there will only be one value.
                        float[] availFocLength =
                                camChars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                        if (availFocLength == null) {
                            Logger.logWarn("CameraSpecService", "Camera ID " + cameraId + " returned aperture value null. ");
                        } else {
                            // With more than one focal length, the field stays null and focal
                            // length is left out of the comparison.
                            if (availFocLength.length != 1) {
                                Logger.logWarn("CameraSpecService",
                                        "Camera ID " + cameraId + " returned more than one focal lengths: " + Arrays.toString(availFocLength));
                            } else {
                                if (currentCameraCameraFacing == CameraSpec.REAR) {
                                    this.rearFocalLength = availFocLength[0];
                                } else {
                                    this.frontFocalLength = availFocLength[0];
                                }
                            }
                        }
                        // LENS_INFO_AVAILABLE_APERTURES:
                        // If variable aperture is not supported, there will only be one value.
                        float[] availAperture =
                                camChars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
                        if (availAperture == null) {
                            Logger.logWarn("CameraSpecService", "Camera ID " + cameraId + " returned aperture value null. ");
                        } else {
                            // More than one aperture leaves the field null, which keeps
                            // apertureDiffers false.
                            if (availAperture.length != 1) {
                                Logger.logWarn("CameraSpecService",
                                        "Camera ID " + cameraId + " returned more than one apertures: " + Arrays.toString(availAperture));
                            } else {
                                if (currentCameraCameraFacing == CameraSpec.REAR) {
                                    this.rearAperture = availAperture[0];
                                } else {
                                    this.frontAperture = availAperture[0];
                                }
                            }
                        }
                    }

                    // Both facings are needed, e.g. a rear camera plus an external one leaves both
                    // flags false.
                    if (this.frontCameraId == null || this.rearCameraId == null) {
                        return;
                    }

                    // apertureDiffers becomes true only when both apertures are non-null, so
                    // guessCameraFacing can unbox them without null checks.
                    if (this.frontAperture != null && this.rearAperture != null) {
                        // get aperture
                        // if these two cameras have different apertures, we can flag based on apertures
                        if (approxEqual(this.frontAperture, this.rearAperture, CameraSpec.APERTURE_TOLERANCE)) {
                            Logger.logDebug("CameraSpecService", "Both front and rear cameras have same aperture " + this.frontAperture);
                        } else {
                            this.apertureDiffers = true;
                            Logger.logDebug("CameraSpecService", "Different apertures: front=" + this.frontAperture + ", rear=" + this.rearAperture);
                        }
                    }
                    // The same rule applies here: focalLengthDiffers is true only when both focal
                    // lengths are known.
                    if (this.frontFocalLength != null && this.rearFocalLength != null) {
                        if (approxEqual(this.frontFocalLength, this.rearFocalLength, CameraSpec.FOCAL_TOLERANCE)) {
                            Logger.logDebug("CameraSpecService", "Both front and rear cameras have same focal lengths " + this.frontFocalLength);
                        } else {
                            this.focalLengthDiffers = true;
                            Logger.logDebug("CameraSpecService", "Different focal lengths: front=" + this.frontFocalLength + ", rear=" + this.rearFocalLength);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For example, apertures 1.8 and 2.0 differ by 0.2, which is not below 0.1, so they differ.
     * Focal lengths 4.20 and 4.205 differ by 0.005, which is below 0.01, so they are equal.
     */
    private static Boolean approxEqual(float left, float right, float tolerance) {
        return Math.abs(left - right) < tolerance;
    }

    /**
     * Returns {@link #NONE} if the make or model of the EXIF data differs from this device's.
     * <p/>
     * Otherwise guesses the camera from the single camera facing, or from the aperture and the
     * focal length in the EXIF data.
     */
    public final Integer guessCameraFacing(MomentDraft exif) {
        // make is compared with the device manufacturer and model with the device model, ignoring
        // case. A null value skips that check rather than failing it.
        String make = exif.make;
        String model = exif.model;
        Integer tentativeGuess;
        // We should find a tag indicating camera make and model
        if (make != null && !make.toLowerCase().equals(
                this.manufacturer.toLowerCase())) {
            tentativeGuess = CameraSpec.NONE;
        } else if (model != null && !model.toLowerCase().equals(
                this.model.toLowerCase())) {
            tentativeGuess = CameraSpec.NONE;
        } else {
            // With one camera the optics are never consulted.
            if (this.singleCameraFacing != CameraSpec.NONE) {
                // the device has only one camera, so it is the one
                tentativeGuess = this.singleCameraFacing;
            } else {
                if (!this.focalLengthDiffers
                        && !this.apertureDiffers) {
                    // Can't tell focal length or aperture. Right now we can't tell which camera is which
                    tentativeGuess = CameraSpec.NONE;
                } else {
                    // Check aperture first, then focal length
                    tentativeGuess = null;
                    // The aperture is parsed as a float, and a non-numeric value throws
                    // NumberFormatException out of this method. A null aperture or matching
                    // apertures skip this step and leave tentativeGuess null.
                    String apertureString = exif.aperture;
                    if (apertureString != null) {
                        if (this.apertureDiffers) {
                            // different aperture values
                            Float apertureFloat = Float.valueOf(apertureString);
                            if (approxEqual(apertureFloat, this.frontAperture, CameraSpec.APERTURE_TOLERANCE)) {
                                // can be flagged as front camera
                                tentativeGuess = CameraSpec.FRONT;
                            } else if (approxEqual(apertureFloat, this.rearAperture, CameraSpec.APERTURE_TOLERANCE)) {
                                // can be flagged as rear camera
                                tentativeGuess = CameraSpec.REAR;
                            } else {
                                Logger.logDebug("CameraSpecService", exif.noteId + ": aperture does not match either front or rear camera.");
                                // An aperture mismatch returns at once, so the focal length is not
                                // checked.
                                return CameraSpec.NONE;
                            }
                        }
                    }
                    // The focal length is parsed under the same NumberFormatException rule.
                    String focalLengthString = exif.focalLength;
                    if (focalLengthString != null) {
                        if (this.focalLengthDiffers) {
                            // different focal length values
                            Float focalLengthFloat = Float.valueOf(focalLengthString);
                            if (approxEqual(focalLengthFloat, this.frontFocalLength, CameraSpec.FOCAL_TOLERANCE)) {
                                // can be flagged as front camera
                                if (tentativeGuess == null || tentativeGuess == CameraSpec.FRONT) {
                                    tentativeGuess = CameraSpec.FRONT;
                                } else {
                                    Logger.logDebug("CameraSpecService", "tentativeGuess mismatches.");
                                    tentativeGuess = CameraSpec.NONE;
                                }
                            } else if (approxEqual(focalLengthFloat, this.rearFocalLength, CameraSpec.FOCAL_TOLERANCE)) {
                                // can be flagged as rear camera
                                if (tentativeGuess == null || tentativeGuess == CameraSpec.REAR) {
                                    tentativeGuess = CameraSpec.REAR;
                                } else {
                                    Logger.logDebug("CameraSpecService", "tentativeGuess mismatches.");
                                    tentativeGuess = CameraSpec.NONE;
                                }
                            } else {
                                Logger.logDebug("CameraSpecService", exif.noteId + ": focal length does not match either front or rear camera.");
                                // Unlike an aperture mismatch, this replaces any aperture-based
                                // guess with NONE instead of returning.
                                tentativeGuess = CameraSpec.NONE;
                            }
                        }
                    }
                }
            }
        }
        // This is null when neither check applied, e.g. a null aperture and a null focal length,
        // so callers must handle null as well as NONE.
        return tentativeGuess;
    }

}
