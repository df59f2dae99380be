/*
 * Shows one local image file in a full-screen dialog with close, save and share buttons. The path
 * from setFileName is read when onCreate runs, where Glide loads the file into the image view. It
 * is read again on every window focus change, where a zoom-and-scroll helper is attached and
 * fitted to the bitmap's pixel size. Saving and sharing both copy the file byte for byte through
 * FileChannel.transferTo, under its own name plus ".jpg". Saving writes into the download folder
 * and asks the media scanner to index the copy; sharing writes into a share folder and opens the
 * system chooser.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.FullImageViewZoomScroll;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FullImageDialog extends AppCompatDialog {

    private final String TAG = "FullImageDialog";

    private ImageView mImageView;
    /**
     * Path of the image file; it is null until setFileName is called, and loading, zoom sizing,
     * saving and sharing all read it.
     */
    private String mImagePath;

    public FullImageDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_image_dialog);
        mImageView = findViewById(R.id.full_image_view);

        findViewById(R.id.close_button).setOnClickListener((v)->{
            dismiss();
        });

        findViewById(R.id.download_Button).setOnClickListener((v) ->{
            fileDownload();
        });

        findViewById(R.id.share_button).setOnClickListener((v)->{
            fileShare();
        });

        // The image is loaded last, after mImageView is bound, so setFileName must have been
        // called before the first show().
        setImage();
    }

    /**
     * The value goes straight into new File as a path, so it has to be the full path, not only a
     * file name.
     */
    public void setFileName(String fileName) {
        mImagePath = fileName;
    }

    private void setImage() {
        try {
            CustomLog.e(TAG, "setImage : "+mImagePath );
            File file = new File(mImagePath);
            // A missing file leaves the view empty with no message; a null path makes new File
            // throw, and the catch below only prints it.
            if(file.exists()) {
                Uri uri = Uri.fromFile(file);
                Glide.with(getContext()).load(uri).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImageView);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs both when focus is gained and when it is lost; each time a fresh helper is
        // built and replaces the previous touch listener.
        final FullImageViewZoomScroll zoomScroll = new FullImageViewZoomScroll(mImageView);
        mImageView.setOnTouchListener((view, event) ->{
            zoomScroll.onTouch(event);
            return false;
        });
        int[] bitmap_size = Utils.getBitmapSize(mImagePath);
        //이미지 설정
        zoomScroll.setImageWidth(bitmap_size[0]);
        zoomScroll.setImageHeight(bitmap_size[1]);

        //이미지가 가로로 긴 경우에는 너비에 맞추고, 그 외에는 페이지에 맞춤
        if (bitmap_size[0] >= bitmap_size[1])
            zoomScroll.setWidthFit();
        else
            zoomScroll.setPageFit();
    }

    /**
     * Returns the file Uri of the copy, or null when any step throws; the click handler ignores
     * the result.
     */
    private Uri fileDownload() {
        CustomLog.e(TAG, "fileDownload Start");
        FileInputStream inputStream = null;
        FileOutputStream output = null;
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;

        try {

            File mediaFile = new File(mImagePath);
            // A missing source is only logged; the FileInputStream below then throws, the catch
            // prints it, and null is returned.
            if(!mediaFile.exists()) {
                CustomLog.e(TAG, "fileDownload Error");
            }

            String fileName = mediaFile.getName();

            // No separator is added, so CONTENT_DOWNLOAD_PATH must end with one; a source named
            // a.png is copied as a.png.jpg, and an existing file of that name is overwritten.
            File targetFile = new File(ArgoConstants.CONTENT_DOWNLOAD_PATH+fileName+".jpg");
            inputStream = new FileInputStream(mediaFile);
            output = new FileOutputStream(targetFile);
            inputChannel = inputStream.getChannel();
            outputChannel = output.getChannel();
            //fileChannel객체를 이용해서 파일을 전송
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            Utils.showSimpleToast(getContext(), R.string.LN_CHAT_SAVE_FILE);
            Uri resultUri = Uri.fromFile(targetFile);
            //file scan
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));

            return resultUri;

        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            // Runs after both success and failure; each object is null-checked because any open
            // before it may have thrown.
            try {
                if(outputChannel != null)
                    outputChannel.close();
                if(inputChannel != null)
                    inputChannel.close();
                if(output != null) {
                    //완료한다.
                    output.flush();
                    output.close();
                }
                if(inputStream != null)
                    inputStream.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void fileShare() {

        CustomLog.e(TAG, "fileShare Start");

        File mediaFile = new File(mImagePath);

        File shareFolder = new File(ArgoConstants.CONTENT_SHARE_PATH);
        // mkdir creates only the last folder level, so the parent of CONTENT_SHARE_PATH must
        // already exist.
        if(!shareFolder.exists()) {
            shareFolder.mkdir();
        }

        // Unlike the save path, a separator is inserted between folder and name here; an existing
        // copy with the same name is overwritten.
        File shareFile = new File(ArgoConstants.CONTENT_SHARE_PATH+ File.separator+mediaFile.getName()+".jpg");

        FileInputStream inputStream = null;
        FileOutputStream output = null;
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;

        try {

            inputStream = new FileInputStream(mediaFile);
            output = new FileOutputStream(shareFile);
            inputChannel = inputStream.getChannel();
            outputChannel = output.getChannel();
            //fileChannel객체를 이용해서 파일을 전송
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);

            Uri uri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                uri = FileProvider.getUriForFile(getContext(), ArgoConstants.FILE_PROVIDER_NAME, shareFile);
            else
                uri = Uri.fromFile(shareFile);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            getContext().startActivity(Intent.createChooser(shareIntent, "Share"));

        } catch (Exception e) {
            CustomLog.e(TAG, "fileDownload error");
            e.printStackTrace();

        }  finally {
            try {
                if(outputChannel != null)
                    outputChannel.close();
                if(inputChannel != null)
                    inputChannel.close();
                if(output != null) {
                    //완료한다.
                    output.flush();
                    output.close();
                }
                if(inputStream != null)
                    inputStream.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
