/*
 * A Glide module that sets ARGB_8888 decoding, a dedicated view-tag id and a disk cache on
 * external storage. Glide calls applyOptions while building itself. The cache factory's build runs
 * when Glide asks for its disk cache. It creates the NightCat folder and a download subfolder,
 * then wraps NightCat in a DiskLruCacheWrapper.
 */
package com.raldedex.nightcat.widget;

import android.content.Context;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.target.ViewTarget;
import com.raldedex.nightcat.R;

import java.io.File;

public class GlideConfiguration implements GlideModule {

    @Override
    public void applyOptions(final Context context, GlideBuilder builder) {
        // Apply options to the builder here.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        // With a dedicated tag id, Glide stores its request on views through setTag(id, ...). This
        // keeps it from clashing with any plain setTag(Object) use by the app.
        ViewTarget.setTagId(R.id.glide_tag_id);
        builder.setDiskCache(new DiskCache.Factory() {

            @Override
            public DiskCache build() {
                File folder = new File(Environment.getExternalStorageDirectory()
                        + "/NightCat");

                // Both branches create download only when it is missing, and they ignore mkdir's
                // result. mkdir makes just one level, so download can only succeed once NightCat
                // exists.
                if (!folder.exists()) {
                    folder.mkdir();
                    File download_folder = new File(
                            Environment.getExternalStorageDirectory()
                                    + "/NightCat/download");
                    if (!download_folder.exists()) {
                        download_folder.mkdir();
                    }
                } else {
                    File download_folder = new File(
                            Environment.getExternalStorageDirectory()
                                    + "/NightCat/download");
                    if (!download_folder.exists()) {
                        download_folder.mkdir();
                    }
                }
                // The cache files live directly in NightCat beside the download subfolder, capped
                // at DiskCache.Factory's DEFAULT_DISK_CACHE_SIZE.
                return DiskLruCacheWrapper.get(folder,
                        DEFAULT_DISK_CACHE_SIZE);
            }
        });
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // register ModelLoaders here.
    }
}
