// Stand-in for the HPRT AI library (libHPRT_Smart): a Robolectric shadow of com.EVBELOR.Smart.HPRTSmart that
// replaces its System.loadLibrary("HPRT_Smart") and the natives HPRTSmart's Java methods reach on the app's
// paths. The AI is a licensed device this stand-in is not: it is never activated and refuses every activation
// code, so recognition and learning stop at the app's activation check. The host has no AI camera either
// (see OpenCamera). Registered in robolectric.properties.
package com.EVBELOR.Smart;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * 汉印智能识别算法库（本机无授权设备）
 */
@Implements(HPRTSmart.class)
public class ShadowHPRTSmart {
    private static final String TAG = "HPRTSmart";

    /** 识别模式：摄像头智能识别，唯一支持的模式 */
    private static final int MODE_CAMERA = 3;
    /** 初始化成功 */
    private static final int INIT_OK = 0;
    /** 不支持的识别模式 */
    private static final int INIT_UNSUPPORTED_MODE = 3;
    /** 识别器状态：未激活 */
    private static final int STATE_INACTIVE = 0;
    /** 注册验证失败：本机不是授权设备，激活码一律不认 */
    private static final int REG_REFUSED = 1;

    /** Replaces System.loadLibrary("HPRT_Smart"): there is no library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * The host has no AI camera: opening it fails. Robolectric's camera never delivers a preview frame and
     * its clock stands still while HPRTSmart waits for one, so the Java OpenCamera would wait forever and
     * HPRT_Smart_Init(3) would never reach Init.
     */
    @Implementation
    protected static boolean OpenCamera(int width, int heigth, int index) {
        Log.d(TAG, "OpenCamera: no camera on this host");
        return false;
    }

    @Implementation
    protected static void setWorkPath(String path) {
        Log.d(TAG, "work path: " + path);
    }

    @Implementation
    protected static void setDeviceInfo(String pInfo) {
        Log.d(TAG, "device: " + pInfo);
    }

    @Implementation
    protected static int Init(int p_mode) {
        return p_mode == MODE_CAMERA ? INIT_OK : INIT_UNSUPPORTED_MODE;
    }

    /** Never activated. */
    @Implementation
    protected static int GetIdentifyState() {
        return STATE_INACTIVE;
    }

    /** Every activation code is refused with the same vendor code. */
    @Implementation
    protected static int RegIdentify(String infoStr) {
        Log.d(TAG, "activation refused: not a licensed device");
        return REG_REFUSED;
    }

    /** Not activated: recognises nothing. */
    @Implementation
    protected static int[] Identify(byte[] buf, int len) {
        return null;
    }

    /** Not activated: recognises nothing. */
    @Implementation
    protected static int[] IdentifyNV21(byte[] pnv21, int width, int heigth) {
        return null;
    }

    /** Not activated: learns nothing. */
    @Implementation
    protected static boolean Study(int sn) {
        return false;
    }
}
