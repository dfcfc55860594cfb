// Stand-in for the audio converter library's target formats (cafe.adriel.androidaudioconverter, not
// served): the one format the plug-in asks for.
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    /**
     * Only MP3 is offered here; the library's enum also holds AAC, M4A, WMA, WAV and FLAC.
     */
    MP3
}
