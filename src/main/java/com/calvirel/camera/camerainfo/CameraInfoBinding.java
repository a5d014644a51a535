/*
 * Reads camera2 characteristics and keeps sensor sizes, focal length and computed field of view
 * for two slots: slot 1 for the front-facing lens and slot 0 for any other. One shared instance is
 * created through getInstance and cleared by releaseInstance. getCameraInfos must run first: it
 * obtains the CameraManager, and makeCamaraInfoDatas fills the per-slot arrays and sets the ready
 * flags. The index-based getters then read those arrays, either as objects or as comma-separated
 * strings.
 */
package com.calvirel.camera.camerainfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import com.unity3d.player.UnityPlayer;

public class CameraInfoBinding {

    //============ Singleton pattern 유틸 시작 ============//
    private static volatile CameraInfoBinding gCameraInfoBinding = null;


    /**
     * Double-checked locking on the volatile field; once an instance exists, later calls ignore
     * the context and activity passed in.
     */
    public static CameraInfoBinding getInstance(Context context, Activity activity) {
        if (gCameraInfoBinding == null) {
            synchronized (CameraInfoBinding.class) {
                if (gCameraInfoBinding == null) {
                    gCameraInfoBinding = new CameraInfoBinding(context, activity);
                }
            }
        }
        return gCameraInfoBinding;
    }

    /**
     * Builds the instance with the no-argument constructor, which takes the activity from
     * UnityPlayer and leaves mContext null.
     */
    public static CameraInfoBinding getInstance() {
        if (gCameraInfoBinding == null) {
            synchronized (CameraInfoBinding.class) {
                if (gCameraInfoBinding == null) {
                    gCameraInfoBinding = new CameraInfoBinding();
                }
            }
        }
        return gCameraInfoBinding;
    }

    /**
     * Calls release and then clears the reference, so the next getInstance builds a new object.
     */
    public static void releaseInstance() {
        if (gCameraInfoBinding != null) {
            synchronized (CameraInfoBinding.class) {
                if (gCameraInfoBinding != null) {
                    gCameraInfoBinding.release();
                    gCameraInfoBinding = null;
                }
            }
        }
    }

    //============ Singleton pattern 유틸 끝 ============//

    private static final String TAG = "CAMERAINFO";

    /**
     * Every array here is indexed by slot: 0 for back and other lenses, 1 for front.
     */
    protected boolean[] m_bCameraInfoReady = new boolean[2];
    protected Size[] m_szPixelArraySize = new Size[2];
    protected Rect[] m_rtActiveArraySize = new Rect[2];
    protected Rect[] m_rtPreCorrectionActiveArraySize = new Rect[2];
    protected float[] m_fAvailableFocalLength = new float[2];
    protected SizeF[] m_szSensorPhysicalSize = new SizeF[2];
    protected float[] m_fHorizontalFOV = new float[2];
    protected float[] m_fVerticalFOV = new float[2];

    private Context mContext = null;
    private Activity mActivity = null;

    /**
     * Does not call init; the ready flags are still false because Java zero-initialises the array.
     */
    public CameraInfoBinding(){
        mActivity = UnityPlayer.currentActivity;
    }

    public CameraInfoBinding(Context context, Activity activity){

        mContext = context;
        // A null activity falls back to the current UnityPlayer activity.
        if(activity == null){
            mActivity = UnityPlayer.currentActivity;
        }
        else{
            mActivity = activity;
        }
        init();
    }

    /**
     * Clears only the ready flags; stored sizes and angles stay until a later scan overwrites
     * them.
     */
    public void init(){
        for(int i=0; i<2; i++){
            m_bCameraInfoReady[i] = false;
        }
    }

    public boolean getCameraInfos(){
        CameraManager mCameraManager = null;
        // The context is preferred and the activity is used only without one. The method returns
        // false only when no CameraManager is obtained; a scan ending in CameraAccessException
        // still returns true.
        if(mContext != null){
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        }
        else if(mActivity != null){
            mCameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
        }

        if(mCameraManager == null){
            return false;
        }

        makeCamaraInfoDatas(mCameraManager);

        return true;
    }

    protected void makeCamaraInfoDatas(CameraManager cameraManager){
        // Resetting the flags first lets each call refill both slots.
        init();
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            for(String cameraId : cameraIdList){
                Log.d(TAG, "***** "+cameraId+" *****");

                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                int cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING);
                Log.d(TAG, "LENS_FACING (cOrientation) : "+cOrientation);

                // front camera uses slot 1, every other camera slot 0
                int mIdx = 0;
                // External and any other facing values also land in slot 0, sharing it with back
                // cameras.
                if(cOrientation == CameraCharacteristics.LENS_FACING_FRONT) {
                    mIdx = 1;
                }
                else if(cOrientation == CameraCharacteristics.LENS_FACING_BACK) {
                    mIdx = 0;
                }

                // Only the first camera listed for a slot is recorded; later cameras with the same
                // facing are skipped because the flag is already set.
                if(!m_bCameraInfoReady[mIdx]){
                    m_szPixelArraySize[mIdx] = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                    m_rtActiveArraySize[mIdx] = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    m_rtPreCorrectionActiveArraySize[mIdx] = characteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
                    Log.d(TAG, "Pixel Array Size : "+m_szPixelArraySize[mIdx].toString()+" , Active Size : "+m_rtActiveArraySize[mIdx].toString()+" , PreCorrection Size : "+m_rtPreCorrectionActiveArraySize[mIdx].toString());

                    float[] fAvailableFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                    for(int idx = 0; idx < fAvailableFocalLengths.length; idx++){
                        Log.d(TAG, "LENS_INFO_AVAILABLE_FOCAL_LENGTHS["+idx+"] = "+fAvailableFocalLengths[idx]);
                    }
                    // Only the first reported focal length is kept, and both angles are computed
                    // from it.
                    m_fAvailableFocalLength[mIdx] = fAvailableFocalLengths[0];

                    m_szSensorPhysicalSize[mIdx] = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    float width = m_szSensorPhysicalSize[mIdx].getWidth();
                    float height = m_szSensorPhysicalSize[mIdx].getHeight();
                    Log.d(TAG, "SENSOR_INFO_PHYSICAL_SIZE = w : "+width+", h : "+height);

                    // Field of view from 2·atan(size / 2f), with sensor size and focal length both
                    // in millimetres. Example: width 6.4 and focal length 4.0 give 2·atan(0.8) ≈
                    // 1.349 rad ≈ 77.3°.
                    float hAngle = (float)(2*Math.atan(width/(2*m_fAvailableFocalLength[mIdx])));
                    float vAngle = (float)(2*Math.atan(height/(2*m_fAvailableFocalLength[mIdx])));
                    double hDegree = hAngle*180/Math.PI;
                    Log.d(TAG, "horizontal Angle : "+hAngle+" / "+hDegree);
                    double vDegree = vAngle*180/Math.PI;
                    Log.d(TAG, "vertical Angle : "+vAngle+" / "+vDegree);

                    m_fHorizontalFOV[mIdx] = (float)hDegree;
                    m_fVerticalFOV[mIdx] = (float)vDegree;

                    // The flag is set only after every value for the slot is stored. If an
                    // exception stops the scan midway, that slot stays not ready, while slots
                    // finished earlier keep their data.
                    m_bCameraInfoReady[mIdx] = true;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check this before the other getters; they only bound-check the index and return null or 0
     * outside 0 to 1.
     */
    public boolean getDataInfoReady(int idx){
        if(idx < 0 || idx >= m_bCameraInfoReady.length){
            return false;
        }
        return m_bCameraInfoReady[idx];
    }

    public Size getPixelArraySize(int idx){
        if(idx < 0 || idx >= m_szPixelArraySize.length){
            return null;
        }
        return m_szPixelArraySize[idx];
    }

    /**
     * Formats as width,height, for example 4032,3024; the slot must be filled, because the stored
     * Size is dereferenced.
     */
    public String getPixelArraySizeToString(int idx){
        if(idx < 0 || idx >= m_szPixelArraySize.length){
            return null;
        }
        return String.valueOf(m_szPixelArraySize[idx].getWidth())+","+String.valueOf(m_szPixelArraySize[idx].getHeight());
    }

    public Rect getActiveArraySize(int idx){
        if(idx < 0 || idx >= m_rtActiveArraySize.length){
            return null;
        }
        return m_rtActiveArraySize[idx];
    }

    /**
     * Formats as left,top,right,bottom; like the other string getters, it needs a filled slot.
     */
    public String getActiveArraySizeToString(int idx){
        if(idx < 0 || idx >= m_rtActiveArraySize.length){
            return null;
        }
        return String.valueOf(m_rtActiveArraySize[idx].left)+","+String.valueOf(m_rtActiveArraySize[idx].top)+","+String.valueOf(m_rtActiveArraySize[idx].right)+","+String.valueOf(m_rtActiveArraySize[idx].bottom);
    }

    public Rect getPreCorrectionActiveArraySize(int idx){
        if(idx < 0 || idx >= m_rtPreCorrectionActiveArraySize.length){
            return null;
        }
        return m_rtPreCorrectionActiveArraySize[idx];
    }

    public String getPreCorrectionActiveArraySizeToString(int idx){
        if(idx < 0 || idx >= m_rtPreCorrectionActiveArraySize.length){
            return null;
        }
        return String.valueOf(m_rtPreCorrectionActiveArraySize[idx].left)+","+String.valueOf(m_rtPreCorrectionActiveArraySize[idx].top)+","+String.valueOf(m_rtPreCorrectionActiveArraySize[idx].right)+","+String.valueOf(m_rtPreCorrectionActiveArraySize[idx].bottom);
    }

    public SizeF getSensorPhysicalSize(int idx){
        if(idx < 0 || idx >= m_szSensorPhysicalSize.length){
            return null;
        }
        return m_szSensorPhysicalSize[idx];
    }

    /**
     * Gives the sensor width and height in millimetres as float text.
     */
    public String getSensorPhysicalSizeToString(int idx){
        if(idx < 0 || idx >= m_szSensorPhysicalSize.length){
            return null;
        }
        return String.valueOf(m_szSensorPhysicalSize[idx].getWidth())+","+String.valueOf(m_szSensorPhysicalSize[idx].getHeight());
    }

    /**
     * 0 is both the out-of-range result and the default for a slot never filled.
     */
    public float getAvailableFocalLength(int idx){
        if(idx < 0 || idx >= m_fAvailableFocalLength.length){
            return 0;
        }
        return m_fAvailableFocalLength[idx];
    }

    /**
     * Degrees, as computed in makeCamaraInfoDatas.
     */
    public float getHorizontalFOV(int idx){
        if(idx < 0 || idx >= m_fHorizontalFOV.length){
            return 0;
        }
        return m_fHorizontalFOV[idx];
    }

    public float getVerticalFOV(int idx){
        if(idx < 0 || idx >= m_fVerticalFOV.length){
            return 0;
        }
        return m_fVerticalFOV[idx];
    }

    /**
     * Holds nothing to free; releaseInstance calls it before dropping the instance.
     */
    public void release(){}
}
