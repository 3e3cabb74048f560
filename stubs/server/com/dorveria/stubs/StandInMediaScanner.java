package com.dorveria.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Stand-in for a device's media scanner, used only by runs and tests (robolectric.properties):
 * Robolectric's records the paths it is given (getSavedPaths) but never answers. This one answers
 * each path as the scanner does once it has added the file to the media store: with a content Uri
 * for a file that is there, and with a null Uri for one that is not.
 */
@Implements(MediaScannerConnection.class)
public class StandInMediaScanner extends ShadowMediaScannerConnection {

  private static final AtomicInteger ids = new AtomicInteger();

  @Implementation
  protected static void scanFile(
      Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
    ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
    if (callback == null || paths == null) return;
    // Answers at once on the calling thread; a device scanner answers later.
    for (String path : paths) {
      Uri uri = new File(path).isFile()
          ? Uri.parse("content://media/external/file/" + ids.incrementAndGet())
          : null;
      callback.onScanCompleted(path, uri);
    }
  }
}
