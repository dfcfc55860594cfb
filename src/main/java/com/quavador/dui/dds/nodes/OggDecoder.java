/*
 * Runs decoder.a on a dedicated background HandlerThread and hands its byte array back to the
 * caller synchronously, through one lazily created shared instance. The constructor starts the
 * thread and binds a Handler to its looper. Every decode call is queued on that single thread, so
 * decodes run one after another while each caller's thread waits for its own task.
 */
package com.quavador.dui.dds.nodes;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class OggDecoder {

    public static String TAG = "OggDecoder";

    private HandlerThread thread = new HandlerThread("ogg-decoder");
    private Handler handler;
    private com.gauss.speex.encode.b decoder;
    private static OggDecoder instance;

    private OggDecoder(){
        decoder = new com.gauss.speex.encode.b();

        initHandler();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and so only one
     * thread.
     */
    public static synchronized OggDecoder getInstance(){
        if(instance==null) {
            instance = new OggDecoder();
        }
        return instance;
    }

    public void initHandler() {
        thread.start();

        // The override only delegates, so this handler just runs the tasks posted to it.
        handler=new Handler(thread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            };
        };
    }

    public byte[] decode(final InputStream inputStream){

        if (!thread.isAlive()) {
            thread.start();
        }
        // Decoding runs on the handler thread; the caller blocks until it finishes
        FutureTask<byte[]> decodeTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return decoder.a(inputStream);
            }
        });

        handler.post(decodeTask);
        // Stays empty if the wait is interrupted or decoder.a throws, so callers get zero bytes
        // instead of an exception.
        byte[] result = new byte[0];
        try {
            // Blocks the calling thread until the task has run on the handler thread.
            result= decodeTask.get();

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return result;

    }


}
