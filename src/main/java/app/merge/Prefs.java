/*
 * Opens the private SharedPreferences file that holds MergeStatus's start count, version code and
 * restore flag.
 */
package app.merge;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs
{
    // 变量
    public SharedPreferences prefs = null;

    // 构造函数, 初始化
    public Prefs(Context context)
    {
        // 初始化
        prefs = context.getSharedPreferences("com.bz.mergeapk", Context.MODE_PRIVATE);
    }
}
