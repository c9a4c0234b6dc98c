/*
 * Wraps a native recognition library behind static entry points and feeds it either
 * caller-supplied image buffers or frames from a Camera1 preview. getInstance must run first: it
 * stores the context, and on the first call the constructor gives the native side a work directory
 * and a vendor_product string per USB device interface. The preview callback writes each NV21
 * frame into the shared yuv240 field and stamps camTimerTick. CameraCheck uses that stamp to
 * detect a stalled preview and reopen the camera before identify or capture reads the frame.
 * Native results arrive as flat int arrays and are unpacked into AIResults pairs.
 */
package com.EVBELOR.Smart;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 智能识别算法类
 */
public class HPRTSmart {
    private static final String TAG = "HPRTSmart";


    /**
     * Both fields are shared by every caller: mcontext is overwritten on each getInstance call,
     * but the constructor runs only once, so later contexts never trigger another USB scan.
     */
    private static HPRTSmart instance = null;
    private static Context mcontext = null;


    /**
     * 由于调用camera1类库，因此需要Surfacetexture
     */
    private static SurfaceTexture mSurfaceTexture = null;


    /**
     * 识别算法内部使用的摄像头预览图片
     */
    private static byte[] yuv240 = null;
    /**
     * 摄像头宽度
     */
    public static int camWidth = 0;
    /**
     * 摄像头高度
     */
    public static int camHeigth = 0;

    /**
     * 摄像头对象
     */
    private static Camera mCamera = null;
    /**
     * 摄像头打开OK指示变量
     */
    private static boolean camOpenOK = false;

    /**
     * 摄像头编号下标
     */
    private static int camIndex = 0;

    /**
     * 预览时间戳
     */
    private static long camTimerTick = 0;

    private HPRTSmart() {
        // The constructor reads mcontext directly, so getInstance assigns it before constructing.
        setWorkPath(mcontext.getFilesDir().toString());
        UsbManager mUsbManager = (UsbManager) mcontext.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList =  mUsbManager.getDeviceList();
        Collection<UsbDevice> cusbdevice = deviceList.values();
        Iterator<UsbDevice> iterator = cusbdevice.iterator();
        while (iterator.hasNext()){
            UsbDevice usbDevice = iterator.next();
            int count = usbDevice.getInterfaceCount();
            // setDeviceInfo is called once per interface with the same string, so a device with
            // three interfaces sends its vendor_product string three times, and a device with no
            // interfaces sends nothing.
            for (int i = 0; i < count; i++) {
                String str = usbDevice.getVendorId() + "_" + usbDevice.getProductId();
                setDeviceInfo(str);
            }
        }
    }
    /**
     * 此类的所有方法均要求在此方法获取对象后使用，否则无法调用相关功能方法
     * @param context 上下文对象
     * @return 当前算法对象
     */
    public static synchronized HPRTSmart getInstance(Context context) {
        mcontext = context;
        if (instance == null)  instance = new HPRTSmart();
        return instance;
    }

    /**
     * 初始化识别器
     * @param mode 识别模式（仅支持3，摄像头智能识别）
     * @return 模式不支持时返回3，否则返回算法初始化结果
     */
    public static int HPRT_Smart_Init(int mode){
        // Only mode 3 opens the camera, at 1920x1080 on index 0. The OpenCamera result is ignored,
        // so Init still runs when the camera fails to open.
        if (mode == 3){
            OpenCamera(1920,1080,0);
        }
        else{
            return 3;
        }
        return Init(mode);
    }

    /**
     * 注册验证
     * @param infoStr 需要验证的数据。
     * @return 验证结果
     */
    public static int HPRT_Smart_RegIdentify(String infoStr){
        return RegIdentify(infoStr);
    }

    /**
     * 拍照并保存到指定文件
     * @param fname 文件名称
     * @return 摄像头未打开返回2，摄像头检测异常返回检测结果，否则返回拍照结果
     */
    public int HPRT_Smart_CapturePicture(String fname){
        // Returns 2 when the camera is closed; otherwise CameraCheck can still return 1 or 3.
        if (!camOpenOK) return 2;
        int err = CameraCheck();
        if (err != 0) return err;
        err = CapturePicture(fname,yuv240,camWidth, camHeigth);
        return err;
    }


    /**
     * 获取识别器状态
     * @return 识别器状态
     */
    public static int HPRT_Smart_GetIdentifyState(){
        return GetIdentifyState();
    }

    /**
     * 开始识别物品
     * @param buf 识别数据，如果为空或长度与 len 不符，则调用摄像头进行识别。
     * @param len buf 的长度
     * @param aiResults 识别到具有相似特征的物品集合
     * @return 识别结果：
     *          失败：
     *          3      摄像头未打开或预览数据未就绪
     *          1      摄像头未打开或识别结果为空
     *          成功：
     *          0      识别成功
     */
    public static int HPRT_Smart_Identify(byte[]buf, int len,List<AIResults>aiResults){
        int[] nvb;
        // The caller's buffer is used only when it is non-null and its length equals len; any
        // mismatch silently falls back to the current camera frame.
        if (buf != null && buf.length == len){
            nvb = Identify(buf,len);
        }else {
            if (!camOpenOK) return 3;
            int err = CameraCheck();
            Log.d(TAG, "CameraCheck: "+ err);
            if (err != 0) return err;
            nvb = IdentifyNV21(yuv240,camWidth, camHeigth);
        }

        if (nvb == null){
            Log.d(TAG, "NVBuf null");
            return 1;
        }

        aiResults.clear();
        // Elements are read in (ID, match) pairs. An odd trailing element is dropped by integer
        // division, so a length of 5 gives 2 results. The list is cleared only after a non-null
        // result, so it keeps its old contents on every failure return.
        for (int i = 0; i < nvb.length / 2; i++){
            AIResults aiTemp = new AIResults();
            aiTemp.ID = nvb[i * 2];
            aiTemp.MatchPer = nvb[i * 2 +1];
            aiResults.add(aiTemp);
        }
        return 0;
    }

    /**
     * 开始学习物品
     * @param sn 当前学习的物品ID
     * @return 0学习成功，1学习失败
     */
    public static int HPRT_Smart_Study(int sn){
        // Maps the native boolean to 0 for success and 1 for failure.
        boolean ok = Study(sn);
        if (ok) return 0;
        return 1;
    }

    /**
     * 清除物品学习内容
     * @param sn 当前学习的物品ID
     * @return 始终返回0
     */
    public static int HPRT_Smart_ClearStudyData(int sn){
        ClearStudyData(sn);
        return 0;
    }


    /**
     * 设置摄像头编号
     * @param index 编号
     * @return 0打开成功，1打开失败
     */
    public static int HPRT_Smart_SetCameraID( int index){
        // The camera must be closed first, because OpenCamera returns true without switching when
        // a camera is already held.
        CloseCamera();
        if (OpenCamera(1920, 1080, index)) return 0;
        else return 1;
    }

    /**
     * 设置ROI区域，根据原始数据分辨率来进行等比例变换
     * @param source_w 原始数据宽度
     * @param source_h 原始数据高度
     * @param rect_x1 ROI 区域左标
     * @param rect_y1 ROI 区域上标
     * @param rect_x2 ROI 区域宽度
     * @param rect_y2 ROI 区域高度
     * @return 0设置成功，1摄像头未打开或ROI参数超出范围
     */
    public static int HPRT_Smart_SetCameraRect( int source_w, int source_h, int rect_x1,int rect_y1, int rect_x2, int rect_y2){
        if (!camOpenOK) return 1;
        // Bounds are checked in source coordinates, then scaled and truncated. With a 1920x1080
        // source and an 840x480 preview, k_w is 0.4375 and k_h is about 0.444. The rect
        // (100,100,800,400) then becomes (43,44,350,177).
        if (rect_x1 + rect_x2 > source_w || rect_y1 + rect_y2 > source_h) return 1;
        float k_w =(float) camWidth / source_w;
        float k_h =(float) camHeigth / source_h;
        int r_x = (int)(rect_x1*k_w);
        int r_y = (int)(rect_y1*k_h);
        int r_width= (int)(rect_x2*k_w);
        int r_height=(int)(rect_y2*k_h);
        // Checked again after scaling, against the actual preview size.
        if (r_x + r_width > camWidth
                || r_y + r_height > camHeigth) return 1; // ROI参数超出预览有效区域
        setCameraRect(r_x,r_y,r_width,r_height);
        return 0;
    }


    /**
     * 检测预览摄像头数据是否正常，预览超时则重新打开摄像头
     * @return 0正常，1摄像头未打开，3预览数据未就绪
     */
    private static int CameraCheck(){
        if (!camOpenOK) return 1;

        long tick = SystemClock.uptimeMillis();
        // If no frame has arrived for more than 3000 ms, the camera is reopened with the stored
        // size and index. The method returns 3 so the caller retries once frames flow again, and
        // the timer is reset so the next call waits another full interval.
        if (tick - camTimerTick > 3000){
            CloseCamera();
            OpenCamera(camWidth,camHeigth,camIndex);
            camTimerTick = SystemClock.uptimeMillis();
            return 3;
        }
        if (yuv240 == null) return 3;
        return 0;
    }

    /**
     * 开启摄像头
     * @param width 摄像头宽度
     * @param heigth 摄像头高度
     * @param index 摄像头编号
     * @return 摄像头开启成功（true），失败（false）
     */
    private static boolean OpenCamera(int width, int heigth, int index){
        // Zero dimensions are rejected before any camera resource is touched.
        if (width == 0 || heigth == 0) return false;
        if (mSurfaceTexture == null){
            mSurfaceTexture = new SurfaceTexture(false);
        }
        try {

            // An already-open camera is kept as-is, without applying the new size or index.
            if (mCamera != null){ return true;}
            mCamera = Camera.open(index);
            if (mCamera == null) return false;
            Camera.Parameters params = mCamera.getParameters();
            // 判断预览分辨率是否支持
            boolean szOk = false;
            List<Camera.Size>list = params.getSupportedPreviewSizes();
            for (int i = 0; i < list.size();i++){
                // Each list entry is tested for 840x480 before the requested size, so whichever of
                // the two appears first in the supported list wins. A listed 840x480 can therefore
                // override a request for 1920x1080.
                if(list.get(i).height == 480 && list.get(i).width == 840){
                    szOk = true;
                    heigth = 480;
                    width = 840;
                    break;
                }
                if (list.get(i).height == heigth && list.get(i).width == width) {
                    szOk = true;
                    break;
                }
            }
            // If neither size is supported, the first size the camera reports is used.
            if (!szOk){
                width = list.get(0).width;
                heigth = list.get(0).height;
            }

            params.setPreviewFormat(ImageFormat.NV21);
            params.setPreviewSize(width,heigth);
            mCamera.setParameters(params);
            if (mSurfaceTexture != null){
                mCamera.setPreviewTexture(mSurfaceTexture);
            }

            // Each frame replaces the shared buffer and refreshes the timestamp that CameraCheck
            // reads.
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public synchronized void onPreviewFrame(byte[] bytes, Camera camera) {
                    yuv240 = bytes;
                    camTimerTick = SystemClock.uptimeMillis();
                }
            });
            mCamera.startPreview();
            // These fields are stored after the size is negotiated, so IdentifyNV21,
            // CapturePicture and ROI scaling use the real preview size, not the requested one.
            camWidth = width;
            camHeigth = heigth;
            camIndex = index;
            camTimerTick = SystemClock.uptimeMillis();
            camOpenOK = true;
            // 最多等待1秒，直到收到第一帧预览数据
            while (true){
                if (SystemClock.uptimeMillis() - camTimerTick >= 1000){
                    break;
                }
                if (yuv240 != null){
                    break;
                }
                Thread.sleep(10);
            }
            Log.d(TAG, "OpenCamera: true");
            return true;
        }catch (Exception e){
            Log.d(TAG, "OpenCamera Exception: "+ e.toString());
            // Any exception releases whatever was opened, and camOpenOK is cleared.
            CloseCamera();
            return false;
        }
    }


    /**
     * 关闭摄像头
     */
    private static void CloseCamera(){
        // The flag is cleared before release, so callers see the camera as closed even if release
        // throws. mCamera and yuv240 are reset only when all three calls succeed.
        camOpenOK = false;
        if (mCamera == null) return;
        try{
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
            yuv240 = null;
        }catch (Exception e){
            Log.d(TAG, "CloseCamera Exception: "+ e.toString());
        }
    }

    /**
     * 打开算法
     * @param p_mode 算法类型
     * @return 初始化结果
     */
    private static native int Init(int p_mode);
    /**
     * 获取识别器状态
     * @return 识别器状态
     */
    private static native int GetIdentifyState();
    /**
     * 注册验证
     * @param infoStr 需要验证的数据。
     * @return 验证结果
     */
    private static native int RegIdentify(String infoStr);


    /**
     * 设置当前设备信息
     * @param pInfo 设备信息
     */
    private static native void setDeviceInfo(String pInfo);


    /**
     * 传递图片进行识别
     * @param buf 图片数据
     * @param len 数据长度
     * @return 识别到的结果集，每两个元素一组：物品ID、物品匹配度
     */
    private static native int[] Identify(byte[] buf,int len);

    /**
     * 传递图片并启动识别
     * @param pnv21 图片数据
     * @param width 图片宽度
     * @param heigth 图片高度
     * @return 识别到的结果集，每两个元素一组：物品ID、物品匹配度
     */
    private static native int[] IdentifyNV21(byte[]pnv21, int width, int heigth);

    /**
     * 开始学习
     * @param sn 当前学习的物品ID
     * @return 是否成功开始学习
     */
    private static native boolean Study(int sn);

    /**
     * 清除物品学习内容
     * @param sn 当前学习的物品ID
     */
    private static native void ClearStudyData(int sn);


    /**
     * 拍摄图片并进行保存
     * @param fname 文件名称
     * @param pdata 图片数据
     * @param iwidth 图片宽度
     * @param iheigth 图片高度
     * @return 拍摄结果
     */
    private static native int CapturePicture(String fname,byte[]pdata,int iwidth, int iheigth);

    /**
     * 修改当前预览的ROI区域
     * @param rect_x1 ROI左标
     * @param rect_y1 ROI上标
     * @param rect_x2 ROI宽度
     * @param rect_y2 ROI高度
     */
    private static native void setCameraRect(int rect_x1,int rect_y1, int rect_x2, int rect_y2);


    /**
     * 设置算法工作目录
     * @param path 工作目录路径
     */
    private static native void setWorkPath(String path);

    static {
        // Runs when the class is first loaded, before any native method can be reached.
        System.loadLibrary("HPRT_Smart");
    }
}
