/*
 * Static helpers that move bundled resources onto device storage and read configuration values.
 * extractResourceOnce, extractZipWithMd5File and needUnzip compare an expected checksum text, read
 * from a ".md5sum" companion of the source, with a marker file that is written only after a
 * successful unzip. unzip streams archive entries into a target directory, and the copy helpers
 * stream an asset or an on-disk file into place. readProp looks a key up first in a properties
 * file under the SysPropUtil.getAiosConfPath directory, then in the bundled config.properties.
 * registerDeviceOnce uses readProp to pick the server host for a one-time registration POST and
 * caches the result in the files directory; apart from BUFFER_SIZE, the only shared state is those
 * files on disk.
 */
package com.quavador.aiutils.io;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.util.Log;

import com.quavador.ailog.AILog;
import com.quavador.aiutils.device.DeviceUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 工具类
 *
 */
public class AssetsUtil {
    private static String TAG = "AIOS-AssetsUtil";

    /**
     * Keys passed to readProp by callers; in this class only P_CLOUD_SERVER is looked up, by
     * registerDeviceOnce.
     */
    public static final String P_MUSIC_LIST = "ro_music_list";                         //本地音乐列表
    public static final String P_CLUSTER_ENABLE = "ro_poi_cluster_enable";             //本地poi聚合
    public static final String P_ASR_RECORD_TIMEOUT = "ro_asr_record_timeout";         //asr录音超时链接
    public static final String P_LOG_LEVEL = "log_level";
    public static final String P_REVERSED_CHANNEL = "ro_reversed_channel";        //开启声卡音频通道数据互换
    public static final String P_WX_VAD_PAUSE_TIME = "ro_wechat_vad_pause_time";  //搜狗输入法VadPauseTime
    public static final String P_DELA_IN_BOOT = "ro_delay_in_boot";               //开机时，延时拷⻉貝bin文件和⾳音频资源的时间
    public static final String P_LAUNCH_TIPS = "ro_launch_tips";                  //使⽤用歌词提示信息

    public static final String P_NETFM_LIST = "ro_netfm_list";                    //网络电台列表
    public static final String P_MY_LOCATION = "my_location";                     //本地生活参数
    public static final String P_JPUSH_ENABLE = "ro_jpush_enable";                //推送服务
    public static final String P_APP_KEY = "ro_aios_app_key";      //新的appkey出现,是否使用bin文件中的appkey
    public static final String P_SECRET_KEY = "ro_aios_secret_key"; //新的secret_key出现,是否使用bin文件中的secret_key
    public static final String P_ACTIVATION_KEY = "ro_aios_activation_key";
    public static final String P_BUGLY_REPORT_ID = "ro_bugly_report_id";  //bugly reportid
    public static final String P_USER_ID = "ro_aios_user_id";
    public static final String P_WAKEUP_ENABLE = "wakeup_enable";   //默认wakeup唤醒打开
    public static final String P_WAKEUP_MAJOR = "ro_wakeup_major";      //用户能更新唤醒词
    public static final String P_WAKEUP_COMMAND_ENABLE = "ro_wakeup_command_enable";      //同时使用控制词和唤醒词

    public static final String P_WAKEUP_EXCLUDE_COMMAND = "ro_wakeup_exclude_command";      //唤醒和唤醒词控制的适配设备

    public static final String P_AEC = "ro_aec_enable";      //出现回音问题时使用

    public static final String P_INTERRUPT_ENABLE = "ro_interrupt_enable"; //允许识别隐式打断功能

    public static final String P_NUM_CORRECT_ENABLE = "ro_num_correct_enable";  //打开数字矫正

    public static final String P_DELAY_ON_STARTUP_TIPS = "ro_delay_on_startup_tips";  //启动提示语延时播放

    public static final String P_PLAYER_STREAM = "ro_aios_player_stream"; //用于前期版本的兼容

    public static final String P_TTS_VOL = "ro_tts_audio_track_vol";

    public static final String P_TTS_PARAM = "ro_tts_param";  //TTS字段说明扩展

    public static final String P_TTS_RES = "tts_res";  //TTS资源默认使用tts_res.bin   赋值aios_tts，使用markerAIOS

    public static final String P_CLOUD_SERVER = "ro_cloud_server";

    public static final String P_ONESHOT_ENABLE = "ro_oneshot_enable"; //oneshot 参数


    public static final String P_MODULES_INCLUDE = "ro_modules_include";  //启动的模块，逗号分隔的字符串,如 "ASR,TTS,TRUETOUCH,ATMOSPHERE"

    public static final String P_CALLING_BROADCAST = "ro_callin_broadcast";  //来电播报

    public static final String P_FIRST_BOOT_AUTO_START = "ro_first_boot_auto_start";  //开机初始阶段,开机自启动第三方APP 的黑白名单

    /**
     * Chunk size for every read loop in unzip, copyInputStreamToFile and md5sum, and the
     * BufferedInputStream size in unzip; copyDirectory uses its own 1024-byte buffer.
     */
    private static int BUFFER_SIZE = 4096;

    /**
     * Concatenates the lines without their terminators, so a marker holding "abc\n" reads back as
     * "abc", which is what the equals checks against loadAssetTextAsString output rely on for
     * single-line checksums.
     */
    private static String readFileAsString(File f) throws IOException {
        BufferedReader buf = new BufferedReader(new FileReader(f));
        StringBuffer content = new StringBuffer();
        for (String line = null; (line = buf.readLine()) != null; ) {
            content.append(line);
        }
        buf.close();
        return content.toString();
    }

    /**
     * Replaces any existing content; pairs with readFileAsString for the .md5sum markers and the
     * cached serial file.
     */
    private static void writeFileAsString(File f, String content)
            throws IOException {
        FileWriter fw = new FileWriter(f);
        fw.write(content);
        fw.close();
    }

    /**
     * Used for the decoded provision bytes; an existing file is truncated and overwritten.
     */
    private static void writeFileAsBytes(File f, byte[] buf) throws IOException {
        FileOutputStream fos = new FileOutputStream(f);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        bos.write(buf);
        bos.close();
        fos.close();
    }

    /**
     * Depth-first: subdirectories are emptied by the recursive call before their own delete, so
     * the final dir.delete() sees an empty directory; a non-directory argument is left untouched.
     */
    private static void removeDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    removeDirectory(files[i]);
                }
                files[i].delete();
            }
            dir.delete();
        }
    }

    public static String ALREAY_EXTRACED = "already extracted";

    /**
     * Unzipping variant; the int requiredSize widens to long for the full overload.
     */
    public static String extractResourceOnce(Context mCtx, String fileName,
                                             int delay, int requiredSize) {
        return extractResourceOnce(mCtx, fileName, true, delay, requiredSize);
    }

    /**
     * Passes requiredSize 0, which switches the free-space check off because that check also needs
     * requiredSize > 0.
     */
    public static String extractResourceOnce(Context mCtx, String fileName,
                                             boolean unzip, int delay) {
        return extractResourceOnce(mCtx, fileName, unzip, delay, 0);
    }

    /**
     * Returns the absolute path of the extracted directory (or of the copied file when unzip is
     * false), and null on any failure or when free space is short. The AndroidRuntimeException
     * thrown for a missing checksum is caught by this method's own catch, so callers see only
     * null.
     */
    public static String extractResourceOnce(Context mCtx, String fileName,
                                             boolean unzip, int delay, long requiredSize) {
        String path = null;
        try {
            if (unzip) {
                // Strips everything from the last dot to the end: "tts_res.bin" becomes "tts_res",
                // "a.b.zip" becomes "a.b", and a name with no dot stays unchanged.
                String dirName = fileName.replaceAll("\\.[^.]*$", "");
                File fileDir = getFilesDir(mCtx);
                File resDir = new File(fileDir, dirName);
                // loadAssetTextAsString gives null when the asset cannot be opened and "" for an
                // empty asset; the isEmpty test below treats both as missing.
                String origMd5 = loadAssetTextAsString(mCtx, fileName + ".md5sum");

                if (TextUtils.isEmpty(origMd5)) {
                    throw new AndroidRuntimeException(fileName + ".md5sum file not exist in assets!!!!");
                }

                AILog.d(TAG, "MD5 of origin Bin: " + origMd5);
                // The marker lives inside resDir, so removeDirectory also removes it, and it is
                // written only after unzip returns, so an interrupted extraction never leaves a
                // matching marker.
                File md5f = new File(resDir, ".md5sum");
                // Three cases: directory with a marker equal to origMd5 returns at once without
                // the delay; directory with no marker or different text is deleted whole and
                // re-extracted; no directory goes straight to extraction.
                if (resDir.isDirectory()) {
                    if (md5f.isFile()) {
                        String md5 = readFileAsString(md5f);
                        AILog.d(TAG, ".md5sum exist:" + md5);
                        if (md5.equals(origMd5)) {
                            return resDir.getAbsolutePath();
                        }
                    }
                    removeDirectory(resDir);
                }
                AILog.d(TAG, "delay before unzip: " + delay);
                // Blocks the calling thread for delay milliseconds, only on the extraction path;
                // an interrupt lands in the outer catch and the method returns null.
                Thread.sleep(delay);
                AILog.d(TAG, "unzip() =====>");
                AILog.d(TAG, "internalMemorySize()=" + getAvailableInternalMemorySize() + ",  reuqiredSize=" + requiredSize);

                // Example: requiredSize 50000000 with 20000000 bytes free logs and returns null
                // without extracting; when StatFs fails the size is Long.MAX_VALUE, so the check
                // passes.
                if (getAvailableInternalMemorySize() < requiredSize && requiredSize > 0) {
                    AILog.wtf(TAG, "Internal Storage size is too small for aios. Intall failed!!!");
                } else {
                    long cur = System.currentTimeMillis();
                    InputStream in = mCtx.getAssets().open(fileName);
                    // unzip creates resDir through mkdirs on each entry's parent and closes the
                    // asset stream on success.
                    unzip(in, resDir);
                    AILog.d(TAG, "<=====unzip()" + (System.currentTimeMillis() - cur));
                    // Written after unzip, so an exception during unzip leaves no marker and the
                    // next call deletes the directory and retries.
                    writeFileAsString(md5f, origMd5);
                    AILog.d(TAG, "extract done");
                    path = resDir.getAbsolutePath();
                }
            } else {
                // No checksum on this path, so the copy is redone on every call; a readable file
                // with the same name under the SysPropUtil.getAiosConfPath directory is copied in
                // preference to the asset.
                File fileDir = getFilesDir(mCtx);
                path = copyFileToTarget(mCtx, fileDir, fileName, SysPropUtil.getAiosConfPath(mCtx) + "" + "/" + fileName);
            }
        } catch (Exception e) {
            AILog.e(TAG, "failed to extract resource", e);
        }
        return path;
    }

    /**
     * Unlike extractResourceOnce it does no marker comparison and always deletes and re-extracts;
     * needUnzip performs that comparison with the same marker path rules. A leading "/" makes
     * fileName a filesystem path, otherwise an asset name. The marker is kept in md5FilePath,
     * outside the target, and the archive itself is also copied into md5FilePath. Returns
     * targetpath only when that copy succeeded.
     */
    public static String extractZipWithMd5File(Context mCtx, String fileName, String targetpath, long requiredSize, String md5FilePath) {
        String path = null;
        try {
            String dirName = fileName.replaceAll("\\.[^.]*$", "");
            File resDir = new File(targetpath);
            String origMd5 = null;
            if (!fileName.startsWith("/")){//模型位置判断
                origMd5 = loadAssetTextAsString(mCtx, fileName + ".md5sum");
            } else { //不在assets中，为外部文件路径
                origMd5 = loadExternelTextAsString(mCtx, fileName + ".md5sum");
            }

            // AndroidRuntimeException is not an IOException, so unlike extractResourceOnce this
            // propagates out to the caller instead of yielding null.
            if (TextUtils.isEmpty(origMd5)) {
                throw new AndroidRuntimeException(fileName + ".md5sum file not exist in assets!!!!");
            }

            AILog.d(TAG, "MD5 of origin Bin: " + origMd5);
            File md5f = null;
            //判断fileName是否携带路径
            if (fileName.contains("/")){
                String name[] = fileName.split("/");
                md5f = new File(md5FilePath, name[name.length - 1] + ".md5sum");
            }else {
                md5f = new File(md5FilePath, fileName + ".md5sum");
            }

            // The old target is removed before the space check, so a failed check below leaves no
            // target directory and returns null.
            if (resDir.isDirectory()) {
                removeDirectory(resDir);
            }

            AILog.d(TAG, "unzip() =====>");
            AILog.d(TAG, "internalMemorySize()=" + getAvailableInternalMemorySize() + ",  reuqiredSize=" + requiredSize);

            if (getAvailableInternalMemorySize() < requiredSize && requiredSize > 0) {
                AILog.wtf(TAG, "Internal Storage size is too small for aios. Intall failed!!!");
            } else {
                long cur = System.currentTimeMillis();
                // FileNotFoundException for a missing external archive is an IOException and is
                // caught below, returning null.
                if (!fileName.startsWith("/")) {
                    InputStream in = mCtx.getAssets().open(fileName);
                    unzip(in, resDir);
                } else {
                    File fi = new File(fileName);
                    InputStream in = new FileInputStream(fi);
                    unzip(in, resDir);
                }
                AILog.d(TAG, "<=====unzip()" + (System.currentTimeMillis() - cur));
                // Written before the archive copy, so the marker exists even when the copy below
                // fails and this call returns null.
                writeFileAsString(md5f, origMd5);
                AILog.d(TAG, "extract done");
                File copyPath = new File(md5FilePath);
                String destPath = null;
                // For a name with "/", copyFileToTarget reads the file at fileName when it is
                // readable and stores it under its last path segment; otherwise the asset is
                // copied under its own name.
                if (fileName.contains("/")){
                    String name[] = fileName.split("/");
                    destPath = copyFileToTarget(mCtx, copyPath, name[name.length-1], fileName);
                }else {
                    destPath = copyAssetFileToTarget(mCtx, copyPath, fileName);
                }

                // copy helpers return null on failure, so an empty destPath means the archive copy
                // did not happen.
                if(TextUtils.isEmpty(destPath)) {
                    AILog.e(TAG, "failed to copy " + fileName + " to " + md5FilePath);
                }else{
                    path = resDir.getAbsolutePath();
                }
            }
        } catch (IOException e) {
            AILog.w(TAG, "failed to extract resource", e);
        }
        return path;
    }

    /**
     * 判断是否需要解压
     * @param mCtx
     * @param fileName
     * @param destPath
     * @return true : 需要解压  false 不需要解压，
     * @throws IOException
     */
    public static boolean needUnzip(Context mCtx, String fileName, String destPath, String md5FilePath) throws IOException {
        String dirName = fileName.replaceAll("\\.[^.]*$", "");
        File resDir = new File(destPath);
        // Same source rule as extractZipWithMd5File: a leading "/" reads the checksum from the
        // filesystem, otherwise from assets.
        String origMd5 = null;
        if (!fileName.startsWith("/")){//模型位置判断
            origMd5 = loadAssetTextAsString(mCtx, fileName + ".md5sum");
        } else { //不在assets中，为外部文件路径
            origMd5 = loadExternelTextAsString(mCtx, fileName + ".md5sum");
        }

        // Not caught here, so a missing or empty checksum reaches the caller as an exception
        // rather than a true or false result.
        if (TextUtils.isEmpty(origMd5)) {
            throw new AndroidRuntimeException(fileName + ".md5sum file not exist in assets!!!!");
        }

        AILog.d(TAG, "MD5 of origin Bin: " + origMd5);
        File md5f = null;
        //判断fileName是否携带路径
        if (fileName.contains("/")) {
            String name[] = fileName.split("/");
            md5f = new File(md5FilePath, name[name.length - 1] + ".md5sum");
        } else {
            md5f = new File(md5FilePath, fileName + ".md5sum");
        }
        // Returns false only when the marker exists and its text, with line breaks dropped, equals
        // the expected checksum; an IOException while reading the marker propagates through the
        // throws clause.
        if (md5f.isFile()) {
            String md5 = readFileAsString(md5f);
            AILog.d(TAG, ".md5sum exist:" + md5);
            if (md5.equals(origMd5)) {
                AILog.d(TAG, "md5sum is same, already extracted");
                return false;
            }
        }
        return true;
    }

    /**
     * 拷贝asset文件下的文件  到 指定路径
     * @param mCtx
     * @param destPath
     * @param name
     * @return
     */
    public static String copyAssetFileToTarget(Context mCtx, File destPath, String name){
        String path = null;
        try {
            File fi = new File(destPath, name);
            AILog.e(TAG, "<><><>--name:" + name);
            InputStream in = mCtx.getAssets().open(name);
            copyInputStreamToFile(in, fi);
            path = fi.getAbsolutePath();
        }catch (Exception e){
            AILog.e(TAG, "failed to copyFileToTarget", e);
        }
        return path;
    }


    /**
     * 拷贝文件，判断文件是否存在
     * @param mCtx
     * @param destPath
     * @param name
     * @param nameEtc
     * @return
     */
    public static String copyFileToTarget(Context mCtx, File destPath, String name, String nameEtc) {
        String path = null;
        try {
            // The destination is always destPath/name; the source is nameEtc when it is a readable
            // regular file, else the asset called name, so a file at nameEtc overrides the bundled
            // asset.
            File fi = new File(destPath, name);
            File f = new File(nameEtc);
            if (f.isFile() && f.canRead()) {
                AILog.e(TAG, "<><><>--nameEtc:" + nameEtc);
                InputStream in = new FileInputStream(f);
                copyInputStreamToFile(in, fi);
            } else {
                AILog.e(TAG, "<><><>--name:" + name);
                InputStream in = mCtx.getAssets().open(name);
                copyInputStreamToFile(in, fi);
            }
            path = fi.getAbsolutePath();
        } catch (Exception e) {
            AILog.e(TAG, "failed to copyFileToTarget", e);
        }
        return path;
    }



    /**
     * Joins lines with '\n' and adds no trailing newline, so an asset "abc\n" yields "abc";
     * returns null when the asset cannot be opened and "" when it is empty.
     */
    public static String loadAssetTextAsString(Context context, String name) {
        BufferedReader in = null;
        String result = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    buf.append('\n');
                }
                buf.append(str);
            }
            result = buf.toString();
        } catch (IOException e) {
            AILog.e(TAG, "Error opening asset " + name);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AILog.e(TAG, "Error closing asset " + name);
                }
            }
        }
        return result;
    }

    /**
     * Same line joining as loadAssetTextAsString, but name is opened as a filesystem path; returns
     * null when that file cannot be read.
     */
    public static String loadExternelTextAsString(Context context, String name) {
        BufferedReader in = null;
        String result = null;
        try {
            StringBuilder buf = new StringBuilder();
            File f = new File(name);
            FileInputStream is = new FileInputStream(f);

            in = new BufferedReader(new InputStreamReader(is));

            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    buf.append('\n');
                }
                buf.append(str);
            }
            result = buf.toString();
        } catch (IOException e) {
            AILog.e(TAG, "Error opening asset " + name);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AILog.e(TAG, "Error closing asset " + name);
                }
            }
        }
        return result;
    }

    /**
     * Builds the same path that registerDeviceOnce writes the decoded provision to; the file's
     * existence is not checked.
     */
    public static String getProvisionTmpFile(Context mCtx) {
        String tmpPath = getFilesDir(mCtx).getAbsolutePath() + "/"
                + "aiengine.provision.temp";
        AILog.d(TAG, "provison tmp file path: " + tmpPath);
        return tmpPath;
    }

    /**
     * Returns the serial cached in aiengine.serial when that file is readable, even if its content
     * is empty. Otherwise it POSTs a signed form to the cloud server, caches the returned serial,
     * and saves the decoded provision to aiengine.provision.temp. Any failure in the request or
     * the response parsing returns "".
     */
    @SuppressWarnings("deprecation")
    public static String registerDeviceOnce(Context mCtx, String appKey,
                                            String secret, String serialNo, String userId) {
        String serialNumber = "";

        File fileDir = getFilesDir(mCtx);
        File serialFile = new File(fileDir, "aiengine.serial");
        File provisionTmpFile = new File(fileDir, "aiengine.provision.temp");

        // A read error here is only printed, and control falls through to a fresh network
        // registration.
        if (serialFile.isFile()) {
            try {
                serialNumber = readFileAsString(serialFile);
                return serialNumber;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String timestamp = System.currentTimeMillis() + "";
        // The signature is the SHA-1 hex of the plain concatenation; e.g. appKey "k", timestamp
        // "1000", secret "s" and serialNo "d" hash the string "k1000sd".
        String rawStr = appKey + timestamp + secret + serialNo;
        String sig = sha1(rawStr);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("appKey", appKey));
        nvps.add(new BasicNameValuePair("timestamp", timestamp));
        nvps.add(new BasicNameValuePair("deviceId", serialNo));
        nvps.add(new BasicNameValuePair("sig", sig));
        nvps.add(new BasicNameValuePair("userId", userId));

        try {
            HttpParams httpParams = new BasicHttpParams();
            // Connect timeout 3000 ms and socket read timeout 5000 ms; either timeout throws into
            // the outer catch.
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost httpPost = new HttpPost("http://" + readProp(mCtx, "config.properties", P_CLOUD_SERVER, "127.0.0.1") + "/device");
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();

            String content = EntityUtils.toString(resEntity);
            // A missing key throws JSONException and a non-string value throws ClassCastException;
            // both reach the outer catch, which also resets a serialNumber already taken from the
            // first field.
            serialNumber = (String) new JSONObject(content).get("serialNumber");
            String provision = (String) new JSONObject(content)
                    .get("provision");
            AILog.d(TAG, "content: " + content);

            try {
                // Runs only after both fields parsed; a failed write is printed and the serial is
                // still returned, so the next call registers again.
                writeFileAsString(serialFile, serialNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A bad Base64 payload or a failed write only prints, and does not change the
                // returned serial.
                byte[] byteArray = Base64.decode(provision, Base64.DEFAULT);
                writeFileAsBytes(provisionTmpFile, byteArray);
                AILog.d(TAG, "provision: " + provision);
                AILog.d(TAG,
                        "provision save path: "
                                + provisionTmpFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            AILog.d(TAG, "failed to register serialNumber", e);
            // Ensures a partially parsed serial is never returned after a failure.
            serialNumber = "";
        }
        return serialNumber;
    }

    /**
     * Always ends up returning mCtx.getFilesDir(): the local starts as null, so the condition is
     * true on every call.
     */
    public static File getFilesDir(Context mCtx) {
        File fileDir = null;
        if (fileDir == null || !fileDir.exists()) {
            fileDir = mCtx.getFilesDir();
        }
        return fileDir;
    }

    /**
     * Streams each entry into dir: directory entries become mkdirs calls, file entries get their
     * parent directories created and any existing file overwritten. Both the zip stream and the
     * caller's stream are closed at the end.
     */
    private static void unzip(InputStream in, File dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in,
                BUFFER_SIZE));
        AILog.d(TAG, "BufferSize:" + BUFFER_SIZE);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            // Any entry whose name contains "../" is dropped unwritten, and extraction goes on
            // with the next entry.
            if (entry.getName().contains("../")) {
                // do not support
                continue;
            }
            if (entry.isDirectory()) {
                File d = new File(dir, entry.getName());
                d.mkdirs();
                continue;
            }

            File fout = new File(dir, entry.getName());

            File parentDir = fout.getParentFile();
            if (parentDir != null && (!parentDir.exists())) {
                parentDir.mkdirs();
            }

            byte[] buf = new byte[BUFFER_SIZE];
            OutputStream out = new FileOutputStream(fout);
            int n;
            // ZipInputStream.read returns -1 at the end of the current entry, which ends this loop
            // before getNextEntry moves on.
            while ((n = zin.read(buf, 0, BUFFER_SIZE)) > 0) {
                out.write(buf, 0, n);
            }

            out.flush();
            out.close();
            AILog.d(TAG, fout.getAbsolutePath());
        }
        zin.close();
        in.close();
    }



    /**
     * Listing the existing variable in try-with-resources closes the caller's stream together with
     * the output, whether the copy succeeds or fails; any existing file at f is overwritten.
     */
    public static void copyInputStreamToFile(InputStream in, File f)
            throws Exception {

        byte[] buf = new byte[BUFFER_SIZE];
        try (in; OutputStream out = new FileOutputStream(f)) {
            int n;
            while ((n = in.read(buf, 0, BUFFER_SIZE)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Returns 40 lowercase hex characters from bytes2hex, or null if the digest cannot be
     * computed.
     */
    private static String sha1(String par) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(par.getBytes(), 0, par.length());
            byte[] sha1hash = md.digest();
            return bytes2hex(sha1hash);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Masking with 0xff maps signed bytes to 0..255 so negative values are not sign-extended, and
     * values below 0x10 get a leading "0": byte -1 becomes "ff" and byte 10 becomes "0a", giving
     * two characters per byte.
     */
    private static String bytes2hex(byte[] bytes) {
        // 一个byte为8位，可用两个十六进制位标示
        StringBuffer buf = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 0xff) < 0x10) {
                buf.append("0");
            }

            buf.append(Integer.toHexString(bytes[i] & 0xff));
        }
        return buf.toString();
    }

    private static String md5sum(InputStream in) {
        byte[] buf = new byte[BUFFER_SIZE];
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int n;
            while ((n = in.read(buf, 0, BUFFER_SIZE)) > 0) {
                md5.update(buf, 0, n);
            }
            in.close();
            return bytes2hex(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recursive copy: a file is streamed to dst, and a directory has dst created with a
     * single-level mkdir and then each child copied. Example: src holding a/b.txt creates dst,
     * dst/a, then dst/a/b.txt. The first failed file returns false and leaves what was copied so
     * far.
     */
    public static boolean copyDirectory(File src, File dst) {
        if (!src.isDirectory()) {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            if (!dst.exists()) {
                dst.mkdir();
            }

            String files[] = src.list();
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dst, file);

                if (!copyDirectory(srcFile, destFile)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Free bytes on the data partition as available blocks times block size, e.g. 1000 blocks of
     * 4096 bytes give 4096000; if StatFs throws, Long.MAX_VALUE is returned so the size checks in
     * this class pass.
     */
    public static long getAvailableInternalMemorySize() {
        long availableBlocks = Long.MAX_VALUE;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availableBlocks;
    }

    /**
     * Null when external storage is not mounted or the API level is below FROYO, and also when the
     * context reports no external cache directory.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context ctx) {
        // 先尝试缓存到SD卡
        File dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                && Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            dir = ctx.getExternalCacheDir();
        }
        return dir;
    }

    /**
     * Creates the cache directory and the named subdirectory when missing; a null or empty
     * subDirName returns the base cache directory. mkdirs results are not checked, so the returned
     * directory may not exist.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context ctx, String subDirName) {
        // 先尝试缓存到SD卡
        File dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                && Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            File extCacheDir = ctx.getExternalCacheDir();
            if (extCacheDir != null) {
                if (!extCacheDir.exists()) {
                    extCacheDir.mkdirs();
                }
                if (TextUtils.isEmpty(subDirName)) {
                    dir = ctx.getExternalCacheDir();
                } else {
                    dir = new File(extCacheDir, subDirName);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }
            }
        }
        return dir;
    }

    /**
     * Polls up to tryTimes, sleeping one second after each miss, including the last one. Example:
     * tryTimes 3 with storage never mounted blocks about three seconds and returns "", and
     * tryTimes 0 returns "" at once. An interrupt ends the polling early.
     */
    public static String getExternalCacheBlocking(Context ctx, int tryTimes) {
        String cache = "";
        for (int i = 0; i < tryTimes; i++) {
            File extCache = getExternalCacheDir(ctx.getApplicationContext());
            if (extCache != null) {
                cache = extCache.getAbsolutePath();
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        return cache;
    }

    /**
     * Uses File.renameTo and only logs its result; there is no copy fallback when the rename
     * fails.
     */
    public static void mvFile(String src, String dst) {
        File srcfd = new File(src);
        File dstfd = new File(dst);
        boolean ret = srcfd.renameTo(dstfd);
        AILog.d(TAG, "rename file to " + dst + "  " + ret);
    }

    /**
     * Each line of varListFile names a path relative to src that is moved to the same relative
     * path under dst; afterwards the list file itself, matched by name, is moved from src to dst.
     * If the list cannot be opened nothing is moved, and a read error ends the loop but still
     * moves the list file.
     */
    public static void mvVarListFiles(Context ctx, File varListFile,
                                      String src, String dst) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(varListFile));
        } catch (FileNotFoundException e) {
            AILog.w(TAG, "Can not load varlist files : " + e.getMessage());
            return;
        }
        String varst;
        try {
            while ((varst = br.readLine()) != null) {
                String srcTmp = src + File.separator + varst;
                String dstTmp = dst + File.separator + varst;
                mvFile(srcTmp, dstTmp);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String varFileName = varListFile.getName();
        mvFile(src + File.separator + varFileName, dst + File.separator
                + varFileName);
        try {
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the exact value "true" gives "enable"; "True", "1" or a missing key with a non-"true"
     * default give "disable".
     */
    public static String readSwitchProp(Context ctx, String filename, String key, String def) {
        String value = readProp(ctx, filename, key, def);
        return value.equals("true") ? "enable" : "disable";
    }

    /**
     * Empty string default, so a key found in neither source comes back as "".
     */
    public static String readProp(Context ctx, String filename, String key) {
        return readProp(ctx, filename, key, "");
    }

    /**
     * Lookup order per key: the readable file filename under the SysPropUtil.getAiosConfPath
     * directory, then the bundled asset, which is always config.properties whatever filename is.
     * If neither holds the key, or reading fails, def is returned. Both sources are decoded as
     * UTF-8.
     */
    public static String readProp(Context ctx, String filename, String key, String def) {
        Context appCtx = ctx.getApplicationContext();
        String etcConfigPath = SysPropUtil.getAiosConfPath(appCtx) + "/"
                + filename;
        AssetManager am = appCtx.getResources().getAssets();
        String value = null;
        try {
            File etcConfigFile = new File(etcConfigPath);
            if (etcConfigFile.isFile() && etcConfigFile.canRead()) {
                Properties properties = new Properties();
                InputStream is = new FileInputStream(etcConfigFile);
                InputStreamReader rd = new InputStreamReader(is, "UTF-8");
                properties.load(rd);
                value = properties.getProperty(key);
                rd.close();
                is.close();
                // A key absent from the external file falls through to the asset, so the override
                // works per key rather than per file.
                if (value != null) {
                    Log.i(TAG, "property@etc[" + key + "]: " + value);
                    return value;
                }
            }
            // fall back to the bundled asset configuration
            InputStream is = am.open("config.properties");
            InputStreamReader rd = new InputStreamReader(is, "UTF-8");
            Properties properties = new Properties();
            properties.load(rd);
            value = properties.getProperty(key);
            is.close();
            rd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // def is replaced only when the asset lookup produced a value, so the log label below
        // reads asset even when the default is returned.
        if (value != null) {
            def = value;
        }
        AILog.i(TAG, "property@asset[" + key + "]: " + def);
        return def;
    }

    /**
     * Asks DeviceUtil.getExternalCacheBlocking with three tries, and only when it returns a
     * non-empty path deletes the tips subdirectory and everything under it.
     */
    public static void rmTtsCache(Context ctx) {
        String ttsCache = DeviceUtil.getExternalCacheBlocking(ctx, 3);
        if (!TextUtils.isEmpty(ttsCache)) {
            File ttsCacheDir = new File(ttsCache, "tips");
            deleteDir(ttsCacheDir);
        }
    }

    /**
     * listFiles returns null for a plain file or a missing path, so a file is simply deleted and a
     * missing path is a no-op; children are removed before their parent.
     */
    private static void deleteDir(File dir) {
        File[] subFiles = dir.listFiles();
        if (subFiles != null) {
            for (File subFile : subFiles) {
                deleteDir(subFile);
            }
        }
        dir.delete();
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces any existing file of that name in the app's files
     * directory; errors are printed and rethrown to the caller.
     */
    public static void writeFile(Context ctx, String file, byte[] buffer) throws IOException {
        try {
            FileOutputStream fos = ctx.openFileOutput(file,
                    Context.MODE_PRIVATE);
            fos.write(buffer);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same as the byte variant, encoding params with the platform default charset.
     */
    public static void writeFile(Context ctx, String file, String params)
            throws IOException {
        try {
            FileOutputStream fos = ctx.openFileOutput(file,
                    Context.MODE_PRIVATE);
            fos.write(params.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
