/*
 * Builds two kinds of bitmap: a 350-pixel QR code holding a JSON description of a hotspot
 * connection, and a circular thumbnail from the picture embedded in a media file. The thumbnail is
 * decoded, scaled to a square of the requested dp size, then cropped and masked to a circle by
 * toRoundBitmap.
 */
package com.talriza.wifiplay.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.PartyConfig;
import com.QrCodeUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmapUtils {

    private final static Bitmap.Config RGB_565 = Bitmap.Config.RGB_565;

    /**
     * The password goes into preSharedKey only after CryptoUtils.encodeString. A JSONException is
     * printed, and the QR code is still built from whatever keys were added before it.
     */
    public static Bitmap createQrCodeBitmap(String ssid,String psd,String serverIp,String ports,boolean hasPsd )
    {
        String encryptPsd = CryptoUtils.encodeString(psd);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ssid",ssid);
            jsonObject.put("preSharedKey",encryptPsd);
            jsonObject.put("serverIp",serverIp);
            jsonObject.put("Ports",ports);
            jsonObject.put("cv", PartyConfig.hotspotState);
            jsonObject.put("deviceProduct",DeviceUtils.getDeviceName());
            jsonObject.put("hasPsd",hasPsd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String content = jsonObject.toString();
        return QrCodeUtils.createQrCode(content, 350, null);
    }

    /**
     * Same payload as createQrCodeBitmap without the serverIp key. Here an exception thrown while
     * encoding is caught and logged instead of propagating.
     */
    public static Bitmap createQrCodeBitmapNoServerIp(String ssid,String psd,String ports,boolean hasPsd )
    {
        String encryptPsd = psd;
        try {
            encryptPsd = CryptoUtils.encodeString(psd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logDebug(TAG,"createQrCodeBitmapNoServerIp err1:" + e.getMessage());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ssid",ssid);
            jsonObject.put("preSharedKey",encryptPsd);
            jsonObject.put("Ports",ports);
            jsonObject.put("cv", PartyConfig.hotspotState);
            jsonObject.put("deviceProduct",DeviceUtils.getDeviceName());
            jsonObject.put("hasPsd",hasPsd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String content = jsonObject.toString();
        return QrCodeUtils.createQrCode(content, 350, null);
    }

    private static final String TAG = "BitmapUtils";

    /**
     * Returns null when the file has no embedded picture, when reading it throws, or when the
     * bytes do not decode. The retriever is released as soon as the bytes have been read.
     */
    public static Bitmap createSpecificSizeRoundBitmap(String fileName, Context context, float width) throws IOException {
        int widthPixel = ScreenUtils.dpToPx(context,width);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(fileName);
        byte[] picData = null;
        try
        {
            picData = mmr.getEmbeddedPicture();
        }
        catch (Exception e)
        {
            Log.d(TAG,"createSpecificSizeRoundBitmap getEmbeddedPicture exception");
            e.printStackTrace();
        }
        mmr.release();
        Bitmap srcBitmap = null;
        if( picData != null && picData.length > 0 )
        {
            srcBitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length);
        }

        // Scaling to widthPixel by widthPixel ignores the source aspect ratio. toRoundBitmap
        // therefore receives a square and takes its first branch, with radius widthPixel / 2.
        return srcBitmap != null ? toRoundBitmap(Bitmap.createScaledBitmap(srcBitmap,widthPixel,widthPixel,true)):null;
    }

    public static Bitmap toRoundBitmap(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;

        if (width <= height)
        {  // 如果宽度相比于高度更小
            // Integer division happens before widening, so a width of 101 gives a radius of 50.0,
            // not 50.5.
            roundPx = width / 2;          // 设置圆角半径

            // For a portrait image the square is the top width-by-width block, not the vertical
            // centre: 200x300 keeps rows 0 to 200.
            top = 0;
            bottom = width;
            left = 0;
            right = width;

            height = width;

            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        }
        else
        {
            roundPx = height / 2;

            // Horizontal centre crop with integer division: 300x200 gives clip 50 and columns 50
            // to 250. For 301x200, clip is still 50 and the columns run 50 to 251, so 201 columns
            // are squeezed into 200.
            float clip = (width - height) / 2;

            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;

            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        // ARGB_8888 keeps an alpha channel, so the pixels outside the circle can stay transparent.
        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);               // 圆角图片

        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);
        paint.setAntiAlias(true);// 设置回执的bitmap是抗锯齿的
        canvas.drawARGB(0, 0, 0, 0);// 填充整个Canvas

        paint.setColor(0xff424242);
        // The mask must be drawn before the transfer mode is set. SRC_IN then keeps the bitmap's
        // own colours only where the grey circle already has alpha.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);// 绘制圆圈，重要
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));// 设置两张图片相交模式
        // 只显示两张图片都显示的部分图片,注意这个要放在最后
        canvas.drawBitmap(bitmap, src, dst, paint);             // 以Mode.SRC_IN模式合并bitmap和已经draw了的Circle
        return output;
    }

}
