/*
 * Resolves a bare file name for a media URI and copies the URI's content into a local folder under
 * that name, returning a file: URI to the copy. Name resolution tries FileUtils.getPath, then the
 * DISPLAY_NAME column for content URIs, then the URI path, and keeps only the part after the last
 * separator. The image and video copy methods differ only in the target folder passed to
 * copyMediaContent.
 */
package com.zendaza.argo.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zendaza.argo.Base.ArgoConstants;
import com.yalantis.ucrop.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MediaStoreCopyUtil {

    private static final String TAG = MediaStoreCopyUtil.class.getSimpleName();

    public static String getMediaFileName(Context context, Uri mediaUri) {
        String filename = null;
        try {
            // Failures here are only logged; the name then comes from the fallbacks below.
            filename = FileUtils.getPath(context.getApplicationContext(), mediaUri);
        } catch (Exception e) {
            CustomLog.d(TAG, "[getFileName] FileUtils.getPath() Error!!");
        }
        if (filename == null) {
            String scheme = mediaUri.getScheme();
            if (scheme.equals("content")) {
                // Only content URIs are queried; other schemes go straight to the URI path.
                Cursor cursor = context.getContentResolver().query(mediaUri, new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME}, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        filename = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                    }
                } catch (Exception e) {
                    CustomLog.d(TAG, "[getFileName] context.getContentResolver().query().getString() Error!!");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        if (filename == null) {
            filename = mediaUri.getPath();
        }
        if (filename != null) {
            // Strips directories, e.g. "/storage/emulated/0/DCIM/a.mp4" becomes "a.mp4"; a name
            // without a separator is kept whole.
            int idx = filename.lastIndexOf(File.separator);
            if (idx != -1) {
                filename = filename.substring(idx + 1);
            }
        } else {
            // Reached only when all three sources gave null.
            filename = "argo_file.tmp";
        }
        return filename;
    }

    /**
     * 画像を内部アプリストレージにコピーする。
     *
     * @param imageUri 画像のURI
     * @return 内部アプリストレージにコピーした画像のファイルURI
     */
    public static Uri copyMediaImage(Context context, Uri imageUri) throws IOException {
        return copyMediaContent(context, ArgoConstants.CONTENT_SHARE_PATH, imageUri);
    }

    /**
     * 動画を内部アプリストレージにコピーする。
     *
     * @param videoUri 動画のURI
     * @return 内部アプリストレージにコピーした動画のファイルURI
     */
    public static Uri copyMediaVideo(Context context, Uri videoUri) throws IOException {
        return copyMediaContent(context, ArgoConstants.CONTENT_VIDEO_PATH, videoUri);
    }

    public static Uri copyMediaContent(Context context, String folderPath, Uri mediaUri) throws IOException {
        String filename = getMediaFileName(context, mediaUri);
        // The cast requires the resolver to hand back a FileInputStream, since getChannel is
        // needed below; another stream type raises ClassCastException.
        FileInputStream input = (FileInputStream) context.getContentResolver().openInputStream(mediaUri);
        // Built from the same folder and name as dest below, so the returned URI points at the
        // copied file.
        Uri destUri = new Uri.Builder().scheme("file").path(folderPath).appendPath(filename).build();
        File shareFolder = new File(folderPath);
        if (!shareFolder.exists()) {
            shareFolder.mkdirs();
        }
        File dest = new File(shareFolder, filename);
        // Two sources with the same resolved name share one destination, and the later copy
        // replaces the earlier.
        if (dest.exists()) {
            dest.delete();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = input.getChannel();
            outChannel = new FileOutputStream(dest).getChannel();
            // Copies the whole input in one transferTo from offset 0; any IOException propagates
            // to the caller after the finally block closes both channels.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return destUri;
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }
}
