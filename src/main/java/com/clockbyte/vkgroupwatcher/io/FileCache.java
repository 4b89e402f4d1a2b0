/*
 * Stores cached images as files in one directory, one file per URL, named by URL-encoding the URL.
 * create picks external storage when it is mounted and the app cache directory otherwise. It makes
 * sure the directory and a .nomedia marker exist, and falls back to EmptyFileCache when either
 * fails. removeAll and clear hand their deletions to a background executor, so the files may still
 * exist when those calls return.
 */
package com.clockbyte.vkgroupwatcher.io;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.common.CbLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

public class FileCache implements IFileCache {

    private final File cacheDir;
    /**
     * A file with this name tells the Android media scanner not to index the directory's images.
     */
    private static final String nomedia = ".nomedia";
    private static final String TAG = "FileCache";

    private FileCache(File cacheDir){
        this.cacheDir=cacheDir;
    }

    private static File getCacheDir(Context context){
        File cacheDirTmp;
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            cacheDirTmp=new File(android.os.Environment.getExternalStorageDirectory(),".VkGroupWatcherImages_cache");
        }
        else {
            cacheDirTmp= context.getCacheDir();
        }
        return cacheDirTmp;
    }

    @Override
    public File getFile(String keyUrl) {
        try {
            String filename=URLEncoder.encode(keyUrl, "UTF-8");
            return new File(cacheDir, filename);
        } catch (UnsupportedEncodingException e) {
            CbLog.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public boolean remove(String keyUrl){
        File file = getFile(keyUrl);
        // Returns false when no name can be built, or when the delete fails, for example because
        // the file is absent.
        return file != null && file.delete();
    }

    @Override
    public synchronized void removeAll(List<String> urls){
        List<File> files = new ArrayList<File>();
        File tmp;
        for(String s:urls){
            tmp = getFile(s);
            if(tmp != null) files.add(tmp);
        }
        removeAllInternal(files);
    }

    private void removeAllInternal(final List<File> files){
        // Runs the deletes on the AndroidAnnotations background executor, so the caller returns
        // before any file is removed.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "")
        {
            @Override
            public void execute() {
                try{
                    for (File f: files) {
                        // The result of delete is ignored, so a file that cannot be removed simply
                        // stays.
                        f.delete();
                    }
                }catch (Throwable e){
                    // Errors are forwarded to the process's default uncaught-exception handler
                    // instead of being lost on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public synchronized void clear() {
        // Every entry in the directory but the .nomedia marker is handed to the background
        // deletion. A directory that is gone or unreadable gives no files.
        File[] files = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !nomedia.equals(name);
            }
        });
        if (files == null) files = new File[0];
        removeAllInternal(Arrays.asList(files));
        CbLog.i(TAG, "file cache has been cleared (" + files.length + " files)");
    }

    public static IFileCache create(Context context){
        File cacheDirTmp = getCacheDir(context);
        // mkdirs failing means there is no usable directory, so a no-op cache is returned instead
        // of one that would fail on every write.
        if (!cacheDirTmp.exists()) {
            if (!cacheDirTmp.mkdirs()) {
                CbLog.w(TAG, "cacheDir.mkdirs: can not create directories");
                /*dummy empty cache*/
                return new EmptyFileCache();
            }
        }
        File nomediaFile = new File(cacheDirTmp, nomedia);
        if (!nomediaFile.exists()) {
            try {
                if(!nomediaFile.createNewFile()) {
                    return new EmptyFileCache();
                }
            } catch (IOException ex) {
                CbLog.e(TAG, "can't create nomedia file", ex);
                return new EmptyFileCache();
            }
        }
        return new FileCache(cacheDirTmp);
    }
}
