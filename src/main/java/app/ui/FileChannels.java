/*
 * Exposes the FileChannel of a RandomAccessFile through a static method.
 */
package app.ui;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public abstract class FileChannels {
   public static FileChannel getChannel(RandomAccessFile file) {
      return file.getChannel();
   }
}
