/*
 * Copies files bundled under the asset prefixes of this app's own APK into matching directories on
 * the device, reports progress to an optional Handler, and records the version code once
 * everything is written. restoreFiles opens the installed APK as a zip, maps each entry name from
 * its asset prefix to a target directory, and hands each file entry to writeStreamToFile, which
 * calls ensureDirectory and sendProgress. A false result means setup or a write failed; files
 * copied before that point stay on disk and the version code is not saved.
 */
package app.merge;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkRestorer
{
    // 变量
    public Context context = null;
    /**
     * May be null, in which case sendProgress does nothing.
     */
    public Handler progressHandler = null;
    public ApkInfo apkInfo = null;
    public MergeStatus mergeStatus = null;

    // 构造函数, 初始化
    public ApkRestorer(Context context, Handler progressHandler)
    {
        // 初始化
        this.context = context;
        this.progressHandler = progressHandler;
        // Its saveVersionCode is called only after a full pass succeeds.
        this.mergeStatus = new MergeStatus(context);
        // apkInfo is always null at this point, so each construction creates a new ApkInfo.
        if (this.apkInfo == null)
        {
            this.apkInfo = new ApkInfo(this.context);
        }
    }

    // 创建目录
    public final void ensureDirectory(File file)
    {
        try
        {
            // 目录不存在时创建
            if (!file.exists())
            {
                // mkdirs also creates missing parents; its return value is ignored and the exists
                // check below reports the outcome instead.
                file.mkdirs();
            }

            // 目录无法创建时, 提示
            if (!file.exists())
            {
                System.out.println("目录创建失败: " + file.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // 恢复文件
    public boolean restoreFiles()
    {
        // 尝试提取
        try
        {
            // 初始化
            String packageResourcePath = this.context.getPackageResourcePath();
            // getPackageResourcePath points at the installed base APK, so the entries read here
            // are the app's own packaged files.
            ZipFile zipFile = new ZipFile(packageResourcePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            String externalDataPath = apkInfo.getExternalDataPath();
            String externalObbPath = apkInfo.getExternalObbPath();
            String internalPath = apkInfo.getInternalPath();

            // 确保外部目录已创建
            this.context.getExternalFilesDir("");
            this.context.getObbDir();
            // The parent of the external cache dir is the app's external root, so external_data
            // entries land beside files and cache there; if getExternalCacheDir returns null, the
            // exception makes the method return false.
            String externalPath = this.context.getExternalCacheDir().getParent();
            String obbPath = this.context.getObbDir().getAbsolutePath();
            // The parent of getFilesDir is the app's private data root, so internal entries can
            // reach sibling folders as well as files.
            String internalPathPrefix = this.context.getFilesDir().getParent();

            // 删除地址末尾多余的分隔符
            if (externalPath.endsWith(File.separator))
            {
                externalPath = externalPath.substring(0, externalPath.length() - 1);
            }
            if (obbPath.endsWith(File.separator))
            {
                obbPath = obbPath.substring(0, obbPath.length() - 1);
            }
            if (internalPathPrefix.endsWith(File.separator))
            {
                internalPathPrefix = internalPathPrefix.substring(0, internalPathPrefix.length() - 1);
            }

            // 循环恢复, 如果出现异常时终止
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

                // 定义输出文件
                String filePath = null;

                // 计算输出路径
                if (zipEntryName.startsWith(externalDataPath))
                {
                    // replaceFirst reads the prefix as a regex, but these prefixes contain no
                    // metacharacters, so only the leading prefix is swapped; e.g.
                    // assets/ToGame/external_data/files/a.bin becomes the external root plus
                    // /files/a.bin.
                    filePath = zipEntryName.replaceFirst(externalDataPath, externalPath);
                }

                // 计算输出路径
                if (zipEntryName.startsWith(externalObbPath))
                {
                    filePath = zipEntryName.replaceFirst(externalObbPath, obbPath);
                }

                // 计算输出路径
                if (zipEntryName.startsWith(internalPath))
                {
                    filePath = zipEntryName.replaceFirst(internalPath, internalPathPrefix);
                }

                // 没有匹配到时
                if (filePath == null)
                {
                    // Entries outside the three prefixes, such as code or other assets, are not
                    // restored.
                    continue;
                }

                // 目录时创建目录
                if (zipEntry.isDirectory())
                {
                    // A directory entry only creates its folder; file entries create their own
                    // parents in writeStreamToFile, so directories need not come before files in
                    // the zip.
                    this.ensureDirectory(new File(filePath));
                    continue;
                }

                // 获取输入流
                InputStream inputStream = zipFile.getInputStream(zipEntry);

                // 是否写入成功
                boolean writeResult = this.writeStreamToFile(filePath, inputStream);

                // 关闭输入流
                inputStream.close();

                // 写入失败时退出
                if (!writeResult)
                {
                    // Stops at the first failed file, so later entries are not written and the
                    // version code is not saved.
                    zipFile.close();
                    return false;
                }
            }

            // 关闭压缩包
            zipFile.close();

            // 保存状态
            mergeStatus.saveVersionCode();
            System.out.println("恢复成功, 保存状态");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // 写出到文件
    public final boolean writeStreamToFile(String outputFilePath, InputStream inputStream)
    {
        try
        {
            // 生成文件
            File file = new File(outputFilePath);

            // 提前创建目录
            this.ensureDirectory(file.getParentFile());

            // 生成输出流
            FileOutputStream fileOutputStream = null;

            // 初始化
            boolean result = true;
            int fileSize = 0;
            int finishSize = 0;
            // A 1 MiB buffer is allocated on each call, once per restored file.
            byte[] buffer = new byte[1024 * 1024];

            // 循环获取输入流, 并且重写到新地址
            try
            {
                // 获取文件大小
                fileSize = inputStream.available();

                // 尝试打开输出流
                fileOutputStream = new FileOutputStream(file);

                // 循环赋值
                int size;
                while ((size = inputStream.read(buffer)) > 0)
                {
                    fileOutputStream.write(buffer, 0, size);
                    // Each chunk is flushed and reported, so the Handler gets one message per
                    // read.
                    fileOutputStream.flush();

                    // 计算进度
                    finishSize += size;

                    // 提示
                    this.sendProgress(file, fileSize, finishSize);
                }

                // 关闭资源
                fileOutputStream.close();
            }
            catch (Exception e)
            {
                // 稍后需要退出
                result = false;

                // 处理异常
                e.printStackTrace();

                // 关闭输出流
                try
                {
                    if (fileOutputStream != null)
                    {
                        fileOutputStream.close();
                    }
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }

                // 提示
                this.sendProgress(file, fileSize, finishSize);
            }

            // 返回结果
            return result;
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        return true;
    }

    // 发送进度消息
    public final void sendProgress(File file, int fileSize, int finishSize)
    {
        if (progressHandler != null)
        {
            try
            {
                Message msg = new Message();
                Bundle data = new Bundle();

                // 提示
                data.putString("file_name", file.getName());
                data.putInt("max_size", fileSize);
                data.putInt("finish_size", finishSize);

                // 发出消息
                msg.setData(data);
                // The receiver tells progress messages apart by what == 200 and reads file_name,
                // max_size and finish_size from the data Bundle.
                msg.what = 200;
                // sendMessage only enqueues the message; handleMessage runs later on the Handler's
                // Looper thread.
                progressHandler.sendMessage(msg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
