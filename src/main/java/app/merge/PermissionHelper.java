/*
 * Checks and requests runtime storage or media permissions; the request and settings methods need
 * the Context to be an Activity. The constructor picks the permission set by SDK level, and
 * hasAllPermissions tests it against the current process. requestPermissions asks the system on
 * API 23 and up; on older systems it posts the current grant states straight to the activity's
 * result callback. openAppSettings opens the app details screen as a fallback.
 */
package app.merge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.LinkedList;

public class PermissionHelper
{
    // 包名列表
    public final LinkedList<String> conflictPackages = new LinkedList<>();

    // 变量
    public Context context;
    /**
     * Passed to requestPermissions and handed back to onRequestPermissionsResult so the activity
     * can match the reply; 10086 fits the lower 16 bits that AndroidX FragmentActivity accepts.
     */
    public int requestCode = 10086;
    public int fallbackRequestCode = 10087;

    /**
     * Returns true only if every entry of permissions is granted to this pid and uid; an empty
     * array gives true and a null entry throws IllegalArgumentException.
     */
    public boolean hasAllPermissions()
    {
        for (String permission : permissions)
        {
            if (permission == null)
            {
                throw new IllegalArgumentException("permission is null");
            }
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions()
    {
        try
        {
            // A Context that is not an Activity causes ClassCastException here, which the catch
            // below only prints.
            final Activity activity = (Activity) this.context;
            final String[] requested = this.permissions;
            final int code = this.requestCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Lets an activity that validates request codes reject this code before the system
                // request is made.
                if (activity instanceof ActivityCompat.RequestPermissionsRequestCodeValidator)
                {
                    ((ActivityCompat.RequestPermissionsRequestCodeValidator) activity).validateRequestPermissionsRequestCode(code);
                }
                // The system shows its dialog and later calls the activity's
                // onRequestPermissionsResult with the same code.
                activity.requestPermissions(requested, code);
            }
            else if (activity instanceof ActivityCompat.OnRequestPermissionsResultCallback)
            {
                // 旧版本系统直接回调当前授权结果
                new Handler(Looper.getMainLooper())
                        .post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Filled in the order of requested, each slot PERMISSION_GRANTED
                                // or PERMISSION_DENIED; below API 23 grants are fixed at install,
                                // so this is the final answer.
                                int[] grantResults = new int[requested.length];
                                PackageManager packageManager = activity.getPackageManager();
                                String packageName = activity.getPackageName();
                                for (int i = 0; i < requested.length; i++)
                                {
                                    grantResults[i] = packageManager.checkPermission(requested[i], packageName);
                                }
                                ((ActivityCompat.OnRequestPermissionsResultCallback) activity)
                                        .onRequestPermissionsResult(code, requested, grantResults);
                            }
                        });
            }
        }
        catch (Exception e)
        {
            // Errors are only printed, so a failed request produces no callback.
            try
            {
                System.out.println(e.getMessage());
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
    }

    // 打开应用详情设置页, 返回时以 fallbackRequestCode 回调 onActivityResult
    public void openAppSettings()
    {
        // Needs an Activity context; returning from settings delivers fallbackRequestCode to
        // onActivityResult, where the caller can check hasAllPermissions again.
        Activity activity = (Activity) this.context;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, this.fallbackRequestCode);
    }

    // 权限
    public String[] permissions = null;

    public final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Used only from API 33 (TIRAMISU) on, where the READ_MEDIA_* permissions take the place of
     * the external storage pair.
     */
    public final String[] mediaPermissions = new String[]{
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    // 构造函数, 初始化
    public PermissionHelper(Context context)
    {
        // 设置内部变量
        this.context = context;

        // 初始化
        this.conflictPackages.add("com.shanwan.virtual");
        this.conflictPackages.add("com.shanwan.zhushou");
        this.conflictPackages.add("com.upgadata.up7723");
        this.conflictPackages.add("com.upgadata.zhushou");
        this.conflictPackages.add("com.upgadata.bzvirtual");
        this.conflictPackages.add("com.sosomod.freegame");
        this.conflictPackages.add("com.sosomod.zhushou");
        this.conflictPackages.add("com.sosomod.space");

        // android 版本大于32时使用新版本权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            permissions = mediaPermissions;
        }
        else
        {
            permissions = storagePermissions;
        }
    }
}
