/*
 * Picasso transformation that cuts the centred square out of a bitmap and paints it as an
 * anti-aliased circle on a transparent bitmap; one shared instance is handed out by getInstance().
 */
package com.br.tallania.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops a picture to the circle inside its centre square.
 */
public class RoundImageTransformation implements Transformation {

    private static RoundImageTransformation instance;

    public static synchronized RoundImageTransformation getInstance() {
        if (instance == null) {
            instance = new RoundImageTransformation();
        }
        return instance;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // The offsets centre the square: a 300x200 picture gives size 200 and an x offset of 50.
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        // createBitmap may return the source itself when the crop covers all of it; recycling it
        // then would destroy the square.
        if (square != source) {
            source.recycle();
        }

        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        square.recycle();
        return round;
    }

    @Override
    public String key() {
        // Picasso adds this key to its cache key; a fixed value is enough because the output
        // depends only on the input bitmap.
        return "round";
    }
}
