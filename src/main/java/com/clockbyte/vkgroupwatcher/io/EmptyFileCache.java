/*
 * A no-op IFileCache that FileCache.create returns when the cache directory or its marker file
 * cannot be set up. getFile gives null, so callers skip file caching.
 */
package com.clockbyte.vkgroupwatcher.io;

import java.io.File;
import java.util.List;

/**
 * Dummy object for non-used file cache
 */
class EmptyFileCache implements IFileCache {

    @Override
    public File getFile(String keyUrl) {
        return null;
    }

    @Override
    public boolean remove(String keyUrl) {
        return false;
    }

    @Override
    public void clear() {

    }

    @Override
    public void removeAll(List<String> urls) {

    }
}
