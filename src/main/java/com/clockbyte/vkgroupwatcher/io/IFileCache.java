/*
 * Maps image URLs to cache files and deletes them singly, in bulk or all together.
 */
package com.clockbyte.vkgroupwatcher.io;

import java.io.File;
import java.util.List;

public interface IFileCache {
    File getFile(String keyUrl);
    boolean remove(String keyUrl);
    void clear();
    void removeAll(List<String> urls);
}
