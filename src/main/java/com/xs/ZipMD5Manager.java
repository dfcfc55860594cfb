/*
 * Copies a zip from the app's assets into a directory and uses MD5 digests of the unpacked
 * resource files, kept in SharedPreferences, to skip unpacking on later calls. unzipResourceFile
 * picks the target directory, loads the saved digest entity and compares it with the files listed
 * for the offline source. On a mismatch it deletes the directory and unpacks again; after a full
 * unpack it stores fresh digests. unzipResourceFile must set mOffLineEnum before checkMD5IsSame
 * and saveResourceMD5 run, since both use it to choose the file list. Low free space is reported
 * through OnUnzipError, and a failed unpack through the DecErrorCallback passed in.
 */
package com.xs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.constraint.OffLineSourceEnum;
import com.constraint.ZipMD5Entity;
import com.xs.utils.AiUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 资源压缩包管理工具类,功能包括unzip解压,MD5校验,目录管理等
 */

public class ZipMD5Manager {

    /**
     * Preference key under which getResourceEntity reads the saved digest entity string.
     */
    public static final String SP_SSOUND_SDK = "ssound_sdk";

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private static final String TAG = "ZipMD5Manager";
    /**
     * Minimum free space in megabytes, compared with AiUtil.megabytesAvailable; below it nothing
     * is unpacked.
     */
    private static final long SD_AVAILABLE_SIZE = 30;
    private ZipMD5Entity mResourceEntity;
    private DecErrorCallback mDecErrorCallback;
    private OnUnzipError mOnUnzipError;
    /**
     * Set on each unzipResourceFile call and used to choose which resource paths are hashed.
     */
    private OffLineSourceEnum mOffLineEnum;
    private String mAssetsFileName;

    public ZipMD5Manager(Context context) {
        mContext = context;
        // Class.toString gives "class com.xs.ZipMD5Manager", which becomes the preferences file
        // name.
        mSharedPreferences = mContext.getSharedPreferences(ZipMD5Manager.class.toString(), Context.MODE_PRIVATE);
    }

    @NonNull
    private ZipMD5Entity getResourceEntity() {
        // Rebuilt from preferences on each call, starting from an empty string when nothing has
        // been saved.
        return new ZipMD5Entity(mSharedPreferences.getString(SP_SSOUND_SDK, ""));
    }


    /**
     * 外部压缩包文件名称
     *
     * @param assetsFileName 压缩包名
     * @return 解压目标目录
     */
    public File unzipResourceFile(String assetsFileName, OffLineSourceEnum source, DecErrorCallback callback) {
        return unzipResourceFile(assetsFileName, null, source, callback);
    }

    /**
     * 外部压缩包路径名称,外部自行保证路径完整性
     *
     * @param assetsFileName assets中的压缩包名
     * @param targetFilePath 目标目录
     * @return 解压目标目录
     */

    public File unzipResourceFile(String assetsFileName, String targetFilePath, OffLineSourceEnum source, DecErrorCallback callback) {
        mOffLineEnum = source;
        mAssetsFileName = assetsFileName;
        File targetFile;
        if (TextUtils.isEmpty(targetFilePath)) {
            // The regex strips the last extension, so "res.zip" becomes "res" and "a.b.zip"
            // becomes "a.b"; a name without a dot is used unchanged.
            targetFile = new File(externalFilesDir(mContext),
                    assetsFileName.replaceAll("\\.[^.]*$", ""));
        } else {
            targetFile = new File(targetFilePath);
        }
        ZipMD5Entity resourceEntity = getResourceEntity();
        // When no digests have been saved yet, the check is skipped and the archive is unpacked
        // straight away.
        if (resourceEntity.isSaveSuccess) {
            if (checkMD5IsSame(targetFile, resourceEntity)) {
                Log.w(TAG, "unzipResourceFile: success");
            } else {
                // The old tree is removed first so files left from an earlier unpack do not remain
                // beside the new ones.
                removeDirectory(targetFile);
                unzipFile(targetFile, assetsFileName, resourceEntity, callback);
                Log.w(TAG, "unzipResourceFile: success[2]");
            }
        } else {
            unzipFile(targetFile, assetsFileName, resourceEntity, callback);
            Log.w(TAG, "unzipResourceFile: first success");
        }
        // The directory is returned even when unpacking was skipped for lack of space or failed,
        // so the return value does not show success.
        return targetFile;
    }

    private void unzipFile(File targetFile, String assetsFileName, ZipMD5Entity resourceEntity, DecErrorCallback callback) {
        // For example, with 20 MB free, 30 > 20, so only OnUnzipError is called and no digests are
        // saved.
        if (SD_AVAILABLE_SIZE > AiUtil.megabytesAvailable(mContext)) {
            if (mOnUnzipError != null) {
                mOnUnzipError.unZipError();
            }
        } else {
            try {
                unzip(mContext, assetsFileName, targetFile);
                // Saved only after a complete unzip, so the files of a failed one are unzipped
                // again on the next check.
                saveResourceMD5(targetFile, resourceEntity);
            } catch (Exception e) {
                // Any exception from unzip, such as a missing asset, goes to the callback argument
                // and not to mDecErrorCallback.
                if (callback != null) {
                    callback.decErrorCallback();
                }
            }
        }
    }

    public void setOnUzipErrorListener(OnUnzipError onUzipErrorListener) {
        mOnUnzipError = onUzipErrorListener;
    }

    private void saveResourceMD5(File targetFile, ZipMD5Entity resourceEntity) {
        List<String> listAddShared = ZipMD5Entity.addResourcePathList(mOffLineEnum);
        for (int i = 0; i < listAddShared.size(); i++) {
            String respurcePath = listAddShared.get(i);
            // The listed path is appended with no separator added, so a path "/x" gives
            // <target>/x.
            String path = targetFile.getAbsolutePath() + respurcePath;
            File unzipFile = new File(path);
            // Listed files that were not in the archive get no saved digest.
            if (unzipFile.exists()) {
                String newFileMD5;
                try {
                    newFileMD5 = getMd5ByFileToUpperCase(unzipFile);
                    resourceEntity.saveMD5(mSharedPreferences, respurcePath, newFileMD5);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 检测本地离线资源文件是否准备完成
     *
     * @return 所有资源文件存在且MD5一致时返回true
     */
    private boolean checkMD5IsSame(File targetFile, ZipMD5Entity resourceEntity) {
        // The same path list as saveResourceMD5, so checking and saving cover the same files.
        List<String> listAddShared = ZipMD5Entity.addResourcePathList(mOffLineEnum);
        for (int i = 0; i < listAddShared.size(); i++) {
            String respurcePath = listAddShared.get(i);
            String newFileMD5;
            String path = targetFile.getAbsolutePath() + respurcePath;
            File unzipFile = new File(path);
            // The first missing file is enough to force a full unpack.
            if (!unzipFile.exists()) { // 资源文件不存在,返回false
                Log.d(TAG, "checkResourceIsExist : false");
                return false;
            } else {
                try {
                    String savedMD5 = resourceEntity.loadMD5(respurcePath);
                    newFileMD5 = getMd5ByFileToUpperCase(unzipFile);
                    // Both digests come from getMd5ByFileToUpperCase, so they share case and
                    // padding; one differing file triggers a full unpack.
                    if (!savedMD5.equals(newFileMD5)) { // 文件需要重新解压
                        return false;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "checkResourceIsExist : true");
        // Also returned when the path list is empty, in which case unpacking is skipped.
        return true;
    }

    /**
     * 解压assets中的压缩包,方法为:JDK自带的ZIP-I/O流
     * <p>
     * 压缩包内可以包含文件夹,也可以直接放置文件
     *
     * @param context        上下文对象 Context
     * @param zipFileString  assets中的压缩包名
     * @param outDir         输出路径
     */
    private static void unzip(Context context, String zipFileString, File outDir) throws IOException {
        // Each entry name is resolved under outDir, so entries in subfolders land in matching
        // subdirectories.
        InputStream inZip = context.getAssets().open(zipFileString);
        ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inZip, BUFFER_SIZE));
        try {
            ZipEntry zipEntry;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    // 创建压缩包中的文件夹
                    new File(outDir, zipEntry.getName()).mkdirs();
                } else {
                    File file = new File(outDir, zipEntry.getName());
                    // 先创建父目录，否则无法写入文件
                    File parentdir = file.getParentFile();
                    if (parentdir != null && (!parentdir.exists())) {
                        parentdir.mkdirs();
                    }
                    byte[] buffer = new byte[BUFFER_SIZE];
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int len;
                        // read returns -1 at the end of the current entry, which ends the copy of
                        // that entry before getNextEntry moves on.
                        while ((len = zipIn.read(buffer, 0, BUFFER_SIZE)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            // Closed also when an exception is thrown partway.
            zipIn.close();
            inZip.close();
        }
    }

    private static String getMd5ByFileToUpperCase(File file) throws FileNotFoundException {
        // Upper case keeps saved and freshly computed digests comparable as plain strings.
        return getFileMD5(file).toUpperCase();
    }

    private static String getMd5ByFile(File file) throws FileNotFoundException {
        String value = null;
        FileInputStream in = new FileInputStream(file);
        try {
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            // toString(16) drops leading zeros, so this result can be shorter than 32 characters,
            // unlike getFileMD5; on any error the method returns null.
            BigInteger bi = new BigInteger(1, md5.digest());
            value = bi.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    private static String getFileMD5(File file) {
        // A null or missing file yields "" rather than an exception, so a later comparison with a
        // saved digest fails instead of throwing.
        if (file == null) {
            return "";
        }
        if (!file.exists()) {
            return "";
        }
        RandomAccessFile randomAccessFile = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            randomAccessFile = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[2048]; // 一次读取2K数据
            int len = 0;
            while ((len = randomAccessFile.read(bytes)) != -1) {
                digester.update(bytes, 0, len);
            }
            byte[] digest = digester.digest(); // 生成16字节的摘要
            String digest2Str = new BigInteger(1, digest).toString(16);
            StringBuilder buf = new StringBuilder();
            // Pads to 32 hex digits: a digest whose first byte is 0x0A prints as 31 characters, so
            // one "0" is prepended.
            for (int i = 0; i < 32 - digest2Str.length(); i++) {
                buf.append("0");
            }
            buf.append(digest2Str);
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception was caught, giving "".
        return "";
    }

    /**
     * 返回应用的外部私有文件目录,不可用时返回内部文件目录
     */
    private static File externalFilesDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, in which case
        // internal storage is used.
        File dir = context.getExternalFilesDir(null);
        if (dir != null && dir.exists()) {
            return dir;
        } else {
            return context.getFilesDir();
        }
    }

    private static void removeDirectory(File directory) {
        // A path that is not a directory, including one that does not exist, is left untouched.
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            // Subdirectories are emptied by recursion first, because File.delete does not remove a
            // non-empty directory; each entry is renamed to its path plus the current milliseconds
            // and deleted under that name.
            for (int i = 0; i < files.length; i++) {
                // 递归删除所有子文件及子目录
                if (files[i].isDirectory()) {
                    removeDirectory(files[i]);
                }
                // 文件重命名
                File temp = new File(files[i].getAbsolutePath() + System.currentTimeMillis());
                files[i].renameTo(temp);
                // 删除文件
                temp.delete();
            }
            // 文件夹重命名
            File tempDir = new File(directory.getAbsolutePath() + System.currentTimeMillis());
            directory.renameTo(tempDir);
            // 删除文件夹
            tempDir.delete();
        }
    }

    private void setDecErrorCallback(DecErrorCallback decErrorCallback){
        mDecErrorCallback = decErrorCallback;
    }

    private void decErrorCallback(){
        if(mDecErrorCallback!=null){
            mDecErrorCallback.decErrorCallback();
        }
    }

    /**
     * 8 KiB, used both as the BufferedInputStream size and as the chunk size when copying each
     * entry.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * 资源文件解压错误,外部回调接口处理事件
     */
    public interface OnUnzipError {
        /**
         * Called when free space is below SD_AVAILABLE_SIZE and unpacking is skipped.
         */
        void unZipError();
    }

    public interface DecErrorCallback {
        /**
         * Called by unzipFile when unpacking throws; no digests are saved in that case.
         */
        void decErrorCallback();
    }

}
