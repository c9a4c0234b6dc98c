// Stand-in for the HPRT scale SDK (NorneZo.ScalesOS.ScalesSDK): the members HprtScaleAdapter calls.
// Plain stand-in: the "serial port" is a regular file (real device nodes are refused, never read);
// each frame is the last non-blank line of that file, "gross tare net unit status",
// e.g. "1.250 0.050 1.200 kg Stable". Tare and Zero append a new frame line to that file.
package NorneZo.ScalesOS;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 汉印电子秤
 */
public class ScalesSDK {
    private static final String TAG = "ScalesSDK";

    /** 操作成功 */
    private static final int RESULT_OK = 1;
    /** 命令数据不合法：文件里没有可用的重量帧，或新帧写不进去 */
    private static final int ERR_COMMAND_DATA = 0x8000;
    /** 重量不稳定 */
    private static final int ERR_UNSTABLE = 0x8100;
    /** 当前处于去皮模式 */
    private static final int ERR_TARE_MODE = 0x8300;
    /** 错误命令：串口未打开 */
    private static final int ERR_COMMAND = 0xFE00;

    /** 连续读取的间隔 */
    private static final long READ_GAP_MS = 200L;

    /**
     * 重量回调
     */
    public interface OnWeightListener {
        /**
         * @param info 收到的一帧重量数据
         */
        void onWeight(WeightInfo info);
    }

    private final OnWeightListener listener;
    /** Held while the port file is read or appended to, so a reader never sees half a new frame. */
    private final Object fileLock = new Object();
    /** The open port, null when closed. */
    private volatile File port = null;
    /** The frame GetResult, Tare or Zero read last; null when there was none. */
    private volatile WeightInfo current = null;
    /** The continuous-reading thread; it stops as soon as this no longer points at it. */
    private volatile Thread reader = null;

    private ScalesSDK(OnWeightListener listener) {
        this.listener = listener;
    }

    /**
     * Each call gives an instance of its own, bound to the listener it took.
     * @param context  上下文对象
     * @param listener 连续读取时每一帧重量都交给它，可为 null
     * @return 电子秤对象
     */
    public static ScalesSDK getInstance(Context context, OnWeightListener listener) {
        return new ScalesSDK(listener);
    }

    /**
     * 打开串口。已打开的串口先关闭。
     * @param file 串口路径：只认普通文件，设备节点打不开
     * @return 打开成功（true），文件不存在、不是普通文件或不可读（false）
     */
    public synchronized boolean Open(File file) {
        Close();
        if (file == null || !file.isFile() || !file.canRead()) {
            return false;
        }
        port = file;
        return true;
    }

    /**
     * 关闭串口，停止连续读取。返回时回调不会再收到这个串口的数据。
     */
    public void Close() {
        Thread t;
        synchronized (this) {
            t = reader;
            reader = null;
            port = null;
            current = null;
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 读取一次当前重量，结果由 getWeihtInfo 取得。
     */
    public synchronized void GetResult() {
        File f = port;
        current = f == null ? null : readFrame(f);
    }

    /**
     * @return 最近一次读到的重量帧，没有则为 null
     */
    public WeightInfo getWeihtInfo() {
        return current;
    }

    /**
     * 开启连续读取：每 200 ms 读一次串口，把读到的帧交给 getInstance 时的回调，直到 Close。
     * @throws IllegalStateException 串口未打开
     */
    public synchronized void setScaleAlwaysRead() {
        File f = port;
        if (f == null) {
            throw new IllegalStateException("串口未打开");
        }
        if (reader != null && reader.isAlive()) {
            return;
        }
        Thread t = new Thread(() -> readLoop(f), "ScalesSDK-read");
        t.setDaemon(true);
        reader = t;
        t.start();
    }

    /**
     * 去皮：稳定时以当前毛重为皮重，净重归 0。
     * @return 1 成功；0x8100 重量不稳定；0x8000 没有重量帧或写入失败；0xFE00 串口未打开
     */
    public synchronized int Tare() {
        File f = port;
        if (f == null) return ERR_COMMAND;
        WeightInfo info = readFrame(f);
        current = info;
        if (info == null) return ERR_COMMAND_DATA;
        if (!isStable(info)) return ERR_UNSTABLE;
        BigDecimal gross = number(info.grossWeight);
        if (gross == null) return ERR_COMMAND_DATA;
        WeightInfo tared = frame(info.grossWeight, info.grossWeight,
                gross.subtract(gross).toPlainString(), info.unit, info.status);
        if (!appendFrame(f, tared)) return ERR_COMMAND_DATA;
        current = tared;
        return RESULT_OK;
    }

    /**
     * 归零：稳定且没有皮重时，把重量归 0。
     * @return 1 成功；0x8100 重量不稳定；0x8300 处于去皮模式；0x8000 没有重量帧或写入失败；0xFE00 串口未打开
     */
    public synchronized int Zero() {
        File f = port;
        if (f == null) return ERR_COMMAND;
        WeightInfo info = readFrame(f);
        current = info;
        if (info == null) return ERR_COMMAND_DATA;
        if (!isStable(info)) return ERR_UNSTABLE;
        BigDecimal gross = number(info.grossWeight);
        BigDecimal tare = number(info.tareWeight);
        if (gross == null || tare == null) return ERR_COMMAND_DATA;
        if (tare.signum() != 0) return ERR_TARE_MODE;
        String zero = gross.subtract(gross).toPlainString();
        WeightInfo zeroed = frame(zero, zero, zero, info.unit, info.status);
        if (!appendFrame(f, zeroed)) return ERR_COMMAND_DATA;
        current = zeroed;
        return RESULT_OK;
    }

    private void readLoop(File f) {
        Thread me = Thread.currentThread();
        while (reader == me) {
            WeightInfo info = readFrame(f);
            if (info != null && reader == me && listener != null) {
                try {
                    listener.onWeight(info);
                } catch (RuntimeException e) {
                    Log.w(TAG, "weight callback failed", e);
                }
            }
            try {
                Thread.sleep(READ_GAP_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The last non-blank line of the file, when it has exactly five fields; null otherwise, or when
     * the file is gone or no longer a regular file.
     */
    private WeightInfo readFrame(File f) {
        String text;
        synchronized (fileLock) {
            if (!f.isFile()) return null;
            try {
                text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
        }
        String[] lines = text.split("\\r?\\n|\\r");
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (line.isEmpty()) continue;
            String[] fields = line.split("\\s+");
            if (fields.length != 5) return null;
            return frame(fields[0], fields[1], fields[2], fields[3], fields[4]);
        }
        return null;
    }

    private boolean appendFrame(File f, WeightInfo info) {
        synchronized (fileLock) {
            if (!f.isFile()) return false;
            try {
                byte[] old = Files.readAllBytes(f.toPath());
                boolean needsBreak = old.length > 0 && old[old.length - 1] != '\n';
                String line = (needsBreak ? "\n" : "") + info + "\n";
                try (OutputStream out = new FileOutputStream(f, true)) {
                    out.write(line.getBytes(StandardCharsets.UTF_8));
                }
                return true;
            } catch (IOException e) {
                Log.w(TAG, "append frame failed: " + f, e);
                return false;
            }
        }
    }

    private static WeightInfo frame(String gross, String tare, String net, String unit, String status) {
        WeightInfo info = new WeightInfo();
        info.grossWeight = gross;
        info.tareWeight = tare;
        info.netWeight = net;
        info.unit = unit;
        info.status = status;
        return info;
    }

    private static boolean isStable(WeightInfo info) {
        return "Stable".equalsIgnoreCase(info.status);
    }

    private static BigDecimal number(String value) {
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
