/*
 * Passes LabelElement data and file paths to a native library that the static block loads once,
 * when the class is initialized. The private static helpers support that work: they render text
 * into white ARGB bitmaps and return the pixel arrays, or they return measured text sizes. Label
 * text comes from one static LabelChangedListener. It is shared by every caller, is replaced by
 * each setLabelChangedListener call, and must be set before getLabelElementText runs.
 */
package NorneZo.LabelMoudel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

public class LabelCanvas {


    /**
     * Null until setLabelChangedListener is first called.
     */
    private static LabelChangedListener mLabelChangedListener;
    private static final String TAG = "LabelCanvas";
    /**
     * These natives are implemented in the library loaded by the static block below, and calling
     * one before that library is bound fails with UnsatisfiedLinkError.
     */
    public static native byte[] opoMoudelGetPrintData(LabelElement label);

    public static native boolean opoMoudelPreviewToFile(LabelElement label, String file);

    public static native boolean opoMoudelLoadFromFile(String file);

    /**
     * All seventeen ints are passed by position only, so callers must keep this exact order.
     */
    public static native boolean opoMoudelSetBarcodeType(int MinBarHeightVal, int NormalVal, int wideVal, int FontSelectionval, int FontWidthVal, int FontHeightVal, int FontTypeVal, int SpaceVal, int AddNumVal, int CheckDigitVal, int BarCodeWidthVal, int HREPostion, int HREFontType,
                                                         int BarCodeType, int LableWidth, int LableHeight, int DefaultFontSize);


    public static native String opoMoudelGetBarcode(int Index);

    /**
     * Standard printed BITMAP
     * @param Width
     * @param height
     * @param textToDraw
     * @param textSize
     * @param mode
     * @return Array of Pix values
     */
    private static int[] getDrawTextOutData(int Width,int height,String textToDraw, int textSize, int mode) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(Width, height, Bitmap.Config.ARGB_8888);
            Canvas textcanvas = new Canvas(bitmap);
            textcanvas.drawColor(Color.WHITE);
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(textSize);
            // mode is a bit set where 0x20 means bold, 0x40 strike-through and 0x80 underline, and
            // other bits are ignored, so mode 0xA0 gives bold, underlined text.
            textPaint.setFakeBoldText((mode & 0x20) != 0);
            textPaint.setStrikeThruText((mode & 0x40) != 0);
            textPaint.setUnderlineText((mode & 0x80) != 0);
            // Lines wrap at Width pixels with no extra spacing, so text wider than the bitmap
            // moves to new lines instead of being cut off at the side.
            StaticLayout layout = new StaticLayout(textToDraw, textPaint, Width, Layout.Alignment.ALIGN_NORMAL , 1.0F, 0.0F, false);
            // Centers the text block vertically: a height of 100 with a 40-pixel layout gives
            // positionY 30. A layout taller than the bitmap is clamped to 0, and its lower lines
            // fall outside the bitmap.
            int positionY = (height - layout.getHeight()) / 2;
            if(positionY < 0)
                positionY = 0;

            // save and restore keep the translation from affecting any later drawing on this
            // canvas.
            textcanvas.save();
            textcanvas.translate(0, positionY);
            layout.draw(textcanvas);
            textcanvas.restore();

            // The pixels are row-major ARGB ints with Width per row, so pixel (x, y) sits at
            // y*Width+x. A zero or negative size makes createBitmap throw, and the method then
            // returns null.
            int pixels[] = new int[Width*height];
            bitmap.getPixels(pixels, 0, Width, 0, 0, Width, height);
            return pixels;
        } catch (Exception e) {
            Log.d(TAG, "getDrawTextOutData Exception: " + e.toString());
            return null;
        }
    }

    /**
     * Normal printed BITMAP
     * @param Width
     * @param height
     * @param textToDraw
     * @param textSize
     * @param mode
     * @param alignment 0 normal, 1 center, 2 opposite
     * @param rotate unused
     * @return Array of Pix values
     */
    private static int[] getNormalDrawTextOutData(int Width,int height,String textToDraw, int textSize, int mode,int alignment,int rotate) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(Width, height, Bitmap.Config.ARGB_8888);
            Canvas textcanvas = new Canvas(bitmap);
            textcanvas.drawColor(Color.WHITE);

            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(textSize);
            textPaint.setFakeBoldText((mode & 0x20) != 0);
            textPaint.setStrikeThruText((mode & 0x40) != 0);
            textPaint.setUnderlineText((mode & 0x80) != 0);
            Layout.Alignment StaticLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
            // Any alignment other than 0, 1 or 2 keeps ALIGN_NORMAL.
            switch (alignment){
                case 0:
                    StaticLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case 1:
                    StaticLayoutAlignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case 2:
                    StaticLayoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }
            // The only difference from getDrawTextOutData is the chosen alignment. Wrapping,
            // vertical centering and the mode bits work the same way.
            StaticLayout layout = new StaticLayout(textToDraw, textPaint, Width, StaticLayoutAlignment, 1.0F, 0.0F, false);
            int positionY = (height - layout.getHeight()) / 2;
            if(positionY < 0)
                positionY = 0;

            textcanvas.save();
            textcanvas.translate(0, positionY);
            layout.draw(textcanvas);
            textcanvas.restore();


            int pixels[] = new int[Width*height];
            bitmap.getPixels(pixels, 0, Width, 0, 0, Width, height);
            return pixels;
        } catch (Exception e) {
            Log.d(TAG, "getDrawTextOutData Exception: " + e.toString());
            return null;
        }
    }

    /**
     * get Text Width
     * @param text
     * @param text_Size
     * @return
     */
    private static int getDrawTextOutWidth(String text,int text_Size){
        try {
            Paint paint = new Paint();
            paint.setTextSize(text_Size);
            int text_width = 0;
            // Null or empty text gives a width of 0.
            if (text != null && text.length() > 0) {
                int len = text.length();
                float[] widths = new float[len];
                paint.getTextWidths(text, widths);
                for (int j = 0; j < len; j++) {
                    // Each glyph width is rounded up before it is added, so widths of 5.2 and 6.1
                    // give 13, slightly more than the unrounded total of 11.3.
                    text_width += (int) Math.ceil(widths[j]);
                }
            }

            return text_width;
        }catch (Exception ex){
            Log.d(TAG, "getDrawTextOutWidth Exception: " + ex.toString() );
            return  0;
        }
    }

    /**
     * get Text Height
     * @param text_Size
     * @return
     */
    private static int getDrawTextOutHeight(int text_Size)
    {
        try {
            Paint paint = new Paint();
            paint.setTextSize(text_Size);
            // ascent is negative, so descent minus ascent is the line height without leading. For
            // example, ascent -18.5 and descent 4.9 give 23.4, which is truncated to 23.
            float bottom = paint.getFontMetrics().descent;
            float top = paint.getFontMetrics().ascent;
            return (int)(bottom - top);
        }catch (Exception ex){
            Log.d(TAG, "getDrawTextOutHeight: " + ex.toString()  );
        }
        return 0;
    }

    /**
     *
     * @param DetailIndex
     * @param SpuCode
     * @param PrintType
     * @param LFCode
     * @param FieldID
     * @return  Return To Print Name
     */
    private static String getLabelElementText(int DetailIndex, int SpuCode, int PrintType, int LFCode, int FieldID) {

       // Throws NullPointerException if no listener has been set. Whatever the listener returns,
       // null included, is passed back unchanged.
       return mLabelChangedListener.onLabelChanged(DetailIndex,SpuCode,PrintType,LFCode,FieldID);
    }


    /**
     * Interface for onLabelChanged
     */
    public interface LabelChangedListener {
        String onLabelChanged(int DetailIndex, int SpuCode, int PrintType, int LFCode, int FieldID);
    }

    public static void setLabelChangedListener(LabelChangedListener listener){
        mLabelChangedListener = listener;
    }

    static {
        // Runs once, on first initialization of the class, so the natives above can bind.
        System.loadLibrary("oposcalessdk");
    }

}
