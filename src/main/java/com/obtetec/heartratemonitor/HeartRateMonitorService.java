package com.obtetec.heartratemonitor;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HeartRateMonitorService extends Service {

//////////////
// Constants:
//////////////

    /** Preferences name */
    public static final String PREFERENCES_NAME = "HeartRateMonitorPreferences";

    /** Profile number: default */
    private static final int DEFAULT_PROF_NUM = -1;

    /** Maximum stored measurements: 100 */
    private static final int STATISTIC_MAX_NUM = 100;

    /** Application wake lock tag: HeartRateMonitorWidgetWakeLockTag */
    public static final String applWakeLockTag = "HeartRateMonitorWidgetWakeLockTag";


//////////////////////////////////////////
// Service-specific variables and objects
//////////////////////////////////////////

    /** Service created or not */
    private boolean isServiceCreated = false;

    /** Executor service to run widgets update thread */
    private ExecutorService es = null;

    /** Widgets update Runnable-class object */
    private UpdateDesignRun updateDesignRun = null;


//////////////////
// Camera-related
//////////////////

    /** Gradient matrix in X direction: image is divided into 16x16 regions and each region keeps related value */
    private final int gradMatrixX = 16;
    /** Gradient matrix in Y direction: image is divided into 16x16 regions and each region keeps related value */
    private final int gradMatrixY = 16;
    /** Target preview size 80x160 */
    private final int targetPreviewSizeSq = 80 * 160;
    /** Gradient matrix size: 16x16 regions */
    private final int gradMatrixSize = (gradMatrixX * gradMatrixY);
    /** Ignore bounds: true - ignore, false - process */
    private final boolean ignoreBounds = true;
    /** Gradient matrix array: current image */
    private int gradMatrixCur[] = new int[gradMatrixSize];
    /** Gradient matrix array: previous image */
    private int gradMatrixPrev[] = new int[gradMatrixSize];
    /** Gradient matrix array: difference between the current and the previous images
     *  (identifies changed regions between 2 images according to the gradient matrix covered by the camera) */
    private int gradMatrixDelta[] = new int[gradMatrixSize];

    /** Action zone detection matrix array: association of each block from the gradient matrix to a detected action zone (identification number)
     *  (0 - make no action zone) */
    private int actionZoneDetMatrix[] = new int[gradMatrixSize];

    /** Action zone detection weight array: size of each detected action zone is identified by the number of blocks it consists of
     *  (index of each cell in the array indicates the identification number of the appropriate action zone from the action zone detection matrix) */
    private int actionZoneDetWeight[] = new int[gradMatrixSize];

    /** Action zone detection sign array (1 - processed action zone from lighter to darker color, -1 - processed action zone from darker to lighter color) */
    private int actionZoneDetSign[] = new int[gradMatrixSize];

    /** Detection threshold: absolute color brightness difference between current and previous images value per region (from 1 to 255) */
    private final int detectionThreshold = 1;
    /** Detection percent: percent from whole image to be detection zone for action (from 0 to 100) */
    private final int detectionPercent = 8;

    /** Neighbor delta threshold: absolute color brightness difference between neighbor zones */
    private final int neighborDeltaThreshold = 40;

    /** Event detection threshold minimum, ms (200 = 300bpm) */
    private final int eventDetectionThresholdMinMS = 200;

    /** Event detection threshold maximum, ms (3000 = 20bpm) */
    private final int eventDetectionThresholdMaxMS = 3000;

    /** Event minimum number threshold (3) */
    private final int eventMinNumberThreshold = 3;

    /** Event maximum dispersion percent from the average event period */
    private final int eventMaxDispersionPercent = 50;

    /** Noise counter threshold */
    private final int noiseCntThreshold = 10;

    /** Detector initialization flag: true - re-initialized, false - ready
     *  (there are two reasons for the detector re-initialization:
     *  1. The camera has just been switched on;
     *  2. The picture in regions dramatically changed = smth has been changed in the frame
     *  (some other background or new object is present, probably partially, or out of light...)
     *  */
    private boolean detectorInitialization = true;

    /** Detection sign from the last camera callback iteration
     * (1 - processed action zone from lighter to darker color, -1 - processed action zone from darker to lighter color) */
    private int lastDetectionSign = 0;

    /** Event last time */
    private long lastEventTimeMS = 0;

    /** First event found flag */
    private boolean isFirstEventFound = false;

    /** Event history list */
    private final int eventListSize = 32;
    /**
     * Zero entries mark empty slots. eventListPos is the next slot to write.
     */
    private int eventList[] = new int[eventListSize];
    private int eventListPos = 0;

    /** Event rate, calculated for the last series of events (-1 - no value) */
    private int eventRateCalculated = -1;

    /** Last event rate, ready to save in DB */
    private int lastEventRate = -1;

    /** Event noise */
    private int noiseCnt = 0;

    /** Last event rate saved in DB flag: true - saved, false - not saved */
    private boolean lastEventRateSaved = false;

    /** Last event noisy flag: true - noisy measurement, false - good measurement */
    private boolean lastEventNoisy = false;

    /** Measuring start time */
    private long measuringStartTimeMS = -1;

    /** Measuring infinite mode */
    private boolean isMeasuringInfinite = false;

    /** Measuring maximum time before shut-off, ms (default = 15sec) */
    private long measuringMaxTimeMS = 15000;

    /** Camera object */
    private Camera deviceCamera = null;

    /** Widget Intent data */
    private Intent widgetIntentData = null;

    /** Widget PendingIntent */
    private PendingIntent widgetPendingIntent = null;

    /** Power manager */
    PowerManager powerManager = null;

    /** Power manager wake lock */
    PowerManager.WakeLock pmWakeLock = null;

    /** Global SoundPool */
    private SoundPool globalSoundPool = null;

    /** Event sound Stream ID */
    private int eventWavStreamId = 0;

    /** Sound state: enabled or disabled */
    private boolean isSoundOn = true;


//////////////////////////////////////////////
// Main overridden and internal Service methods
//////////////////////////////////////////////

    /**
     *  Service on start event
     *
     *  @param intent Incoming intent
     *  @param flags Flags
     *  @param startId Starting id
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The value from super is returned unchanged.
        int res = super.onStartCommand(intent, flags, startId);

        // Process command to Start/Stop service
        if (isServiceCreated) {
            // A second start toggles the state instead of restarting. With the camera off, a noisy
            // result just stops the service, and any other result opens the history. With the
            // camera on, a measurement still initializing is cancelled, and a running one switches
            // infinite mode on or off.
            if (deviceCamera == null) {
                if (lastEventNoisy) {
                    stopService();
                }
                else {
                    showHistory();
                }
            }
            else {
                if (detectorInitialization) {
                    stopService();
                }
                else {
                    isMeasuringInfinite = !isMeasuringInfinite;
                }
            }
        }
        else {
            // Try to get application Intent and PendingIntent
            try {
                // If the intent or its extras are missing, the exception is caught and
                // widgetPendingIntent stays null.
                widgetIntentData = intent.getParcelableExtra(MainWidget.PARM_SERVICE_INTENT);
                widgetPendingIntent = intent.getParcelableExtra(MainWidget.PARM_SERVICE_PENDING_INTENT);
            } catch (Exception ex) {
                widgetPendingIntent = null;
            }
            // Start service
            startService();
        }

        return res;
    }

    /**
     *  Bind event
     *
     *  @param intent Intent
     *  @return IBinder
     */
    @Override
    public IBinder  onBind(Intent intent) {
        return null;
    }

    /**
     *  Service destroy: the widget loop has ended, so its executor is shut down and the sound
     *  pool released
     */
    @Override
    public void onDestroy() {
        if (es != null) es.shutdown();
        if (globalSoundPool != null) globalSoundPool.release();
        super.onDestroy();
    }



//////////
// Methods
//////////

    /**
     *  Service start
     */
    private void startService() {

        // Try to initialize SoundPool
        initSoundPool();

        // Try to start measurements
        switchCameraOn();

        // Check instance created
        if (deviceCamera != null) {

            // Set service-created flag
            isServiceCreated = true;

            // Init Screen power (brightness) manager and lock screen
            powerManager = getPowerManager();
            // A dim screen wake lock is held for the whole measurement. It is released only in
            // stopService.
            powerLockScreen();

            // Make single background task: redesign the appropriate widget
            es = Executors.newFixedThreadPool(1);
            // A single thread runs the widget loop. The loop ends once isServiceCreated turns
            // false.
            updateDesignRun = new UpdateDesignRun();
            es.execute(updateDesignRun);

        }
        else {
            // Set service-created flag
            isServiceCreated = false;
            // Stop service
            stopSelf();
        }
    }

    /**
     *  Service stop
     */
    private void stopService() {

        // Try to stop measurements
        switchCameraOff();

        // Unlock screen power (brightness)
        powerUnLockScreen();

        // Set service-created flag
        isServiceCreated = false;

        // Stop service
        stopSelf();
    }

    /**
     *  SoundPool initialization
     */
    private void initSoundPool() {
        try {
            if (globalSoundPool == null) {
                globalSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                // The loaded sound id is later passed to play().
                eventWavStreamId = globalSoundPool.load(this, R.raw.pulserate, 1);
            }
        } catch (Exception ex) {
            globalSoundPool = null;
        }
    }

    /**
     *  Play event sound
     */
    private void playEventSound() {
        try {
            if (isSoundOn && globalSoundPool != null) {
                globalSoundPool.play(eventWavStreamId, 1, 1, 0, 0, 1);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Screen power (brightness) manager request
     *
     * @return PowerManager object or "null"
     */
    protected PowerManager getPowerManager() {
        PowerManager curPowerManager = null;
        try {
            curPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        } catch (Exception ex) {
            curPowerManager = null;
        }
        return curPowerManager;
    }

    /**
     * Screen power (brightness) manager: lock screen with SCREEN_DIM_WAKE_LOCK parameter
     */
    protected void powerLockScreen() {
        try {
            if (powerManager != null && pmWakeLock == null) {
                // Acquired at most once; a second call is a no-op while the lock is held.
                pmWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                                                      applWakeLockTag);
                pmWakeLock.acquire();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Screen power (brightness) manager: unlock screen
     */
    protected void powerUnLockScreen() {
        try {
            if (powerManager != null && pmWakeLock != null) {
                pmWakeLock.release();
            }
        }
        catch (Exception ex) {
        }
        // Cleared even if release failed, so the next start can acquire a new lock.
        pmWakeLock = null;
    }

    /**
     * Check camera hardware exists in the device
     *
     * @return TRUE - exists, FALSE - not exists
     */
    private boolean checkCameraHardwareExists() {
        boolean res = false;

        try {
            res = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }
        catch (Exception ex) {
            res = false;
        }

        return res;
    }

    /**
     * Request any available camera instance
     *
     * @return Camera instance or "null"
     */
    private Camera getAnyCameraInstance() {
        // The back camera is tried first, and the front camera only when no back camera opens.
        Camera curCamera = getCameraInstance(true);
        if (curCamera == null) {
            curCamera = getCameraInstance(false);
        }
        return curCamera;
    }

    /**
     * Request Camera instance
     *
     * @param _isBackCamera TRUE - request back camera, FALSE - request front camera
     * @return Camera instance or "null"
     */
    private Camera getCameraInstance(boolean _isBackCamera) {
        Camera curCamera = null;

        // Has camera in the system?
        if (!checkCameraHardwareExists()) {
            return curCamera;
        }

        // Request camera instance
        try {
            Camera.CameraInfo curCameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, curCameraInfo);
                if ((_isBackCamera && curCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ||
                    (!_isBackCamera && curCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                    try {
                        // A camera that fails to open is skipped, and the loop moves on to the
                        // next one with the same facing.
                        curCamera = Camera.open(i);
                        if (curCamera != null) {
                            break;
                        }
                    } catch (Exception ex) {
                        curCamera = null;
                    }
                }
            }
        } catch (Exception e) {
            curCamera = null;
        }

        return curCamera; // returns null if camera is unavailable
    }

    /**
     * Camera settings parameters
     *
     * @param _camera Camera instance
     *
     * @return Camera Parameters object
     */
    private Camera.Parameters  getCameraParameters(Camera _camera) {
        Camera.Parameters curParameters = null;
        try {
            if (_camera != null) {
                curParameters = _camera.getParameters();
            }
            else {
                curParameters = null;
            }
        } catch (Exception ex) {
            curParameters = null;
        }

        return curParameters;
    }

    /**
     * Start measurements:
     *   Switch on camera for HR measurements and run preview callback.
     */
    private void switchCameraOn() {

        // Close any previous instances
        if (deviceCamera != null) {
            switchCameraOff();
        }

        // Re-init the detector
        detectorInitialization = true;

        // Get any available camera instance
        deviceCamera = getAnyCameraInstance();

        // Try to show flash here
        if (deviceCamera != null) {
            Camera.Parameters curCameraParameters;

            // set Camera Flash Mode: TORCH/ON
            try {
                curCameraParameters = getCameraParameters(deviceCamera);
                if (curCameraParameters != null) {
                    // On a camera without flash this list is null. The exception is swallowed and
                    // measuring continues without light. Torch is preferred, with FLASH_MODE_ON as
                    // fallback.
                    List<String> curFlashModes = curCameraParameters.getSupportedFlashModes();
                    if (curFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        curCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    else {
                        curCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    }
                    deviceCamera.setParameters(curCameraParameters);
                }
            }
            catch (Exception ex) {
            }

            try {
                // get Camera parameters
                curCameraParameters = getCameraParameters(deviceCamera);
                if (curCameraParameters != null) {
                    // set Camera Preview Size
                    List<Camera.Size> curSizes = curCameraParameters.getSupportedPreviewSizes();
                    // First the largest preview area is found. If it exceeds 80 * 160 = 12800, the
                    // smallest area of at least 12800 is chosen instead. Example: from 176x144,
                    // 320x240 and 640x480 this picks 176x144. If every size is below 12800, the
                    // largest is kept.
                    if (curSizes.size() > 0) {
                        Camera.Size curSize = curSizes.get(0);
                        Camera.Size minSize = curSize;
                        int curSizeSq = curSize.width * curSize.height;
                        int minSizeSq = curSizeSq;
                        for (int i = 0; i < curSizes.size(); i++) {
                            curSize = curSizes.get(i);
                            curSizeSq = curSize.width * curSize.height;
                            // find maximum
                            if (curSizeSq > minSizeSq) {
                                minSize = curSize;
                                minSizeSq = curSizeSq;
                            }
                        }
                        if (minSizeSq > targetPreviewSizeSq) { // try to find smaller size, but greater or equal to target
                            for (int i = 0; i < curSizes.size(); i++) {
                                curSize = curSizes.get(i);
                                curSizeSq = curSize.width * curSize.height;
                                // find minimum not less than target
                                if (curSizeSq >= targetPreviewSizeSq && curSizeSq < minSizeSq) {
                                    minSize = curSize;
                                    minSizeSq = curSizeSq;
                                }
                            }
                        }
                        // Each step re-reads the parameters after the previous setParameters call.
                        curCameraParameters.setPreviewSize(minSize.width, minSize.height);
                        deviceCamera.setParameters(curCameraParameters);
                    }
                }
                // get Camera parameters
                curCameraParameters = getCameraParameters(deviceCamera);
                if (curCameraParameters != null) {
                    // get Camera maximum FPS
                    List<int[]> curFPSRanges = curCameraParameters.getSupportedPreviewFpsRange();
                    if (curFPSRanges.size() > 0) {
                        // Android lists the supported FPS ranges in ascending order, so the last
                        // entry is the fastest one.
                        int[] maxFPS = curFPSRanges.get(curFPSRanges.size() - 1);
                        curCameraParameters.setPreviewFpsRange(maxFPS[0], maxFPS[1]);
                        deviceCamera.setParameters(curCameraParameters);
                    }
                }
                // get Camera parameters
                curCameraParameters = getCameraParameters(deviceCamera);
                if (curCameraParameters != null) {
                    // set Camera Preview to "NV21" native format
                    curCameraParameters.setPreviewFormat(ImageFormat.NV21);
                    deviceCamera.setParameters(curCameraParameters);
                }
            }
            catch (Exception ex) { // just stop working
                // Any failure while configuring leaves deviceCamera as null, so startService stops
                // the service.
                switchCameraOff();
                return;
            }

            try {
                // Any earlier callback is cleared before the new one is installed.
                deviceCamera.setPreviewCallback(null);
            } catch (Exception ex) {
            }

            // Try to start preview mode
            try {
                deviceCamera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        onCameraPreviewCallback(data, camera);
                    }
                });
                deviceCamera.startPreview();
            }
            catch (Exception ex) {
                switchCameraOff();
            }

        }
    }

    /**
     * Stop measurements:
     *   Switch off camera for HR measurements.
     */
    private void switchCameraOff() {

        if (deviceCamera != null) {

            // Stop preview mode
            try {
                // Teardown runs in this order: stop preview, flash off, clear callback, release.
                // Each step is attempted even if an earlier one failed.
                deviceCamera.stopPreview();
            } catch (Exception ex) {
            }

            // Set camera parameters
            try {
                Camera.Parameters curCameraParameters;

                // get Camera parameters
                curCameraParameters = getCameraParameters(deviceCamera);
                if (curCameraParameters != null) {
                    // set Camera Flash Mode: OFF
                    try {
                        curCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    catch (Exception ex) {
                    }
                    deviceCamera.setParameters(curCameraParameters);
                }
            }
            catch (Exception ex) {
            }

            try {
                deviceCamera.setPreviewCallback(null);
            } catch (Exception ex) {
            }

            try {
                deviceCamera.release();
            } catch (Exception ex) {
            }

            // A null camera is the signal to the update thread and onStartCommand that measuring
            // has ended.
            deviceCamera = null;
        }
    }

    /**
     * Calculate current pulse rate from the event history list:
     *   1. Getevent history list and assign average value.
     *   2. Re-average rate values using event period appropriate to average that will be the average rate for the whole series.
     *
     * @return Current pulse rate from the event history list, -1 - no value
     */
    private int calcEventAverageRate() {
        // Example with intervals 800, 820, 780 and 1600 ms: the mean is 1000. 1600 deviates by 60
        // % and is dropped, while the others deviate by at most 22 %. That leaves 3 intervals
        // summing to 2400 ms, so the rate is 3 * 60000 / 2400 = 75. Zero slots are empty and are
        // skipped.
        int curAvgPeriod = 0;
        int curAvgRate = -1;

        int curCnt = 0;
        for (int i = 0; i < eventListSize; i++) {
            if (eventList[i] <= 0) {
                continue;
            }
            curCnt++;
            curAvgPeriod += eventList[i];
        }
        // At least 3 intervals are needed both before and after the dispersion filter, otherwise
        // -1 is returned.
        if (curCnt < eventMinNumberThreshold) {
            return curAvgRate;
        }
        curAvgPeriod = curAvgPeriod / curCnt;
        if (curAvgPeriod <= 0) {
            return curAvgRate;
        }

        int curAcceptedPeriodSum = 0;
        curCnt = 0;

        for (int i = 0; i < eventListSize; i++) {
            if (eventList[i] <= 0) {
                continue;
            }
            // Deviation is integer percent of the mean, so 50 % is still accepted.
            if (Math.abs(eventList[i] - curAvgPeriod) * 100 / curAvgPeriod <= eventMaxDispersionPercent) {
                curCnt++;
                curAcceptedPeriodSum += eventList[i];
            }
        }
        if (curCnt < eventMinNumberThreshold || curAcceptedPeriodSum <= 0) {
            return curAvgRate;
        }
        // The long literal keeps curCnt * 60000 in long arithmetic. The sum of up to 32 intervals
        // of at most 3000 ms is 96000, which fits an int.
        curAvgRate = (int)(curCnt * 60000L / curAcceptedPeriodSum);
        if (curAvgRate <= 0) {
            curAvgRate = -1;
        }

        return curAvgRate;
    }

    /**
     * Camera callback for every frame preview.
     *
     * @param data Frame pixels data
     * @param camera Camera
     */
    private void onCameraPreviewCallback(byte[] data, Camera camera) {
        try {
            if (camera != null) { // Preliminary check for actual camera
                Camera.Parameters curCameraParameters = getCameraParameters(deviceCamera);
                // Parameters are re-read on every frame, and only NV21 frames are processed. In
                // NV21 the first width * height bytes are the luma plane, so the reads below see
                // brightness only.
                if (curCameraParameters != null && curCameraParameters.getPreviewFormat() == ImageFormat.NV21) { // nv21 is in YUV format

                    // Get current system time
                    long curTimeMS = System.currentTimeMillis();

                    // While the detector is (re)initializing, every frame resets the series state
                    // and restarts the time limit. The limit below applies only outside infinite
                    // mode, and the time check guards against the clock going backwards.
                    if (detectorInitialization) {
                        lastDetectionSign = 0;
                        isFirstEventFound = false;
                        eventRateCalculated = -1;
                        noiseCnt = 0;
                        measuringStartTimeMS = curTimeMS;
                        isMeasuringInfinite = false;
                    }
                    else if (!isMeasuringInfinite && curTimeMS > measuringStartTimeMS && (curTimeMS - measuringStartTimeMS) >= measuringMaxTimeMS) {
                        // Stop measurements if exceeding the time limit
                        if (deviceCamera != null) {
                            // Switching the camera off ends the measurement. The update thread
                            // sees deviceCamera as null and then saves or discards the result.
                            switchCameraOff();
                        }
                        return;
                    }

                    // Get current preview size
                    Camera.Size curPreviewSize = curCameraParameters.getPreviewSize();

                    // Calculate gradient matrix
                    int curYTo = 0, curXTo = 0;
                    for (int y = 0; y < gradMatrixY; y++) {
                        int curYFrom = curYTo;
                        // Block edges use height * (y + 1) / 16, so the 16 rows cover the whole
                        // frame even when it does not divide evenly. For height 100 the edges are
                        // 6, 12, 18, 25 and so on.
                        curYTo = curPreviewSize.height * (y + 1) / (gradMatrixY);
                        curXTo = 0;
                        for (int x = 0; x < gradMatrixX; x++) {
                            int curXFrom = curXTo;
                            curXTo = curPreviewSize.width * (x + 1) / (gradMatrixX);

                            // Calculate current block size
                            int curBlockSize = (curXTo - curXFrom) * (curYTo - curYFrom);
                            int gradMatrixPos = y * gradMatrixX + x;
                            gradMatrixCur[gradMatrixPos] = 0;

                            if (curBlockSize > 0) {
                                for (int j = curYFrom; j < curYTo; j++) {
                                    for (int i = curXFrom; i < curXTo; i++) {

                                        int curDataPos = j * curPreviewSize.width + i;
                                        // The & 0xFF mask reads the signed byte as a brightness
                                        // from 0 to 255.
                                        int curPixel = data[curDataPos] & 0xFF;
                                        gradMatrixCur[gradMatrixPos] = gradMatrixCur[gradMatrixPos] + curPixel;

                                    }
                                }
                                // Each cell holds the mean brightness of its block (0 to 255). A
                                // block of zero size stays 0.
                                gradMatrixCur[gradMatrixPos] = gradMatrixCur[gradMatrixPos] / curBlockSize;

                            }
                        }
                    }

                    // Calculate max neighbor delta
                    int maxNeighborDelta = 0;
                    // Only the inner 14x14 blocks are checked, both here and in detection. The
                    // outer ring of blocks is never used.
                    for (int y = 1; y < gradMatrixY-1; y++) {
                        for (int x = 1; x < gradMatrixX-1; x++) {
                            int gradMatrixPos = y * gradMatrixX + x;
                            maxNeighborDelta = Math.max(maxNeighborDelta,
                                                 Math.max(x > 0 ? Math.abs(gradMatrixCur[gradMatrixPos] - gradMatrixCur[gradMatrixPos - 1]) : 0 ,
                                                          y > 0 ? Math.abs(gradMatrixCur[gradMatrixPos] - gradMatrixCur[gradMatrixPos - gradMatrixX]) : 0));
                        }
                    }

                    // Process max neighbor delta: no event is possible on such case
                    if (maxNeighborDelta > neighborDeltaThreshold) {
                        // Too sharp a step between neighbouring blocks means the frame is not
                        // evenly lit. The detector restarts, and gradMatrixPrev is left untouched
                        // until a calm frame arrives.
                        detectorInitialization = true;
                    }
                    else {

                        // Calculate delta between current and previous gradient matrices (if there is no re-initialization required)
                        boolean isDetectionDone = false;
                        // On an initialization frame no delta is taken. The frame only becomes the
                        // new reference.
                        if (detectorInitialization) {
                            isDetectionDone = true;
                        }
                        else {
                            for (int i = 0; i < gradMatrixSize; i++) {
                                gradMatrixDelta[i] = gradMatrixCur[i] - gradMatrixPrev[i];
                            }

                            // detection: init data
                            int actionZoneDetCntIdx = 0;
                            for (int i = 0; i < gradMatrixSize; i++) {
                                actionZoneDetMatrix[i] = 0;
                                actionZoneDetWeight[i] = 0;
                                actionZoneDetSign[i] = 0;
                            }

                            // detection: calculate
                            for (int y = 1; y < gradMatrixY-1; y++) {
                                for (int x = 1; x < gradMatrixX-1; x++) {
                                    int gradMatrixPos = y * gradMatrixX + x;
                                    // Zone labelling is a single forward pass. A changed block
                                    // gets a new id unless an earlier block already labelled it.
                                    // It then claims its right, lower and lower-right neighbours
                                    // if they changed in the same direction. Ids start at 1, and
                                    // the weight and sign of id n sit at index n - 1. At most 196
                                    // ids fit into the 256-entry arrays.
                                    if (Math.abs(gradMatrixDelta[gradMatrixPos]) >= detectionThreshold) {
                                        if (actionZoneDetMatrix[gradMatrixPos] == 0) {
                                            actionZoneDetCntIdx++;
                                            actionZoneDetMatrix[gradMatrixPos] = actionZoneDetCntIdx;
                                            actionZoneDetWeight[actionZoneDetCntIdx-1] = 1;
                                            actionZoneDetSign[actionZoneDetCntIdx-1] = gradMatrixDelta[gradMatrixPos] > 0 ? 1 : -1;
                                        }
                                        // The x < 14 and y < 14 limits keep claimed neighbours
                                        // inside the inner 14x14 area.
                                        if (x < (gradMatrixX - 2) &&
                                            actionZoneDetMatrix[gradMatrixPos + 1] == 0 &&
                                            ((gradMatrixDelta[gradMatrixPos] > 0 && gradMatrixDelta[gradMatrixPos + 1] >= detectionThreshold) ||
                                             (gradMatrixDelta[gradMatrixPos] < 0 && gradMatrixDelta[gradMatrixPos + 1] <= -detectionThreshold))
                                            ) {
                                            actionZoneDetMatrix[gradMatrixPos + 1] = actionZoneDetMatrix[gradMatrixPos];
                                            actionZoneDetWeight[actionZoneDetMatrix[gradMatrixPos]-1] = actionZoneDetWeight[actionZoneDetMatrix[gradMatrixPos]-1] + 1;
                                        }
                                        if (y < (gradMatrixY - 2) &&
                                            actionZoneDetMatrix[gradMatrixPos + gradMatrixX] == 0 &&
                                            ((gradMatrixDelta[gradMatrixPos] > 0 && gradMatrixDelta[gradMatrixPos + gradMatrixX] >= detectionThreshold) ||
                                             (gradMatrixDelta[gradMatrixPos] < 0 && gradMatrixDelta[gradMatrixPos + gradMatrixX] <= -detectionThreshold))
                                            ) {
                                            actionZoneDetMatrix[gradMatrixPos + gradMatrixX] = actionZoneDetMatrix[gradMatrixPos];
                                            actionZoneDetWeight[actionZoneDetMatrix[gradMatrixPos]-1] = actionZoneDetWeight[actionZoneDetMatrix[gradMatrixPos]-1] + 1;
                                        }
                                        if (x < (gradMatrixX - 2) &&
                                            y < (gradMatrixY - 2) &&
                                            actionZoneDetMatrix[gradMatrixPos + gradMatrixX + 1] == 0 &&
                                            ((gradMatrixDelta[gradMatrixPos] > 0 && gradMatrixDelta[gradMatrixPos + gradMatrixX + 1] >= detectionThreshold) ||
                                             (gradMatrixDelta[gradMatrixPos] < 0 && gradMatrixDelta[gradMatrixPos + gradMatrixX + 1] <= -detectionThreshold))
                                            ) {
                                            actionZoneDetMatrix[gradMatrixPos + gradMatrixX + 1] = actionZoneDetMatrix[gradMatrixPos];
                                            actionZoneDetWeight[actionZoneDetMatrix[gradMatrixPos]-1] = actionZoneDetWeight[actionZoneDetMatrix[gradMatrixPos]-1] + 1;
                                        }
                                    }
                                }
                            }

                            // detection: find the most wide zone
                            int mostWideZoneWeight = 0;
                            int mostWideZoneSign = 0;
                            // The first zone with the largest weight wins ties.
                            for (int i = 0; i < actionZoneDetCntIdx; i++) {
                                if (actionZoneDetWeight[i] > mostWideZoneWeight) {
                                    mostWideZoneWeight = actionZoneDetWeight[i];
                                    mostWideZoneSign = actionZoneDetSign[i];
                                }
                            }

                            // detection: check detection found
                            if (mostWideZoneSign == 0 || (mostWideZoneWeight * 100 < 1988)) {
                                // No zone reached at least 20 blocks (19 * 100 = 1900 is below
                                // 1988, 20 * 100 = 2000 is not), or nothing changed at all. The
                                // last sign is carried over so that a weak frame can never create
                                // a sign flip. isDetectionDone stays false, so the previous matrix
                                // is kept and the next frame is compared against the same older
                                // reference. This lets slow brightness changes build up over
                                // several frames until a zone is wide enough.
                                mostWideZoneSign = lastDetectionSign;
                            }
                            else {
                                isDetectionDone = true;
                            }

                            // A pulse is counted only on a flip from a positive delta (blocks got
                            // brighter than the reference) to a negative one (darker). A flip the
                            // other way, or a constant sign, counts nothing.
                            if (lastDetectionSign > 0 && mostWideZoneSign < 0) {
                                // if there is a change of sign from current detection against the last detection, then it is a new heart pulse
                                if (isFirstEventFound) {
                                    lastEventNoisy = false;
                                    // Only intervals from 200 to 3000 ms are stored. A longer gap
                                    // is dropped silently, but lastEventTimeMS still moves on, so
                                    // the next interval is measured from this flip.
                                    if (curTimeMS > lastEventTimeMS && (curTimeMS - lastEventTimeMS) >= eventDetectionThresholdMinMS && (curTimeMS - lastEventTimeMS) <= eventDetectionThresholdMaxMS) {
                                        // Each valid interval undoes one noise hit, so only a net
                                        // surplus of 10 too-short flips aborts the measurement.
                                        if (noiseCnt > 0) {
                                            noiseCnt--;
                                        }
                                        // eventList is a ring of the last 32 intervals in ms. The
                                        // slot is overwritten and the position wraps, e.g.
                                        // position 31 goes back to 0.
                                        eventList[eventListPos] = (int)(curTimeMS - lastEventTimeMS);
                                        eventListPos = (eventListPos + 1) % eventListSize;
                                        int curRate = calcEventAverageRate();
                                        if (curRate > 0) {
                                            eventRateCalculated = curRate;
                                            lastEventRate = eventRateCalculated;
                                            lastEventRateSaved = false;
                                        }
                                        playEventSound();
                                    } else if (curTimeMS > lastEventTimeMS && (curTimeMS - lastEventTimeMS) < eventDetectionThresholdMinMS) {
                                        // Flips closer than 200 ms apart count as noise. They do
                                        // not update the rate, but lastEventTimeMS still moves on
                                        // below.
                                        noiseCnt++;
                                        if (noiseCnt >= noiseCntThreshold) { // process noisy measurement
                                            eventRateCalculated = -1;
                                            lastEventRate = -1;
                                            // A noisy result is marked as saved so the update
                                            // thread never stores it. lastEventNoisy then makes
                                            // the widget show state 4.
                                            lastEventRateSaved = true;
                                            lastEventNoisy = true;
                                            if (deviceCamera != null) {
                                                switchCameraOff();
                                            }
                                            return;
                                        }
                                    }
                                } else {
                                    // The first flip only starts the series and stores no
                                    // interval. The buffer is cleared and the time limit restarts
                                    // here, so the 15 s window counts from the first pulse rather
                                    // than from the camera start.
                                    isFirstEventFound = true;
                                    eventListPos = 0;
                                    eventRateCalculated = -1;
                                    measuringStartTimeMS = curTimeMS;
                                    for (int i = 0; i < eventListSize; i++) {
                                        eventList[i] = 0;
                                    }
                                }
                                lastEventTimeMS = curTimeMS;
                            }
                            // Updated on every frame that reaches detection, including frames that
                            // keep the old sign.
                            lastDetectionSign = mostWideZoneSign;

                        }

                        // The reference matrix is replaced only after an initialization frame or a
                        // frame with a detected zone. This is also the only place the
                        // initialization flag is cleared.
                        if (isDetectionDone) {
                            for (int i = 0; i < gradMatrixSize; i++) {
                                gradMatrixPrev[i] = gradMatrixCur[i];
                            }
                            if (detectorInitialization) {
                                detectorInitialization = false;
                            }
                        }

                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }


///////////////////////////////////////////////
// Utilities available from the widget provider
///////////////////////////////////////////////

    /**
     * Utility to get Sound State from the application preferences database.
     *
     * @param _context Service or Application context.
     */
    public void getSoundOn(Context _context) {
        try {
            SharedPreferences curPreferences = _context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            isSoundOn = curPreferences.getBoolean("isSoundOn", true);
        }
        catch(Exception ex) {
            isSoundOn = true;
        }
    }

    /**
     * Utility to get Last event rate from the application preferences database.
     *
     * @param _context Service or Application context.
     * @return Last event rate
     */
    public static synchronized  int getLastEventRate(Context _context) {
        // Returns -1 when no rate has been stored or reading fails.
        int curLastEventRate = -1;
        try {
            SharedPreferences curPreferences = _context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            curLastEventRate = curPreferences.getInt("widgetLastEventRate",-1);
        }
        catch(Exception ex) {
            curLastEventRate = -1;
        }
        return curLastEventRate;
    }

    /**
     * Utility to store Last event rate in the application preferences database.
     *
     * @param _context Service or Application context.
     * @param _eventRate New lastEventRate to be stored in the database.
     */
    public static synchronized void setLastEventRate(Context _context, int _eventRate) {
        try {
            SharedPreferences curPreferences = _context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            SharedPreferences.Editor curEditor = curPreferences.edit();
            curEditor.putInt("widgetLastEventRate", _eventRate);
            // commit() writes synchronously and runs under the class lock, shared with
            // getLastEventRate.
            curEditor.commit();
        }
        catch(Exception ex) {
        }
    }

    /**
     * Custom data save routine for event/time and default profile
     */
    private void saveLastMeasure() {
        try {
            HeartRateMonitorDatabase dbHelper = new HeartRateMonitorDatabase(this);
            if (dbHelper != null) {
                Time curTime = new Time();
                curTime.setToNow();
                // Stored under the default profile number -1, with the current time in epoch
                // milliseconds.
                dbHelper.addCounterData(DEFAULT_PROF_NUM, curTime.toMillis(false), lastEventRate);
            }
        }
        catch (Exception ex) {
        }
    }


    /**
     * Start History (measurements statistics) screen:
     *   Create HistoryActivity screen and show history data
     */
    public void showHistory() {

        // The service stops before the history screen opens.
        stopService();

        try {
            // Create Intent and start Activity
            Intent historyScreenIntent = new Intent(this, HistoryActivity.class);
            // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
            historyScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ArrayList<String> curHeaders = new ArrayList<String>();
            ArrayList<String> curValues = new ArrayList<String>();
            try {
                HeartRateMonitorDatabase dbHelper = new HeartRateMonitorDatabase(this);
                if (dbHelper != null) {
                    dbHelper.getStatistic(HeartRateMonitorService.DEFAULT_PROF_NUM, curHeaders, curValues, HeartRateMonitorService.STATISTIC_MAX_NUM);
                }
            } catch (Exception ex) {
            }

            // If the database read fails, the lists are sent empty.
            historyScreenIntent.putStringArrayListExtra("HistoryHeaderExtra", curHeaders);
            historyScreenIntent.putStringArrayListExtra("HistoryValuesInExtra", curValues);

            startActivity(historyScreenIntent);

        } catch (Exception ex) {
            Log.e("HeartRateMonitor", ex.getMessage());
        }
    }

/////////////////////////////////////////////
// Widget-related methods and Runnable classes
/////////////////////////////////////////////

    /**
     * Widgets update thread
     */
    class UpdateDesignRun implements Runnable {

        /** Maximum waiting period for measurements stop (ms) */
        private final int waitPeriodTotal = 15000;

        /** Period to be sleeping before the next refresh (ms) */
        private final int sleepPeriod = 300;

        /** Maximum left waiting period for measurements stop (ms) */
        private int waitPeriodLeft = waitPeriodTotal;

        /**
         * Default constructor
         */
        public UpdateDesignRun() {
        }

        /**
         * Running method
         */
        public void run() {

            // Get Sound state
            getSoundOn(HeartRateMonitorService.this);


            // Initial Widget update
            updateWidgetState();

            // Main cycle
            while (isServiceCreated) {

                // Ticks every 300 ms. While the camera runs, the wait period is reset to 15000 ms.
                // Once the camera is off, the result stays on the widget for about 50 more ticks
                // before the service stops.
                try {

                    // Reduce CPU Load - sleep
                    Thread.sleep(sleepPeriod);

                    if (deviceCamera == null) {

                        // A normal end with no rate stops the service at once. A noisy end instead
                        // stays to show state 4.
                        if (!lastEventNoisy) { // no signal at the end of measurement - stop without saving any data
                            if (lastEventRate <= 0) {
                                stopService();
                                continue;
                            }
                        }

                        // Store rate in DB
                        if (lastEventRate > 0 && !lastEventRateSaved) {
                            // The rate is stored in preferences and the database only once per
                            // result; lastEventRateSaved guards against repeats.
                            setLastEventRate(HeartRateMonitorService.this, lastEventRate);
                            saveLastMeasure();
                            lastEventRateSaved  = true;
                        }

                        // Stop after some period from the last measurement result
                        waitPeriodLeft = waitPeriodLeft - sleepPeriod;
                        if (waitPeriodLeft > 0) {
                            updateWidgetState();
                            continue;
                        }
                        else {
                            stopService();
                            continue;
                        }
                    }

                    waitPeriodLeft = waitPeriodTotal;
                    updateWidgetState();
                }
                catch (Exception e) {
                }

            }

            // Update Widget before thread stop
            updateWidgetState();
        }
    }

    /**
     * Update Widget-like picture
     */
    private void updateWidgetState() {

        try {
            int curEventRate = -1;
            int curButtonState = MainWidget.WIDGET_BTN_STATE_INITIAL; // widget button state
            // Button states: 0 service not running, 1 initializing, 2 timed measuring, 3 infinite
            // measuring, 4 noisy result, 5 result.
            int curButtonSubState = 0x0F; // sub-state: remaining measuring seconds (up to 15)

            if (isServiceCreated) {
                if (deviceCamera == null) {
                    if (lastEventNoisy) {
                        curEventRate = -1;
                        curButtonState = MainWidget.WIDGET_BTN_STATE_TOONOISY;
                    }
                    else {
                        curEventRate = lastEventRate;
                        curButtonState = MainWidget.WIDGET_BTN_STATE_HISTORY;
                    }
                } else {
                    if (detectorInitialization) {
                        curEventRate = lastEventRate;
                        curButtonState = MainWidget.WIDGET_BTN_STATE_PUTFINGER;
                    } else {
                        curEventRate = eventRateCalculated;
                        if (isMeasuringInfinite) {
                            curButtonState = MainWidget.WIDGET_BTN_STATE_INFINITE;
                        }
                        else {
                            curButtonState = MainWidget.WIDGET_BTN_STATE_TIMELEFT;
                            // Remaining seconds are rounded to the nearest whole second and
                            // clamped to 0 to 15. Example: 15000 - 4300 ms elapsed = 10700, plus
                            // 500, divided by 1000 gives 11.
                            curButtonSubState = (int) ((((measuringMaxTimeMS) - (System.currentTimeMillis() - measuringStartTimeMS)) + 500) / 1000);
                            curButtonSubState = Math.min(Math.max(0, curButtonSubState), 0x0F);
                        }
                    }
                }
            }
            else {
                // When the service is not running, the widget shows the last rate stored in
                // preferences.
                curEventRate = getLastEventRate(HeartRateMonitorService.this);
            }

            widgetIntentData.putExtra(MainWidget.PARM_DATA_LAST_EVENT_RATE, curEventRate);
            widgetIntentData.putExtra(MainWidget.PARM_DATA_WIDGET_BUTTON_STATE, curButtonState);
            widgetIntentData.putExtra(MainWidget.PARM_DATA_WIDGET_BUTTON_SUB_STATE, curButtonSubState);

            // Any failure here, such as a missing widget intent, is swallowed, and the widget is
            // not updated on that tick.
            widgetPendingIntent.send(HeartRateMonitorService.this, 0, widgetIntentData);
        } catch (Exception ex) {
        }

    }

}
