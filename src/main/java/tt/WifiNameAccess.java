package tt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the service variants that read the current Wi-Fi name (the SSID filters of the sync
 * conditions), which Android gives only to apps with location access.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface WifiNameAccess {
}
