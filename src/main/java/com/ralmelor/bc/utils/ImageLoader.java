/*
 * Loads bitmaps for view holders on one background thread. Each path is looked up first in an
 * in-memory map, then in a file under the app cache directory named after the path's hash code,
 * and finally downloaded into that file. DisplayImage serves memory hits at once and otherwise
 * pushes a request onto a shared stack. The PhotosLoader thread pops each request, resolves it
 * through getBitmap, and hands the result back only if the holder's tag still names that path. The
 * worker starts on the first queued request and ends when stopThread interrupts it.
 */
package com.ralmelor.bc.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;
import java.util.Stack;

public class ImageLoader {

    // the simplest in-memory cache implementation; only small bitmaps are kept
    private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    private File cacheDir;

    final int REQUIRED_SIZE = 0;

    PhotosQueue photosQueue = new PhotosQueue();

    PhotosLoader photoLoaderThread = new PhotosLoader();

    public ImageLoader(Context context) {
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        cacheDir = BCUtils.getCacheDir(context);
    }

    /**
     * Setting the tag first makes any older request still running for this holder fail the
     * worker's tag check and drop its result. A null holder is still queued, so the worker fetches
     * the path into the caches without updating any view.
     */
    public void DisplayImage(String path, ImageLoaderViewHolder imageView) {
        if (imageView == null) {
            queuePhoto(path, imageView);
            return;
        } else {
            Bitmap cached;
            synchronized (cache) {
                cached = cache.get(path);
            }
            if (cached != null) {
                imageView.setTag(path);
                photosQueue.Clean(imageView);
                imageView.setImage(cached, this, path);
            } else {
                imageView.setTag(path);
                queuePhoto(path, imageView);
                imageView.setImage(null, this, path);
            }
        }
    }

    private void queuePhoto(String url, ImageLoaderViewHolder imageView) {
        // This ImageView might have been used for other images, so we clear
        // the queue of old tasks before starting.
        photosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        synchronized (photosQueue.photosToLoad) {
            photosQueue.photosToLoad.push(p);
            // notifyAll wakes the worker if it is waiting on the empty stack; because this is a
            // Stack, the newest request is served first.
            photosQueue.photosToLoad.notifyAll();
        }

        // start thread if it's not started yet
        if (photoLoaderThread.getState() == Thread.State.NEW)
            photoLoaderThread.start();
    }

    /**
     * Each step falls through on failure, including swallowed decode errors, and null is returned
     * if the download also fails. Only bitmaps under 50000 bytes by row bytes times height stay in
     * memory: at 4 bytes per pixel a 100x100 bitmap gives 400 × 100 = 40000 and is cached, while a
     * 120x120 one gives 480 × 120 = 57600 and is not.
     */
    public Bitmap getBitmap(String url) {
        Bitmap cached;
        synchronized (cache) {
            cached = cache.get(url);
        }
        if (cached != null){
            return cached;
        } else {
            // from file cache
            Bitmap b = null;
            String filename = String.valueOf(url.hashCode());
            File f = new File(cacheDir, filename);
            try {
                // decode image from the file cache
                b = BCUtils.decodeFile(f, 0, 0);
            } catch (Exception e) {
            }
            if (b != null) {
                if(b.getRowBytes() * b.getHeight() < 50000) {
                    synchronized (cache) {
                        cache.put(url, b);
                    }
                }
                return b;
            } else {
                //network cache
                try {
                    // The download lands in the same cache file, so later lookups of this path are
                    // served from disk even when the bitmap is too large for memory.
                    Boolean status = BCConnect.getFile(url, f);
                    if (status) {
                        b = BCUtils.decodeFile(f, 0, 0);
                        // memory cache
                        if (b != null && b.getRowBytes() * b.getHeight() < 50000) {
                            synchronized (cache) {
                                cache.put(url, b);
                            }
                        }
                    } else {
                        b = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    b = null;
                }
            }
            return b;
        }
    }

    /**
     * The worker exits at once if it is blocked in wait, and otherwise after finishing its current
     * request, when it checks the interrupted flag.
     */
    public void stopThread() {
        photoLoaderThread.interrupt();
    }

    public void removeFromMemoryCache(String url) {
        synchronized (cache) {
            cache.remove(url);
        }
    }


    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
        // listFiles gives null if the directory is missing or unreadable, and then only the memory
        // cache is cleared.
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }

    class PhotosLoader extends Thread {
        public void run() {
            try {
                while (true) {
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() == 0) {
                            photosQueue.photosToLoad.wait();
                        }
                    }
                    if (photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad;
                        synchronized (photosQueue.photosToLoad) {
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        if (photoToLoad.imageView != null) {
                            String tag = photoToLoad.imageView.getTag();
	                         // A tag that no longer equals this path means the holder was reused
	                         // for another image, so this result is discarded.
	                         if (tag != null && tag.equals(photoToLoad.url)){
	                        	if (bmp == null)
	                        		photoToLoad.imageView.setError(ImageLoader.this, photoToLoad.url);
	                        	else
	                        		photoToLoad.imageView.setImage(bmp, ImageLoader.this, photoToLoad.url);
	                         }
                        }
                    }
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    class PhotosQueue {
        protected Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        public void Clean(ImageLoaderViewHolder image) {
            synchronized (photosQueue.photosToLoad) {
            // The index advances only when nothing was removed, because remove shifts later
            // entries down; holders are matched by identity.
            for (int j = 0; j < photosToLoad.size();) {
                if (photosToLoad.get(j).imageView == image)
                    photosToLoad.remove(j);
                else
                    ++j;
            }
            }
        }
    }

    private class PhotoToLoad {
        public String url;

        public ImageLoaderViewHolder imageView;

        public PhotoToLoad(String url, ImageLoaderViewHolder i) {
            this.url = url;
            this.imageView = i;
        }
    }
}
