/*
 * Stores the signed-in user's profile and app settings in one private preferences file through
 * static getters and setters. The constructor fills the shared static preferences and editor, so
 * it must be called before any static method; until then both fields are null. Every setter writes
 * through the same editor and commits at once, and string getters return null when a key was never
 * set. logout ends the chat and analytics sessions and then clears the stored identity.
 */
package com.raldedex.nightcat.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 用于管理在本地的Preferences
 */
public class SharedPreferencesUtil {
    private static SharedPreferences pref;
    /**
     * One editor is reused for every write, and each setter commits before returning, so no change
     * waits for a later call.
     */
    private static SharedPreferences.Editor editor;

    public SharedPreferencesUtil(Context c){
        pref = c.getSharedPreferences("superblackboard", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    //获取用户的id
    public static String getUserID(){
        return pref.getString("userID",null);
    }

    //设置用户的id
    public static void setUserID(String id){
        editor.putString("userID", id);
        // commit writes synchronously on the calling thread, so a read made straight after returns
        // the stored value.
        editor.commit();
    }

    //获取登录方式
    public static String getLoginMethod(){
        return pref.getString("loginMethod",null);
    }

    //设置登录方式
    public static void setLoginMethod(String loginMethod){
        editor.putString("loginMethod", loginMethod);
        editor.commit();
    }

    //获取用户的username
    public static String getUsername(){
        return pref.getString("username",null);
    }

    //设置用户的username
    public static void setUsername(String username){
        editor.putString("username",username);
        editor.commit();
    }

    //获取用户的userPhoto
    public static String getUserPhoto(){
        return pref.getString("userPhoto",null);
    }

    //设置用户的userPhoto
    public static void setUserPhoto(String userPhoto){
        editor.putString("userPhoto", userPhoto);
        editor.commit();
    }

    //获取语言
    public static String getLanguage(){
        return pref.getString("language",null);
    }

    //设置语言
    public static void setLanguage(String language){
        editor.putString("language",language);
        editor.commit();
    }

    //获取用户国籍
    public static String getCountry(){
        return pref.getString("country",null);
    }

    //设置用户国籍
    public static void setCountry(String country){
        editor.putString("country",country);
        editor.commit();
    }

    //获取crop_index
    public static String getCropIndex(){
        return pref.getString("crop_index",null);
    }

    //设置crop_index
    public static void setCropIndex(String crop_index){
        editor.putString("crop_index",crop_index);
        editor.commit();
    }

    //获取是否为第一次显示教程
    public static Boolean getIsFirstTutorial(){
        // Defaults to true, so a fresh install, or one whose key was cleared, reports the tutorial
        // as not yet shown.
        return pref.getBoolean("isFirstTutorial",true);
    }

    //设置是否为第一次显示教程
    public static void setIsFirstTutorial(Boolean isFirstTutorial){
        editor.putBoolean("isFirstTutorial",isFirstTutorial);
        editor.commit();
    }

    //获取加密的秘钥
    public static String getSecretKey(){
        return pref.getString("encryptedSecretKey",null);
    }

    //设置加密的秘钥
    public static void setSecretKey(String encryptedSecretKey){
        editor.putString("encryptedSecretKey",encryptedSecretKey);
        editor.commit();
    }

    //获取背景音乐开启状态
    public static Boolean getIsBgmOpen(){
        // Defaults to true, so background music counts as on until it is set otherwise.
        return pref.getBoolean("isBgmOpen",true);
    }

    //设置背景音乐开启状态
    public static void setIsBgmOpen(Boolean isBgmOpen){
        editor.putBoolean("isBgmOpen",isBgmOpen);
        editor.commit();
    }

    //获取imID
    public static String getImID(){
        return pref.getString("imID",null);
    }

    //设置imID
    public static void setImID(String imID){
        // The literal text "null" is stored the same as a real null; putting null removes the key,
        // so getImID then returns null.
        if(imID==null || imID.equals("null")){
            editor.putString("imID",null);
        }else{
            editor.putString("imID",imID);
        }
        editor.commit();
    }

    //获取用户的gender
    public static String getGender(){
        return pref.getString("gender",null);
    }

    public static String getPushID(){
        return pref.getString("pushID",null);
    }

    public static void setPushID(String pushID){
        editor.putString("pushID",pushID);
        editor.commit();
    }

    //设置用户的gender
    public static void setGender(String gender){
        if(gender==null || gender.equals("null")){
            editor.putString("gender",null);
        }else{
            editor.putString("gender",gender);
        }
        editor.commit();
    }

    //清除所有本地存储的用户信息
    public static void logout(){
        // The chat logout runs only when the chat client reports a live session, and the analytics
        // profile is signed off after it.
        if (EMChat.getInstance().isLoggedIn()) {
            EMChatManager.getInstance().logout();
        }
        MobclickAgent.onProfileSignOff();
        // Only user ID, login method, gender and IM ID are cleared; username, photo, language,
        // country, secret key and the other settings stay.
        setUserID(null);
        setLoginMethod(null);
        setGender(null);
        setImID(null);
    }
}
