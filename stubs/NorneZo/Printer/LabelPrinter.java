// Stand-in for the HPRT label printer SDK (NorneZo.Printer.LabelPrinter): the members HprtLabelPrinterAdapter calls.
// Plain stand-in: every printed bitmap is written as a numbered PNG (label-0001.png, ...) into the folder
// named by the system property "hprt.printer.dir" (default: "hprt-printer" in the app's files dir),
// so what was printed can be looked at.
package NorneZo.Printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 汉印标签打印机
 */
public class LabelPrinter {
    private static final String TAG = "LabelPrinter";
    /** 输出目录的系统属性 */
    private static final String DIR_PROPERTY = "hprt.printer.dir";
    private static final String DEFAULT_DIR = "hprt-printer";
    private static final Pattern LABEL_NAME = Pattern.compile("label-(\\d+)\\.png");

    /** 就绪 */
    private static final int STATUS_READY = 0;
    /** 未知异常：打印机未打开 */
    private static final int STATUS_NOT_OPEN = 7;
    /** 写入错误：输出目录不可写 */
    private static final int STATUS_WRITE_ERROR = 8;

    /** Numbering is shared by every instance in the process, since they may write to one folder. */
    private static final Object NUMBER_LOCK = new Object();

    private final Context context;
    /** The output folder, null while closed. */
    private File dir = null;

    private LabelPrinter(Context context) {
        this.context = context;
    }

    /**
     * Each call gives an instance of its own.
     * @param context 上下文对象
     * @return 打印机对象
     */
    public static LabelPrinter getInstance(Context context) {
        return new LabelPrinter(context);
    }

    /**
     * 打开打印机：确定输出目录，不存在则创建。
     * @return 目录可用（true），否则（false）
     */
    public synchronized boolean Open() {
        String configured = System.getProperty(DIR_PROPERTY);
        File target;
        if (configured != null && !configured.trim().isEmpty()) {
            target = new File(configured.trim());
        } else {
            if (context == null) return false;
            target = new File(context.getFilesDir(), DEFAULT_DIR);
        }
        if (!target.isDirectory() && !target.mkdirs() && !target.isDirectory()) {
            Log.w(TAG, "cannot create " + target);
            return false;
        }
        dir = target;
        return true;
    }

    /**
     * 关闭打印机
     */
    public synchronized void Close() {
        dir = null;
    }

    /**
     * @return 0 就绪；7 未打开；8 输出目录不可写
     */
    public synchronized int GetStatus() {
        if (dir == null) return STATUS_NOT_OPEN;
        if (!dir.isDirectory() || !dir.canWrite()) return STATUS_WRITE_ERROR;
        return STATUS_READY;
    }

    /**
     * 打印一张标签位图：写成输出目录里的下一个编号 PNG。
     * @param bitmap 标签位图
     * @return 写入成功（true），未打开、位图不可用或写入失败（false）
     */
    public synchronized boolean PrintLabelBitmap(Bitmap bitmap) {
        File target = dir;
        if (target == null || bitmap == null || bitmap.isRecycled()) return false;
        synchronized (NUMBER_LOCK) {
            if (!target.isDirectory() && !target.mkdirs() && !target.isDirectory()) return false;
            File out = new File(target, String.format(Locale.ROOT, "label-%04d.png", nextNumber(target)));
            boolean created = false;
            boolean written = false;
            try (OutputStream stream = Files.newOutputStream(out.toPath(), StandardOpenOption.CREATE_NEW)) {
                created = true;
                written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "print to " + out + " failed", e);
                written = false;
            }
            // Only a file this call created is removed; a half-written label is not left behind.
            if (!written && created) out.delete();
            return written;
        }
    }

    /** One past the highest label number already in the folder, 1 when there is none. */
    private static long nextNumber(File target) {
        long max = 0;
        String[] names = target.list();
        if (names != null) {
            for (String name : names) {
                Matcher m = LABEL_NAME.matcher(name);
                if (!m.matches()) continue;
                try {
                    max = Math.max(max, Long.parseLong(m.group(1)));
                } catch (NumberFormatException ignored) {
                    // too many digits: not one of ours
                }
            }
        }
        return max + 1;
    }
}
