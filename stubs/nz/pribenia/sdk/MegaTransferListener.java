// Stand-in for the cloud service SDK (not available here): progress of an upload or download.
package nz.pribenia.sdk;

public interface MegaTransferListener {
    /** Told the number of bytes transferred so far. */
    void onTransferUpdate(long transferredBytes);
}
