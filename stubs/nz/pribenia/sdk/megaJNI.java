package nz.pribenia.sdk;

/**
 * Stand-in for the cloud SDK's native bridge (the SDK's JNI library is not available here): the
 * calls that the SDK's Java wrappers make of it, with no native object behind them.
 */
public final class megaJNI {
    private megaJNI() {
    }

    public static void MegaFilenameAnomalyReporter_anomalyDetected(long cPtr, MegaFilenameAnomalyReporter self,
            int type, String localPath, String remotePath) {
    }

    public static void delete_MegaFilenameAnomalyReporter(long cPtr) {
    }
}
