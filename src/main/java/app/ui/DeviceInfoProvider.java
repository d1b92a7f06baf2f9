package app.ui;

import android.content.Context;
import android.os.Build;

/**
 * Manufacturer and name of the device. No table of marketing names is at hand here, so the name
 * is the model name the system reports, and a load answers at once.
 */
public final class DeviceInfoProvider {
    private DeviceInfoProvider() {
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static Request load(Context context) {
        return new Request(new DeviceInfo(Build.MANUFACTURER, getDeviceName()));
    }

    public static final class DeviceInfo {
        public final String manufacturer;
        public final String name;

        public DeviceInfo(String manufacturer, String name) {
            this.manufacturer = manufacturer;
            this.name = name;
        }
    }

    public interface Listener {
        /** exception is null when info was loaded. */
        void onLoaded(DeviceInfo info, Exception exception);
    }

    /** A device-info load; its listeners are called once the info is there. */
    public static final class Request {
        private final DeviceInfo info;

        private Request(DeviceInfo info) {
            this.info = info;
        }

        public void addListener(Listener listener) {
            listener.onLoaded(info, null);
        }
    }
}
