package app.ui;

import j$.nio.channels.DesugarChannels;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public abstract class FileChannels {
   /**
    * Passes the channel through the desugared-library converter, so callers get a compatible
    * FileChannel.
    */
   public static FileChannel getChannel(RandomAccessFile file) {
      return DesugarChannels.convertMaybeLegacyFileChannelFromLibrary(file.getChannel());
   }
}
