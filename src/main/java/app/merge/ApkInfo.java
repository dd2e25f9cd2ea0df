/*
 * Builds the asset-path prefixes inside the APK that mark files to be copied out. It also reads
 * this package's manifest meta-data and version code through PackageManager, using the stored
 * Context.
 */
package app.merge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;

public class ApkInfo
{
    // 变量
    public Context context = null;

    // 构造函数, 初始化
    public ApkInfo(Context context)
    {
        // 设置内部变量
        this.context = context;
    }

    // 获取基础路径
    public String getBasePath()
    {
        // Entry names inside the APK zip start with this prefix (with '/' as separator it is
        // assets/ToGame), and each getter below appends one folder, e.g.
        // assets/ToGame/external_obb.
        return "assets" + File.separator + "ToGame";
    }

    // 获取外部数据地址
    public String getExternalDataPath()
    {
        return this.getBasePath() + File.separator + "external_data";
    }

    // 获取外部OBB地址
    public String getExternalObbPath()
    {
        return this.getBasePath() + File.separator + "external_obb";
    }

    // 获取内部数据地址
    public String getInternalPath()
    {
        return this.getBasePath() + File.separator + "internal";
    }

    // 获得apk元数据
    public final Bundle getMetaData() throws PackageManager.NameNotFoundException
    {
        // 获取特定的元数据
        PackageManager packageManager = context.getPackageManager();
        // GET_META_DATA is required, otherwise metaData on the returned ApplicationInfo is not
        // filled in; it can still be null when the manifest declares no meta-data.
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        return applicationInfo.metaData;
    }

    // 获得apk版本号
    public Integer getVersionCode() throws PackageManager.NameNotFoundException
    {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionCode;
    }
}
