/*
 * Decodes an image from a byte array or a file at reduced size. A first pass reads only the
 * bounds. A power-of-two sample size is then chosen so that both the width and the height stay at
 * least heightReq after halving. A second pass decodes at that sample size. Failures are logged
 * and give null.
 */
package com.clockbyte.vkgroupwatcher.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.clockbyte.vkgroupwatcher.common.CbLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * The width is compared against heightReq as well, so a narrow image limits the scale. For
     * example, with 1600x1200 and heightReq 300, the image halves to 800x600 and then to 400x300.
     * The next halving would give 200, so the scale is 4.
     */
    public static Bitmap decodeAndScaleImage(byte [] bytes, int heightReq){
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);

            int width_tmp=o.outWidth;
            int height_tmp=o.outHeight;
            int scale=1;
            while(true){
                // When the bounds could not be read, outWidth is -1 and -1/2 is 0. That is below
                // any positive heightReq, so the loop stops with a scale of 1.
                if(width_tmp/2<heightReq || height_tmp/2<heightReq)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o2);

        } catch (Exception e) {
            CbLog.e("BitmapUtils", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Uses the same scaling rule as decodeAndScaleImage but reads from a file. Only a missing file
     * or an OutOfMemoryError is caught. Either case gives null.
     */
    public static Bitmap decodeAndScaleImageFile(File src, int heightReq) {
        //decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inputStream = null;
        InputStream inputStream1 = null;

        try
        {
            //calculate scale
            inputStream = new FileInputStream(src);
            BitmapFactory.decodeStream(inputStream, null, options);

            int width_tmp=options.outWidth;
            int height_tmp=options.outHeight;
            int scale=1;
            while(true){
                if(width_tmp/2<heightReq || height_tmp/2<heightReq)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            //decode bitmap
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize=scale;
            // The first stream was consumed by the bounds pass, so the file is opened a second
            // time for the real decode.
            inputStream1 = new FileInputStream(src);
            return BitmapFactory.decodeStream(inputStream1, null, options);
        }
        catch (FileNotFoundException e)
        {
            CbLog.w("BitmapUtils", "error of file decoding", e);
        }
        catch (OutOfMemoryError e){
            CbLog.e("BitmapUtils", e.getMessage(), e);
        }
        finally
        {
            // The two streams are closed separately, so a failure closing the first does not leave
            // the second open.
            try
            {
                if (inputStream != null)
                    inputStream.close();
            }
            catch (IOException e)
            {
                CbLog.e("ImageLoader", "decodeFile", e);
            }
            try
            {
                if (inputStream1 != null)
                    inputStream1.close();
            }
            catch (IOException e)
            {
                CbLog.e("ImageLoader", "decodeFile", e);
            }
        }

        return null;
    }
}
