/*
 * Global settings held as public static fields that are not final, so any code can change them at
 * runtime; the array lists dangerous permissions to request early.
 */
package com.milevio.engine.controller;

public class Constants {
    public static String HOST_ADDRESS = "game-server.example" ;
    public static boolean DEBUG = false;
    public static boolean TURNON_STAT = false;//是否打开统计上报
    public static String[] DANGEROUS_PERMISSIONS = { //需要提前获取的危险权限
            android.Manifest.permission.READ_PHONE_STATE
            , android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            , android.Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public static boolean IS_OPEN_PHONE_REGISTER = false;//是否开启本机注册
    public static boolean IS_OPEN_PINGBACK_STAT = true;//是否开启广告回传统计
}
