/*
 * Caches file contents in memory, keyed by file path. A miss reads the whole file together with
 * its modification time, and each entry is weighed in kilobytes against the cache limit.
 */
package com.dratetro.app.android.dratetro.core.cache;

import android.util.LruCache;

import com.dratetro.app.android.dratetro.core.helper.ByteArrayDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapLRUCache extends LruCache<String, ByteArrayDate> {
    private final static Logger logger = LoggerFactory.getLogger(BitmapLRUCache.class);

    public BitmapLRUCache(final int max_size) {
        super(max_size);
    }

    public BitmapLRUCache() {
        // Sets a limit in kilobytes equal to one eighth of the heap (maxMemory bytes / 1024 / 8).
        // A 256 MiB heap gives 268435456 / 8192 = 32768 KB.
        super((int) (Runtime.getRuntime().maxMemory() / 8192));
    }

    /**
     * Returns null when the file is missing or reading fails; LruCache.get then yields null and
     * stores nothing for that path.
     */
    protected final @Override ByteArrayDate create(String bitmapPath) {
        FileInputStream fileInputStream = null;
        ByteArrayDate result = null;
        try {
            final File file = new File(bitmapPath);
            if (file.exists()) {
                fileInputStream = new FileInputStream(bitmapPath);
                final byte[] byteArray = CacheUtils.inputStreamToByteArray(fileInputStream);
                result = new ByteArrayDate(byteArray, file.lastModified());
            }
        } catch (IOException e) {
            logger.warn("Failed to create image bitmap for ", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {}
            }
        }
        return result;
    }

    // size in kilobytes
    protected final @Override int sizeOf(String pathToBitmap, ByteArrayDate byteArrayDate) {
        // Integer division truncates, so a size of 3000 counts as 2 toward the limit.
        return byteArrayDate.size() / 1024;
    }
}
