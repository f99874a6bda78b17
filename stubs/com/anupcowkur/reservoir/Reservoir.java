// Stand-in for com.anupcowkur.reservoir.Reservoir, the key-value disk cache of
// com.anupcowkur:reservoir, which no registry reachable for this build serves. Written from the
// app's calls: init, contains, get, put, delete and their asynchronous forms.
package com.anupcowkur.reservoir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps each value as JSON, written with the Gson given to init, in one file per key under
 * "reservoir" in the context's cache folder. Reading an entry marks it as recently used; when the
 * folder grows past the size given to init, the least recently used files are removed. The
 * asynchronous forms run one at a time on a worker thread and report to their callback on the
 * main thread; until the worker has done a write or delete, contains and get already answer with
 * it, so a read after a write sees that write.
 */
public final class Reservoir {

    private static File cacheDir;
    private static long maxSize;
    private static Gson gson;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Per key, the JSON of a putAsync (null for a deleteAsync) that the worker has not done yet. */
    private static final Map<String, String> pending = new HashMap<>();

    private Reservoir() {
    }

    /**
     * Opens (creating it if needed) the cache folder. maxSize is in bytes.
     */
    public static synchronized void init(Context context, long maxSize, Gson gson) throws IOException {
        File dir = new File(context.getCacheDir(), "reservoir");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create the cache folder " + dir);
        }
        Reservoir.cacheDir = dir;
        Reservoir.maxSize = maxSize;
        Reservoir.gson = gson;
    }

    public static synchronized boolean contains(String key) {
        if (pending.containsKey(key)) return pending.get(key) != null;
        return fileFor(key).isFile();
    }

    /**
     * Reads the value stored under key back as an instance of classOfT. A key with no entry throws
     * FileNotFoundException.
     */
    public static synchronized <T> T get(String key, Class<T> classOfT) throws IOException {
        if (pending.containsKey(key)) {
            if (pending.get(key) == null) throw new FileNotFoundException(key);
            return gson.fromJson(pending.get(key), classOfT);
        }
        File file = fileFor(key);
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            T value = gson.fromJson(reader, classOfT);
            file.setLastModified(System.currentTimeMillis());
            return value;
        }
    }

    /**
     * Writes the value under key, replacing any earlier value, then trims the folder to its size.
     */
    public static synchronized void put(String key, Object object) throws IOException {
        pending.remove(key);
        write(key, gson.toJson(object));
    }

    private static void write(String key, String json) throws IOException {
        File file = fileFor(key);
        File temp = new File(cacheDir, file.getName() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            writer.write(json);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot write the cache entry " + key);
        }
        trim();
    }

    /**
     * Removes the entry of key; a key with no entry is left as it is.
     */
    public static synchronized void delete(String key) throws IOException {
        pending.remove(key);
        File file = fileFor(key);
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete the cache entry " + key);
        }
    }

    public static <T> void getAsync(final String key, final Class<T> classOfT, final ReservoirGetCallback<T> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T value = get(key, classOfT);
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(value);
                        }
                    });
                } catch (final Exception e) {
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    public static void putAsync(final String key, final Object object, final ReservoirPutCallback callback) {
        final String json;
        synchronized (Reservoir.class) {
            try {
                json = gson.toJson(object);
            } catch (final Throwable e) {
                // A value that can't be written (a cycle overflows the stack) fails as a write would.
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(new IOException("Cannot write the cache entry " + key, e));
                    }
                });
                return;
            }
            pending.put(key, json);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (Reservoir.class) {
                        // A later write or delete of the key takes this one's place.
                        if (pending.get(key) == json) {
                            pending.remove(key);
                            write(key, json);
                        }
                    }
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (final Exception e) {
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    public static void deleteAsync(final String key, final ReservoirDeleteCallback callback) {
        synchronized (Reservoir.class) {
            pending.put(key, null);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (Reservoir.class) {
                        if (pending.containsKey(key) && pending.get(key) == null) delete(key);
                    }
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } catch (final Exception e) {
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The file name is the key's UTF-8 bytes in hexadecimal, so any key gives a valid, distinct
     * name.
     */
    private static File fileFor(String key) {
        StringBuilder name = new StringBuilder();
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            name.append(String.format("%02x", b));
        }
        return new File(cacheDir, name.toString());
    }

    /**
     * Removes the least recently used files until the folder is within maxSize.
     */
    private static void trim() {
        File[] files = cacheDir.listFiles();
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > maxSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
