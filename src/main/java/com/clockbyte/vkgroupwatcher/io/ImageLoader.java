/*
 * Loads images by URL from three places in order: an in-memory LRU cache, the file cache, and the
 * network. DisplayImage is the asynchronous path. It shows a stub, downloads with AsyncHttpClient,
 * drops the result if the view has since been bound to another URL, and otherwise sets the bitmap
 * and writes a JPEG copy to the file cache. getImageFromStorage is the blocking path; it downloads
 * to a temp file that is deleted afterwards, so its result is cached only in memory. The class
 * also exports images for sharing and clears its caches on logout. afterInject must run before any
 * other method.
 */
package com.clockbyte.vkgroupwatcher.io;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;
import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class ImageLoader {
    /**
     * The capacity and every entry are measured in bytes, through sizeOf.
     */
    private LruCache<String, Bitmap> memoryCache;
    private IFileCache fileCache;
    /**
     * Holds the latest URL requested for each view. A finished download whose URL no longer
     * matches is discarded. Weak keys let views that are collected drop out.
     */
    private Map<ImageView, String> imageViews= Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Holds the scale type a view had before the stub was shown in it, until an image is shown
     * there again, so a view reused while showing the stub gets back its own scale type.
     */
    private Map<ImageView, ImageView.ScaleType> scaleTypes= Collections.synchronizedMap(new WeakHashMap<ImageView, ImageView.ScaleType>());
    private AsyncHttpClient httpClient;
    private final static String TAG = "ImageLoader";
    final int stub_id=R.drawable.empty_image;
    /**
     * Holds the MediaStore URIs that getUriImageToShare inserted, until cleanupImageFromMediaStore
     * deletes them.
     */
    private final List<Uri> tempImages = Collections.synchronizedList(new ArrayList<Uri>());

    @RootContext
    Context context;

    @Pref
    CommonPref_ CommonPref;

    /**
     * Returns the live synchronized list, not a copy.
     */
    public List<Uri> getTempImages() {
        return tempImages;
    }

    /**
     * A null argument leaves the list unchanged. Otherwise the contents are replaced.
     */
    public void setTempImages(List<Uri> images) {
        if(images == null) return;
        this.tempImages.clear();
        this.tempImages.addAll(images);
    }

    @AfterInject
    void afterInject(){
        httpClient=new AsyncHttpClient();
        fileCache= FileCache.create(context);

        final int memClass = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;
        memoryCache = new LruCache<String, Bitmap>(Math.min(cacheSize, 40*1024*1024)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // getByteCount is the pixel buffer size, so the cache budget is in real bytes and
                // not in entry counts.
                return bitmap.getByteCount();
            }
        };

        // On logout the memory cache, the file cache and the view bindings are all cleared.
        Broadcasts.registerLogoutReceiver(context, logOutReceiver);
    }

    /**
     * Blocking call. It can perform network I/O with 30-second connect and read timeouts, so the
     * main thread must not call it. Returns null for an empty URL or on any failure.
     */
    public Bitmap getImageFromStorage(final String keyUrl, final int heightReq){
        if(StringExtensions.isNullOrEmpty(keyUrl))
            return null;

        Bitmap result = memoryCache.get(keyUrl);
        if(result == null) {
            result = getFromFile(keyUrl, heightReq);
            if(result != null){
                memoryCache.put(keyUrl, result);
            }
        }
        // A file-cache hit was already put into memory above. Network results are put into memory
        // inside fetchImageToFile.
        if(result != null) return result;
        else return fetchImageToFile(keyUrl, heightReq);
    }

    private Bitmap fetchImageToFile(final String keyUrl, final int heightReq){
        if(StringExtensions.isNullOrEmpty(keyUrl))
            return null;

        File f;
        try {
            // The download goes to a temp file that is always deleted in the finally block. So
            // this path never fills the file cache.
            f = File.createTempFile("temp_", "_handled", context.getCacheDir());
        } catch (IOException ex) {
            CbLog.e(TAG, "can't create file for image", ex);
            return null;
        }
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            //from web
            URL url = new URL(keyUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            is = conn.getInputStream();
            os = new FileOutputStream(f);
            copyStream(is, os);
            // The stream is closed before decoding so every byte reaches the file. The later
            // closeQuietly call is then a harmless second close.
            os.close();
            // The image is decoded from the file, which lets the bounds pass pick a sample size
            // without loading full pixels.
            Bitmap result = BitmapUtils.decodeAndScaleImageFile(f, heightReq);
            if(result!=null) {
                memoryCache.put(keyUrl, result);
            }

            return result;
        } catch (Exception e) {
            CbLog.e(TAG, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
            if (conn != null) conn.disconnect();
            f.delete();
        }
        return null;
    }

    /**
     * Read or write errors are logged and passed on, so the caller does not use a partial copy.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size=1024;
        try {
            byte[] bytes=new byte[buffer_size];
            // Copies in 1 KB chunks until read returns -1, which marks the end of the stream.
            for(;;) {
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch(Exception ex){
            CbLog.e(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
    /**
     * Loads the image with a 2000 bound and writes it as quality-100 JPEG into the file cache
     * under the fileNamed key. It then returns a content URI for the file from FileProvider.
     * Returns null when the name is empty, the image cannot be loaded, the cache gives no file (as
     * EmptyFileCache always does), or the write fails.
     */
    public Uri getUriImageToShareViaFileProvider(String urlImage, String fileNamed){
        if(TextUtils.isEmpty(fileNamed))
            return null;
        Bitmap bitmap = getImageFromStorage(urlImage, 2000);
        File f = fileCache.getFile(fileNamed);
        if(bitmap == null || f == null)
            return null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return FileProvider.getUriForFile(context, "com.clockbyte.vkgroupwatcher.fileprovider", f);
        } catch (IOException ex) {
            CbLog.e(TAG, ex.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(fos);
        }
        return null;
    }

    /**
     * Inserts the image into the shared MediaStore and records the resulting URI for later
     * cleanup. Failure gives Uri.EMPTY rather than null.
     */
    public Uri getUriImageToShare(String urlImage){
        Uri result = Uri.EMPTY;
        Bitmap bitmap = getImageFromStorage(urlImage, 2000);
        if(bitmap == null) {
            return result;
        }
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Temp image for sharing vk", null);
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        result = Uri.parse(path);
        if (result != null && !result.equals(Uri.EMPTY))
        {
            tempImages.add(result);
        }
        return result;
    }

    public void cleanupImageFromMediaStore()
    {
        // A copy is walked, so images added meanwhile neither break the loop nor get dropped.
        List<Uri> images = new ArrayList<Uri>(tempImages);
        for (Uri tempImage : images)
        {
            if (tempImage == null || tempImage.equals(Uri.EMPTY)) continue;

            String imgId = tempImage.getLastPathSegment();

            try
            {
                // The last path segment is taken as the row id. A negative id is skipped. A
                // non-numeric segment throws, and the error is logged below.
                if (Long.valueOf(imgId) < 0) {
                    continue;
                }
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{imgId});
            } catch (Exception e)
            {
                CbLog.e(TAG, e.getMessage(), e);
            }
        }
        // Removed even when some deletes failed.
        tempImages.removeAll(images);
    }

    /**
     * The same as the full overload, with no loaded-image callback.
     */
    public void DisplayImage(final String url, final ImageView imageView,
                             final int heightReq, final boolean forceCache)
    {
        DisplayImage(url, imageView, heightReq, null, forceCache);
    }

    /**
     * The memory and file lookups run synchronously on the calling thread. Only a miss on both
     * starts a download. An empty URL returns without touching the view, so it keeps whatever it
     * showed before.
     */
    public void DisplayImage(final String url, final ImageView imageView,
                             final int heightReq, final ImageLoadedHandler imageLoadedHandler, final boolean forceCache)
    {
        if(imageView==null)
            throw new NullPointerException("imageView");
        if(StringExtensions.isNullOrEmpty(url))
            return;

        // The binding is recorded before any lookup. A later call for the same view with another
        // URL overrides it, which is how an older download learns it is stale.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if(bitmap == null) {
            bitmap = getFromFile(url, heightReq);
            if(bitmap != null){
                memoryCache.put(url, bitmap);
            }
        }

        if(bitmap!=null) {
            restoreScaleType(imageView);
            imageView.setImageBitmap(bitmap);
            raiseImageLoaded(imageView, bitmap, imageLoadedHandler);
        }
        else
        {
            // Only the first stub display saves the scale type. A repeated stub display would
            // otherwise save CENTER as the original.
            if (!scaleTypes.containsKey(imageView)) {
                scaleTypes.put(imageView, imageView.getScaleType());
            }
            // The stub is shown centered; the original scale type is restored when the download
            // for the view's current URL succeeds.
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(stub_id);

            final File f;
            // The cache file is the write target when one is available. Otherwise a new temp file
            // in the app cache directory is used.
            File tmpF = fileCache.getFile(url);
            if(tmpF != null){
                f = tmpF;
            }
            else {
                try {
                    f = File.createTempFile("temp_", "_handled", context.getCacheDir());
                } catch (IOException ex) {
                    CbLog.e(TAG, "can't create file for image", ex);
                    return;
                }
            }

            httpClient.get(url, new BinaryHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                    // A stale result is dropped entirely. It is neither shown nor cached, and the
                    // view keeps its newer content.
                    if (!imageViewReused(imageView, url))
                    {
                        // The scale type is restored before decoding, so a failed decode leaves
                        // the stub shown with the view's own scale type.
                        restoreScaleType(imageView);
                        try
                        {
                            Bitmap b = BitmapUtils.decodeAndScaleImage(binaryData, heightReq);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            if (b != null)
                            {
                                // The bitmap is re-encoded as quality-100 JPEG; those bytes are
                                // what the file cache stores.
                                b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            }
                            byte[] data = stream.toByteArray();
                            // A null bitmap skips everything here, so the stub stays and no
                            // callback runs.
                            if ((b != null) && (data != null))
                            {
                                memoryCache.put(url, b);
                                imageView.setImageBitmap(b);
                                raiseImageLoaded(imageView, b, imageLoadedHandler);

                                // When forceCache is true, nothing is written to the file, and the
                                // image is kept in memory only.
                                if (!forceCache)
                                {
                                    try
                                    {
                                        org.apache.commons.io.FileUtils.writeByteArrayToFile(f, data);
                                    } catch (IOException e)
                                    {
                                        CbLog.w(TAG, "Error writing to filecache", e);
                                    }
                                }
                            }

                        } catch (Exception e)
                        {
                            CbLog.w(TAG, "Error converting bytes to image", e);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // An out-of-memory failure empties the memory cache to free space. Any other
                    // failure leaves the stub in place.
                    if(error instanceof OutOfMemoryError){
                        memoryCache.evictAll();
                    }
                }
            });
        }
    }

    public void remove(String url){
        fileCache.remove(url);
        memoryCache.remove(url);
    }

    public void removeFromMemory(String url){
        memoryCache.remove(url);
    }

    /**
     * Entries leave memory at once. File deletion runs in the background through FileCache.
     */
    public void removeAll(List<String> urls){
        for(String s:urls){
            memoryCache.remove(s);
        }
        fileCache.removeAll(urls);
    }

    /**
     * getFile does not check existence, so the exists check here keeps a file-cache miss from
     * reaching the decoder.
     */
    private Bitmap getFromFile(final String keyUrl, final int heightReq) {
        //from file cache
        File f = fileCache.getFile(keyUrl);
        if(f != null && f.exists()){
            return BitmapUtils.decodeAndScaleImageFile(f, heightReq);
        }
        return null;
    }

    private void restoreScaleType(ImageView imageView) {
        ImageView.ScaleType scaleType = scaleTypes.remove(imageView);
        if (scaleType != null) {
            imageView.setScaleType(scaleType);
        }
    }

    /**
     * Also returns true when the view has no entry, for example after clearCache. So downloads
     * still pending at that point are discarded.
     */
    private boolean imageViewReused(ImageView imageView, String url) {
        String tag = imageViews.get(imageView);
        return !url.equals(tag);
    }

    /**
     * Clearing imageViews makes every download still in flight count as stale.
     */
    public void clearCache() {
        memoryCache.evictAll();
        fileCache.clear();
        imageViews.clear();
    }

    BroadcastReceiver logOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearCache();
        }
    };

    private void raiseImageLoaded(ImageView imageView, Bitmap bitmap, ImageLoadedHandler ilh){
        if(ilh != null)
            ilh.handle(imageView, bitmap);
    }
}
