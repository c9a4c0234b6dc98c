// Stand-in for the NorneZo SDK's OPOUtil: only what USBInterface calls (WriteLog), written to the Android log.
package NorneZo;

import android.util.Log;

public class OPOUtil {
    private static final String TAG = "OPOUtil";

    /**
     * 写日志
     * @param msg 日志内容
     */
    public static void WriteLog(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
