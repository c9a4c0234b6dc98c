package NorneZo.LabelMoudel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * 将string转化为Bitmap
     *
     * @param text             需要转化的string
     * @param textSize         文字的大小
     * @param textColor        文字的颜色(#FFFF00) ,#FF0000
     * @param backgroundColor  背景色(#FFFF00) ,#FF0000
     * @param padding          四周的边距
     * @return
     */
    public static Bitmap text2Bitmap(String text, int textSize, String textColor, String backgroundColor, int padding) {
        // Color.parseColor throws IllegalArgumentException for unknown color strings, and nothing
        // here catches it.
        Paint paint = new Paint();
        //设置字体颜色
        paint.setColor(Color.parseColor(textColor));
        //设置字体大小
        paint.setTextSize(textSize);
        //设置风格
        paint.setStyle(Paint.Style.FILL);
        //设置抗锯齿
        paint.setAntiAlias(true);
        // 获取font所占的范围
        float width = paint.measureText(text, 0, text.length());
        float top = paint.getFontMetrics().top;
        float bottom = paint.getFontMetrics().bottom;
        //设置图片background
        Bitmap bitmap = Bitmap.createBitmap((int) (width + padding * 2), (int) ((bottom - top) + padding * 2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor(backgroundColor));
        // top is negative, so -top + padding puts the baseline so the tallest glyph starts at the
        // padding edge.
        canvas.drawText(text, padding, -top + padding, paint);
        return bitmap;
    }

    /**
     * 将Bitmap 图片保存到本地路径，并返回路径
     * @param bitmap
     * @param filePath
     * @return
     */
    public static String bitmap2Path(Bitmap bitmap, String filePath) {
        // null when writing fails; the error is logged.
        try (OutputStream output = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
        } catch (Exception e) {
            Log.e("TAG", "", e);
            return null;
        }
        return filePath;
    }
}
