/*
 * Boots the DDS runtime in a fixed order. start() unpacks dds.bin into a data home, optionally
 * unpacks the duicore and custom zips beside it, and fills default config entries. It then hands
 * the config as a Lua table to lasa.execute, and only after that starts the nodes chosen in the
 * constructor. start() stops at the first non-zero code: 1 when dds.bin extraction fails, 4 when
 * internal storage is too low to unpack duicore, 2 when the boot script fails. The shared
 * DDSConfig is written by prepareDataHome and read by runBootScript. shutdown() stops the nodes,
 * then asks the bus to exit.
 */
package com.quavador.dui.dds;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.quavador.ailog.AILog;
import com.quavador.aiutils.device.DeviceUtil;
import com.quavador.aiutils.io.AssetsUtil;
import com.quavador.aiutils.io.FileUtil;
import com.quavador.dui.BaseNode;
import com.quavador.dui.BusClient;
import com.quavador.dui.dds.nodes.RecorderExNode;
import com.quavador.dui.dds.nodes.LocalPlayerNode;
import com.quavador.dui.dds.nodes.LocalRecorderNode;
import com.quavador.dui.dds.nodes.LocalTtsNode;
import com.quavador.dui.dds.utils.FileUtils;
import com.quavador.dui.dds.utils.PrefUtil;
import com.quavador.lasa;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DDS Bootloader
 *
 */
public class DDSBootloader {
    private static final String TAG = "AIBootloader";
    private Context context;
    private DDSConfig config;
    /**
     * Filled once in the constructor; start and stop both walk it in insertion order, so the
     * player node is always first.
     */
    private ArrayList<BaseNode> nodes = new ArrayList<BaseNode>();
    /**
     * Upper bound, in bytes, for the CACHE_SIZE that getCacheSize reports when the bootloader
     * picks the cache path itself.
     */
    private long maxCacheSize = 50 * 1024 * 1024 ;//50M
    /**
     * Bytes of free internal storage required before a new duicore zip is unpacked; the
     * constructor replaces it with MINIMUM_STORAGE when that key is set.
     */
    private long minStorage = 200 * 1024 * 1024 ;//200M 内置存储空间小于该值，对于所需资源文件将不解压

    public DDSBootloader(Context context, DDSConfig config) {
        this.context = context;
        this.config = config;
        String minStorageConfig =config.getConfig("MINIMUM_STORAGE");
        if(!(TextUtils.isEmpty(minStorageConfig))){
            // The value is read as a byte count; a non-numeric string makes Long.valueOf throw
            // NumberFormatException out of the constructor.
            minStorage = Long.valueOf(minStorageConfig);
        }
        // Node choice depends on RECORDER_MODE and TTS_MODE as they are now, so those keys must be
        // in the config before the bootloader is built.
        initNodes(context, config);
    }

    /**
     * @return success return 0,other return not 0
     */
    public int start() {
        // Must run first: it sets DATA_HOME and the cache keys that runBootScript reads and
        // checkConfigs requires.
        int result = prepareDataHome();
        if (result != 0) {
            return result;
        }

        // checkConfigs inside this call throws IllegalArgumentException for missing keys, which
        // leaves start() by exception rather than by a return code.
        result = runBootScript();
        if (result != 0) {
            return result;
        }

        // startNodes always returns 0, so once the boot script succeeds start() returns 0.
        result = startNodes();

        return result;
    }

    public void shutdown() {
        // Nodes are stopped first, in the same order they were started, before the bus exit
        // request is sent.
        stopNodes();

        // The bus call runs on its own thread so shutdown waits at most 10 seconds for it; the
        // BusClient is deleted whether or not the call throws.
        Thread thread = new Thread("/bus/exit") {
            public void run() {
                BusClient client = null;
                try {
                    client = new BusClient();
                    client.call("/bus/exit");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (client != null) {
                        client.delete();
                    }
                }
            }
        };
        try {
            thread.start();
            thread.join(10000);
            // After join returns, on completion or on timeout, the thread is interrupted;
            // exceptions from starting or joining it are ignored.
            thread.interrupt();
        } catch (Exception e) {
        }
    }

    private void cleanOldDataIfUpgraded() {
        // When PrefUtil reports a version first start, the extracted dds directory under the app
        // files dir is deleted, so dds.bin is unpacked from scratch.
        boolean isFirstStart = PrefUtil.isVersionFirstStart(context);
        AILog.d(TAG, "prepare isVersionFirst:" + isFirstStart);
        if (isFirstStart) {
            AILog.i(TAG, "cleaning data files due to DDS SDK upgrade.");
            // Takes the part before the first dot, so the directory removed is files/dds.
            String ddsName = "dds.bin".split("\\.")[0];
            File dir = new File(context.getFilesDir(), ddsName);
            FileUtils.deleteFile(dir);
        }

        // The flag is cleared on every call, so later starts of the same version keep the
        // extracted data.
        PrefUtil.setVersionFirstStarted(context, false);
    }

    private int prepareDataHome() {
        cleanOldDataIfUpgraded();
        // A null result means dds.bin could not be extracted; start() then returns 1 and nothing
        // else runs.
        String dataHome = AssetsUtil.extractResourceOnce(context, "dds.bin", 0, 0);
        if (dataHome == null) {
            AILog.e(TAG, "Error! Extract dds.bin failed!");
            return 1;
        }
        AILog.i(TAG, "DataHome: " + dataHome);

        //处理duicore资源

        String duicoreZip = config.getConfig("DUICORE_ZIP");
        String keysJsonPath =dataHome+"/keys.json";
        // keys.json in the data home holds the builtin_res_effective flags read by both the
        // duicore and the custom blocks below.
        String keysJsonContent = FileUtil.readFileContent(keysJsonPath);
        AILog.i(TAG, "keysJsonContent : " + keysJsonContent);
        if (!TextUtils.isEmpty(duicoreZip)) {
            String DUICORE_BUILTIN_RES_EFFECTIVE="duicore_builtin_res_effective";
            String duicore_builtin_res_effective ="false";
            JSONObject jsonObject = null;
            // A missing, empty or unparsable keys.json leaves the flag at "false" and jsonObject
            // null, so no md5 file is deleted and keys.json is not rewritten.
            if(!TextUtils.isEmpty(keysJsonContent)) {
                try {
                    jsonObject = new JSONObject(keysJsonContent);
                    duicore_builtin_res_effective = jsonObject.optString(DUICORE_BUILTIN_RES_EFFECTIVE, "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

           // When keys.json marks the built-in duicore as effective, the old md5 file (named as
           // needUnzip names it) is deleted so needUnzip sees a mismatch and extracts again.
           if(duicore_builtin_res_effective.equals("true")) {
               //删除旧md5文件
               String md5 = dataHome+"/"+new File(duicoreZip).getName()+".md5sum";
               AILog.i(TAG, "delete md5 file : " + md5);
               FileUtil.deletefile(md5);
           }
            String duicoreHome=null;
            boolean unzipNeeded = true;
            try {
                // If needUnzip or the extraction throws IOException, the error is only printed and
                // duicoreHome stays null, so no DUICORE_* keys change.
                unzipNeeded = AssetsUtil.needUnzip(context, duicoreZip, dataHome + "/duicore/", dataHome);
                if(unzipNeeded) {
                    AILog.d(TAG, "need unzip duicore");
                    //内置存储空间不够解压新的duicore时返回4
                    if (getAvailableSpace() < minStorage) {
                        return 4;
                    }
                    // Extracts into dataHome/duicore/ and keeps the md5 file in dataHome, where
                    // needUnzip compares it on the next start.
                    duicoreHome = AssetsUtil.extractZipWithMd5File(context, duicoreZip, dataHome + "/duicore/", 50 * 1024 * 1024, dataHome);
                }else{
                    AILog.d(TAG, "needn't unzip duicore");
                    duicoreHome = dataHome+"/duicore/";
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Config is updated only after a fresh extraction; when the md5 matched, duicoreHome
            // is set locally but no DUICORE_* keys are written.
            if (!TextUtils.isEmpty(duicoreHome) && unzipNeeded) {
                File file = null;
                FileWriter writer = null;
                    try {
                        // The flag is reset to "false" only when keys.json already has the key, so
                        // the next start neither deletes the md5 file again nor re-extracts.
                        if ((jsonObject!=null)&&jsonObject.has(DUICORE_BUILTIN_RES_EFFECTIVE)) {
                            jsonObject.put(DUICORE_BUILTIN_RES_EFFECTIVE, "false");

                            String jsonstr = jsonObject.toString();
                            try {
                                file = new File(keysJsonPath);
                                writer = new FileWriter(file, false);
                                writer.write(jsonstr);
                                AILog.i(TAG, "write new content: " + jsonstr);
                                // the custom part below starts from this content, not the old one
                                keysJsonContent = jsonstr;
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (writer != null) {
                                    try {
                                        writer.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                config.addConfig("DUICORE_HOME", duicoreHome);
                // DUICORE_ZIP is rewritten from the asset name to a path under the data home, for
                // example "duicore.zip" becomes dataHome + "/duicore.zip".
                config.addConfig("DUICORE_ZIP", dataHome+"/"+duicoreZip);
                config.addConfig("UPDATE_DUICORE_CONFIG", "true");
                AILog.d(TAG, "need to update builtin res duicore");
            }
            AILog.d(TAG, "duicoreHome : " + duicoreHome);

        }

        //处理custom资源

        String customZip = config.getConfig("CUSTOM_ZIP");
        if (!TextUtils.isEmpty(customZip)) {
            String CUSTOM_BUILTIN_RES_EFFECTIVE="custom_builtin_res_effective";
            String custom_builtin_res_effective ="false";
            JSONObject jsonObject = null;
            // Parses keysJsonContent, which the duicore block may have replaced; parsing the older
            // text would make the rewrite below set a reset duicore flag back to "true".
            if(!TextUtils.isEmpty(keysJsonContent)) {
                try {
                    jsonObject = new JSONObject(keysJsonContent);
                    custom_builtin_res_effective = jsonObject.optString(CUSTOM_BUILTIN_RES_EFFECTIVE, "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(custom_builtin_res_effective.equals("true")) {
                //删除旧md5文件
                String md5 = dataHome+"/"+new File(customZip).getName()+".md5sum";
                AILog.i(TAG, "delete md5 file : " + md5);
                FileUtil.deletefile(md5);
            }

            String customHome=null;
            boolean unzipNeeded = true;
            try {
                // Same flow as duicore, except that no free-space check runs before extracting.
                unzipNeeded = AssetsUtil.needUnzip(context, customZip, dataHome + "/custom/", dataHome);
                if(unzipNeeded) {
                    AILog.d(TAG, "need unzip custom");
                    customHome = AssetsUtil.extractZipWithMd5File(context, customZip, dataHome + "/custom/", 50 * 1024 * 1024, dataHome);
                }else{
                    AILog.d(TAG, "needn't unzip custom");
                    customHome = dataHome+"/custom/";
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(customHome) && unzipNeeded) {
                File file = null;
                FileWriter writer = null;
                try {
                    if ((jsonObject!=null)&&jsonObject.has(CUSTOM_BUILTIN_RES_EFFECTIVE)) {
                        jsonObject.put(CUSTOM_BUILTIN_RES_EFFECTIVE, "false");
                        String jsonstr = jsonObject.toString();
                        try {
                            file = new File(keysJsonPath);
                            writer = new FileWriter(file, false);
                            writer.write(jsonstr);
                            AILog.i(TAG, "write new content: " + jsonstr);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                config.addConfig("CUSTOM_HOME", customHome);
                config.addConfig("CUSTOM_ZIP", dataHome+"/"+customZip);
                config.addConfig("UPDATE_CUSTOM_CONFIG", "true");
                AILog.d(TAG, "need to update builtin res custom");
            }
            AILog.d(TAG, "customHome : " + customHome);
        }

        // DATA_HOME is set on every successful path, and checkConfigs needs it when runBootScript
        // runs.
        config.addConfig("DATA_HOME", dataHome);
        //未指定缓存目录时使用默认路径
        if (TextUtils.isEmpty(config.getConfig("CACHE_PATH"))) {
            String cachePath = DeviceUtil.getExternalCacheBlocking(context, 3);
            if (TextUtils.isEmpty(cachePath)) {
                AILog.e(TAG, "dds get external cache dir returns empty!");
            }
            // An empty or null path is still stored after the error log, so the key is present for
            // checkConfigs.
            config.addConfig("CACHE_PATH", cachePath);
            //sdk cache size
            config.addConfig("CACHE_SIZE", String.valueOf(getCacheSize()));

        }

        // Defaults apply only when the caller left the key unset or empty.
        if (TextUtils.isEmpty(config.getConfig("LOCATION_CACHE_LIMIT"))) {
            config.addConfig("LOCATION_CACHE_LIMIT", "1048576");
        }


        return 0;
    }

    private long getAvailableSpace(){
        // Free internal storage in bytes, logged on each call.
        long availableSpace = AssetsUtil.getAvailableInternalMemorySize();
        AILog.i(TAG,"available space->" + availableSpace);
        return availableSpace;
    }

    //sdk cache size
    private long getCacheSize(){
        long availableSpace = getAvailableSpace();
        // Example: 30 MiB free gives 15 MiB; 80 MiB free gives the 50 MiB cap.
        if(availableSpace< maxCacheSize){
            return availableSpace/2;
        }else{
            return maxCacheSize;
        }
    }


    private int runBootScript() {
        String android_cpu_abi = null;
        // From Android 6.0 the first ABI matching the process bitness is used, since a 32-bit
        // process on a 64-bit device loads 32-bit libraries; older releases use Build.CPU_ABI.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(android.os.Process.is64Bit()){
                android_cpu_abi = Build.SUPPORTED_64_BIT_ABIS[0];
            } else {
                android_cpu_abi = Build.SUPPORTED_32_BIT_ABIS[0];
            }
            AILog.i(TAG, "android version is >= 6.0");
        } else {
            android_cpu_abi = Build.CPU_ABI;
            AILog.i(TAG, "android version is < 6.0");
        }
        AILog.i(TAG, "cpuAbi:" + android_cpu_abi);

        String libPlatform="";
        // Maps the ABI to a luaclib subdirectory: arm64-v8a and x86 have their own, and every
        // other ABI, including x86_64 and armeabi-v7a, falls back to android-armeabi.
        if(android_cpu_abi.equals("arm64-v8a")) {
            libPlatform = "android-arm64";
        }else if(android_cpu_abi.equals("x86")) {
            libPlatform = "android-x86";
        }else{
            libPlatform = "android-armeabi";
        }

        // Captured before checkConfigs and holds every key that prepareDataHome added; the
        // brace-and-semicolon form from DDSConfig.toString lets it stand as a Lua table.
        String configJson = config.toString();
        AILog.d(TAG, configJson);

        String dataHome = config.getConfig("DATA_HOME");

        // Throws IllegalArgumentException when a required key is missing; nothing has been handed
        // to Lua at that point.
        config.checkConfigs();

        // Example: with data home D on arm64, cpath becomes
        // 'D/luaclib/android-arm64/?.so;D/duicore/luaclib/android-arm64/?.so;', so native modules
        // are sought in the data home before the unpacked duicore.
        String luaScript = String.format("" +
                "package.path='%s/lualib/?.lua;%s/lualib/?/init.lua;%s/lualib/external/?.lua;'\n" +
                "package.cpath='%s/luaclib/%s/?.so;%s/duicore/luaclib/%s/?.so;'\n" +
                "playerconf=%s;\n", dataHome, dataHome, dataHome, dataHome, libPlatform, dataHome, libPlatform, configJson);
        // The script points luabin at core.lub in DATA_HOME and then runs the player daemon, which
        // reads its settings from the playerconf table set above.
        luaScript += "require('luabin')\n" +
                "    luabin.path = playerconf.DATA_HOME .. '/core.lub'\n" +
                "    \n" +
                "    local daemon = require 'player.node.daemon'\n" +
                "    daemon:run()";
        AILog.v(TAG, "luaScript:" + luaScript);
        int ret = lasa.execute(luaScript, "bootloader");
        // Any non-zero status from lasa.execute is collapsed to 2.
        return ret == 0 ? 0 : 2;
    }

    private void initNodes(Context context, DDSConfig config) {
        // The player node is always added; the recorder is RecorderExNode only for RECORDER_MODE
        // "external", and LocalTtsNode is added only for TTS_MODE "external".
        nodes.add(new LocalPlayerNode(context, config));
        if ("external".equals(config.getConfig(DDSConfig.K_RECORDER_MODE))) {
            nodes.add(new RecorderExNode(context, config));
        } else {
            nodes.add(new LocalRecorderNode(context, config));
        }
        if ("external".equals(config.getConfig(DDSConfig.K_TTS_MODE))) {
            nodes.add(new LocalTtsNode());
        }
    }

    private int startNodes() {
        // Nodes start in list order, and an exception from one node's start() is not caught here.
        for (BaseNode node : nodes) {
            node.start();
        }
        return 0;
    }

    private int stopNodes() {
        for (BaseNode node : nodes) {
            node.stop();
        }
        return 0;
    }
}
