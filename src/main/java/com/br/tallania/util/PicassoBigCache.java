package com.br.tallania.util;

import com.br.tallania.MyApplication;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * One Picasso for the app's pictures, with a memory cache of a quarter of the heap.
 */
public class PicassoBigCache {

    private static PicassoBigCache instance;

    private Picasso picasso;

    private PicassoBigCache() {
        picasso = new Picasso.Builder(MyApplication.getAppContext())
                .memoryCache(new LruCache((int) (Runtime.getRuntime().maxMemory() / 4)))
                .build();
    }

    public static synchronized PicassoBigCache getInstance() {
        if (instance == null) {
            instance = new PicassoBigCache();
        }
        return instance;
    }

    public Picasso getPicassoBigCache() {
        return picasso;
    }
}
