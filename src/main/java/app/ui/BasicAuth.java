/*
 * Builds an HTTP Basic Authorization header value. It joins username and password with a colon,
 * encodes the result in the given charset, and Base64-encodes the bytes.
 */
package app.ui;

import java.nio.charset.Charset;

import okio.ByteString;

public final class BasicAuth {
   public static final BasicAuth INSTANCE = new BasicAuth();

   private BasicAuth() {
   }

   public static final String basicAuthHeader(String username, String password, Charset charset) {
      String credentials = username + ":" + password;
      return "Basic " + ByteString.Companion.encodeString(credentials, charset).base64();
   }
}
