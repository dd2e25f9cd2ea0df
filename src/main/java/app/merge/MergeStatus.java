/*
 * Decides whether packaged data needs restoring and keeps the restore state in SharedPreferences
 * through Prefs. hasExternalData scans the installed APK for entries under the same three asset
 * prefixes that ApkRestorer copies. isNewerVersion and hasReachedTargetStartCount compare stored
 * values with manifest meta-data and the APK version code. saveVersionCode and incrementStartCount
 * write the version_code, restore_flag and start_count keys.
 */
package app.merge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MergeStatus
{
    // 变量
    public Prefs prefs = null;
    public ApkInfo apkInfo = null;

    // 构造函数, 初始化
    public MergeStatus(Context context)
    {
        // 初始化
        prefs = new Prefs(context);
        apkInfo = new ApkInfo(context);
    }

    // 是否需要迁移
    public boolean hasExternalData() throws IOException
    {
        // 初始化
        LinkedList<String> entryNamesList = new LinkedList<String>();
        String packageResourcePath = apkInfo.context.getPackageResourcePath();
        // Opens the installed APK; an IOException from opening or reading it reaches the caller.
        ZipFile zipFile = new ZipFile(packageResourcePath);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        String externalDataPath = apkInfo.getExternalDataPath();
        String externalObbPath = apkInfo.getExternalObbPath();
        String internalPath = apkInfo.getInternalPath();

        // 获取文件列表
        while (entries.hasMoreElements())
        {
            // 获取原始文件地址
            ZipEntry zipEntry = entries.nextElement();
            String zipEntryName = zipEntry.getName();

            // 如果路径相同则忽略
            if (zipEntryName.equals(externalDataPath))
            {
                continue;
            }
            if (zipEntryName.equals(externalObbPath))
            {
                continue;
            }
            if (zipEntryName.equals(internalPath))
            {
                continue;
            }

            // 获取需要移动的文件列表
            if (zipEntryName.startsWith(externalDataPath))
            {
                entryNamesList.add(zipEntryName);
            }

            // 获取需要移动的文件列表
            if (zipEntryName.startsWith(externalObbPath))
            {
                entryNamesList.add(zipEntryName);
            }

            // 获取需要移动的文件列表
            if (zipEntryName.startsWith(internalPath))
            {
                entryNamesList.add(zipEntryName);
            }
        }
        zipFile.close();
        return (entryNamesList.size() > 0);
    }

    // 是否是新版本
    public boolean isNewerVersion() throws PackageManager.NameNotFoundException
    {
        // 初始化
        Boolean enableVersionCompare = null;
        Integer apkVersionCode = null;
        Integer prefsVersionCode = null;

        // 获取启用状态
        Bundle metaData = this.apkInfo.getMetaData();
        if (metaData != null)
        {
            enableVersionCompare = metaData.getBoolean("com.bz.mergeapk.enable_version_compare");
        }

        // 未知时抛出异常
        if (enableVersionCompare == null)
        {
            throw new RuntimeException("获取版本对比标志失败");
        }

        // 未启用时返回
        if (enableVersionCompare == false)
        {
            return false;
        }

        // 获取apk version code
        apkVersionCode = this.apkInfo.getVersionCode();

        // 获取prefs version code
        prefsVersionCode = this.prefs.prefs.getInt("version_code", -1);
        if (prefsVersionCode == -1)
        {
            prefsVersionCode = null;
        }

        // 未查询到时返回否
        if (prefsVersionCode == null)
        {
            return false;
        }

        // 版本对比
        return apkVersionCode > prefsVersionCode;
    }

    // 是否到达开启目标次数
    public boolean hasReachedTargetStartCount() throws PackageManager.NameNotFoundException
    {
        // 初始化
        Bundle metaData;

        // 获取启动次数
        int startCount = this.prefs.prefs.getInt("start_count", 0);

        // 获取目标启动次数
        metaData = this.apkInfo.getMetaData();
        // getInt returns 0 for a missing key, so without it any count, including 0, counts as
        // reached.
        int targetStartCount = metaData.getInt("com.bz.mergeapk.target_start_count");

        // 如果当前启动次数到达目标启动次数时返回是
        return startCount >= targetStartCount;
    }

    // 拷贝完成之后, 保存version code
    public void saveVersionCode() throws PackageManager.NameNotFoundException
    {
        // 获取apk version code
        Integer versionCode = this.apkInfo.getVersionCode();

        // 无法获得version_code时返回失败
        if (versionCode == null)
        {
            throw new RuntimeException("获得版本号失败");
        }

        // 保存 version code, 设置恢复状态
        this.prefs.prefs.edit().putInt("version_code", versionCode).apply();
        this.prefs.prefs.edit().putBoolean("restore_flag", true).apply();
    }

    // 启动次数自增
    public void incrementStartCount()
    {
        // 获取启动次数
        Integer startCount = this.prefs.prefs.getInt("start_count", 0);

        // 启动次数自增1
        if (startCount < Integer.MAX_VALUE)
        {
            startCount++;
        }

        // 保存最新的启动次数
        this.prefs.prefs.edit().putInt("start_count", startCount).apply();
    }
}
