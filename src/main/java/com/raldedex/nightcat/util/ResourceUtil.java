/*
 * Keeps a Resources object in a static field set by the constructor, which must run before any
 * static getter is used. The getters read strings, string arrays and colors from it, and getResId
 * finds a resource ID by name through reflection.
 */
package com.raldedex.nightcat.util;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

/**
 * 用于获取资源的方法
 */
public class ResourceUtil {
    static Resources res;
    public ResourceUtil(Context c){
        this.res = c.getResources();
    }

    /** 获取字符串资源 */
    public static String get_str(int resId){
        return res.getString(resId);
    }

    /** 获取字符串数组资源 */
    public static String[] get_str_array(int resId){
        return res.getStringArray(resId);
    }

    /** 获取颜色 */
    public static int get_color(int colorId){
        return res.getColor(colorId);
    }

    /** 获取资源ID */
    public static int getResId(String resName,Class<?> c) {
        // resName为资源名称，如”ic_launcher”（不加后缀）
        // c为对应的资源类型，如R.drawable.class. R.mipmap.class

        int resId = -1;
        try {
            Field field = c.getField(resName);
            // Reads the static int field, e.g. "ic_launcher" on the drawable R class; a missing
            // field or an access error leaves -1.
            resId = field.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }
}
