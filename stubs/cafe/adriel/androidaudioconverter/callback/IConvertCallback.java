// Stand-in for the audio converter library's callback (cafe.adriel.androidaudioconverter, not served).
package cafe.adriel.androidaudioconverter.callback;

import java.io.File;

public interface IConvertCallback {

    void onSuccess(File convertedFile);

    void onFailure(Exception error);
}
