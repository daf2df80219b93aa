/*
 * Sends a path to Picasso through one shared instance and picks a URL load or a File load by the
 * path's prefix.
 */
package com.we.cjwords.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows a picture, from the server or from a local file, in an ImageView.
 */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    public void loadImage(Context context, String path, ImageView view) {
        // A null or empty path leaves the view as it is, keeping any picture it already shows.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Any path starting with http, https included, loads as a URL; any other path loads as a
        // file on disk.
        if (path.startsWith("http")) {
            Picasso.with(context).load(path).into(view);
        } else {
            Picasso.with(context).load(new File(path)).into(view);
        }
    }
}
