/*
 * Checks a chosen video against duration and size limits from the cached RecommendVideoSetting,
 * transcodes it into an upload folder and posts it through VFHelper, reporting to a Listener. The
 * constructor opens the source descriptor and computes the upload path; start shows the dialog,
 * checks the source duration, clears the target and starts transcoding. Completion leads to
 * upload, while cancel or failure falls back to copying the original and uploading that. Before
 * posting, the file actually sent is checked again. Each outcome goes through sendLimitError or
 * sendResult, which close the descriptor and dismiss the dialog before calling the listener.
 */
package com.zendaza.argo.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.VFHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Model.RecommendVideoSetting;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.ypresto.androidtranscoder.MediaTranscoder;

public class RecommendVideoUploadUtil {
    private static final String TAG = RecommendVideoUploadUtil.class.getSimpleName();

    /**
     * resultCode values for onResult: success carries the response body, FAIL a copy or server
     * failure, EXCEPTION an exception message.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_FAIL = -1;
    public static final int RESULT_CODE_EXCEPTION = -2;

    private Context mContext;
    private Uri mMediaUri;
    private String mUploadFilePath;
    private Listener mListener;
    private LoadingDialog mLoadingDialog;

    /**
     * Fixed at construction from the cache; with no setting both are 0, giving a 1000 ms duration
     * limit and a 0 KB size limit, so any non-empty file fails the size check.
     */
    private final int LIMIT_DURATION;
    private final int LIMIT_FILE_SIZE;

    private FileDescriptor mFileDescriptor;
    private ParcelFileDescriptor mParcelFileDescriptor;

    /**
     * onProgress forwards transcoder progress; onLimitError receives the raw configured limits,
     * not the derived millisecond and KB values.
     */
    public interface Listener {
        void onResult(int resultCode, String errorMessage);

        void onLimitError(int timeLimit, int sizeLimit);

        void onProgress(double progress);
    }

    public RecommendVideoUploadUtil(Context context, Uri mediaUri, Listener listener) throws FileNotFoundException {
        this.mContext = context;
        this.mMediaUri = mediaUri;
        this.mListener = listener;

        RecommendVideoSetting setting = DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING);
        if (setting != null) {
            this.LIMIT_DURATION = setting.basicSetting.maxPlayTime;
            this.LIMIT_FILE_SIZE = setting.basicSetting.maxFileSize;
        } else {
            this.LIMIT_DURATION = 0;
            this.LIMIT_FILE_SIZE = 0;
        }

        String fileName = MediaStoreCopyUtil.getMediaFileName(mContext, this.mMediaUri);
        // Target for the transcoder output: the "upload" subfolder of CONTENT_VIDEO_PATH plus the
        // resolved name.
        mUploadFilePath = ArgoConstants.CONTENT_VIDEO_PATH + "upload" + File.separator + fileName;

        ContentResolver cr = mContext.getContentResolver();
        // Throws FileNotFoundException if the provider cannot open the URI. The raw descriptor
        // feeds both the duration check and the transcoder; its holder is kept open until a
        // result or limit error is sent.
        mParcelFileDescriptor = cr.openFileDescriptor(mMediaUri, "r");
        mFileDescriptor = mParcelFileDescriptor.getFileDescriptor();

        // Created here but shown only in start.
        mLoadingDialog = new LoadingDialog(mContext);
    }

    /**
     * Expected once per instance, since the descriptor is closed when the first outcome is
     * reported. checkStorage runs before transcoding so the output path is free.
     */
    public void start() {
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        }
        if (checkDuration()) {
            checkStorage();
            transcodeVideo();
        }
    }

    /**
     * おすすめ動画の登録時間をチェックする
     */
    private boolean checkDuration() {
        // One second of margin: a 15 s setting gives 16000 ms, so 15.9 s passes and 16.0 s fails.
        // Missing duration metadata parses to 0 and passes.
        final int LIMIT_DURATION_MILLI_SEC = (LIMIT_DURATION + 1) * 1000;  // 設定値にはマージンを追加する
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Reads the same descriptor the transcoder later uses.
        retriever.setDataSource(mFileDescriptor);
        String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long duration = Utils.parseLong(strDuration, 0);
        retriever.release();
        boolean result = (duration < LIMIT_DURATION_MILLI_SEC);
        if (!result) {
            sendLimitError();
        }
        return result;
    }

    /**
     * Deletes a stale output file, or creates the missing parent folder.
     */
    private void checkStorage() {
        File uploadFile = new File(mUploadFilePath);
        if (!uploadFile.exists()) {
            if (!uploadFile.getParentFile().exists()) {
                uploadFile.getParentFile().mkdirs();
            }
        } else {
            uploadFile.delete();
        }
    }

    private void transcodeVideo() {
        // Runs asynchronously; the outcome arrives through the listener built below.
        MediaTranscoder.getInstance().transcodeVideo(mFileDescriptor, mUploadFilePath, new AndroidCustomFormatStrategy(), makeMediaTranscoderListener());
    }

    private MediaTranscoder.Listener makeMediaTranscoderListener() {
        return new MediaTranscoder.Listener() {
            @Override
            public void onTranscodeProgress(double progress) {
                mListener.onProgress(progress);
            }

            @Override
            public void onTranscodeCompleted() {
                Log.d(TAG, "uploadRecommendVideo onTranscodeCompleted");
                uploadRecommendVideo();
            }

            @Override
            public void onTranscodeCanceled() {
                Log.d(TAG, "uploadRecommendVideo onTranscodeCanceled");
                // Cancel and failure both fall back to the untranscoded original.
                copyOriginalVideo();
            }

            @Override
            public void onTranscodeFailed(Exception e) {
                Log.d(TAG, "uploadRecommendVideo onTranscodeFailed : " + e);
                copyOriginalVideo();
            }
        };
    }

    /**
     * オリジナルの動画を内部アプリストレージにコピーする。
     */
    private void copyOriginalVideo() {
        try {
            Uri uri = MediaStoreCopyUtil.copyMediaVideo(mContext, mMediaUri);
            if (uri != null) {
                // The copy lands in CONTENT_VIDEO_PATH, not its upload subfolder. Switching
                // mUploadFilePath makes the checks and the upload read the copy.
                mUploadFilePath = uri.getPath();
                uploadRecommendVideo();
            } else {
                sendResult(RESULT_CODE_FAIL, "Failed copy to internal app cache storage.");
            }
        } catch (IOException e) {
            sendResult(RESULT_CODE_EXCEPTION, e.getLocalizedMessage());
        }
    }

    /**
     * おすすめ動画の投稿処理を実行する。
     */
    private void uploadRecommendVideo() {
        // ファイルチェック
        if (!checkUploadVideo()) {
            return;
        }

        RequestParams params = makeUploadRequestParams();
        if (params == null) {
            return;
        }

        // On success the body is passed as errorMessage, with "{}" when absent; on failure the
        // body is passed after the base class handles it.
        VFHelper.getInstance().postRecommendVideo(params, new CallbackHandler(mContext) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    sendResult(RESULT_CODE_SUCCESS, new String(responseBody));
                } else {
                    sendResult(RESULT_CODE_SUCCESS, "{}");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (responseBody != null) {
                    sendResult(RESULT_CODE_FAIL, new String(responseBody));
                } else {
                    sendResult(RESULT_CODE_FAIL, "{}");
                }
            }
        });
    }

    /**
     * 再生時間とファイルサイズをチェックする
     */
    private boolean checkUploadVideo() {
        final int LIMIT_DURATION_MILLI_SEC = (LIMIT_DURATION + 1) * 1000;  // 設定値にはマージンを追加する
        // Example: maxFileSize 30 gives 30000 KB; a 30,000,001-byte file rounds up to 29297 KB and
        // passes.
        final int LIMIT_FILE_SIZE_KB = LIMIT_FILE_SIZE * 1000;

        File uploadFile = new File(mUploadFilePath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mContext, Uri.fromFile(uploadFile));
        String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long duration = Utils.parseLong(strDuration, 0);
        retriever.release();
        // Rounds up so a partial kilobyte counts as a whole one.
        int fileSizeKiloByte = (int)Math.ceil(uploadFile.length() / 1024.0);

        CustomLog.d(TAG, "uploadRecommendVideo duration : " + (duration / 1000) + "." + (duration % 1000) + " secs , size : " + fileSizeKiloByte + " KB");

        // Equal to the duration limit fails, while a size equal to its limit passes.
        final boolean overTime = (duration >= LIMIT_DURATION_MILLI_SEC);
        final boolean overSize = (fileSizeKiloByte > LIMIT_FILE_SIZE_KB);

        CustomLog.d(TAG, "uploadRecommendVideo timeLimit : " + LIMIT_DURATION_MILLI_SEC + " milli-secs , sizeLimit : " + LIMIT_FILE_SIZE_KB + " KB");
        CustomLog.d(TAG, "uploadRecommendVideo overTime : " + overTime + " , overSize : " + overSize);

        if (overTime || overSize) {
            sendLimitError();
            return false;
        }
        return true;
    }

    /**
     * アップロードする動画ファイルに対してリクエストパラメータを作成して返す。
     */
    private RequestParams makeUploadRequestParams() {
        RequestParams params = null;
        File file = new File(mUploadFilePath);// ファイルを指定
        CustomLog.d(TAG, "uploadRecommendVideo file size : " + (file.length() / 1024) + " KB");
        String mimeType = getMimeType();

        try {
            params = new RequestParams();
            // put throws FileNotFoundException if the file is missing, handled below as an
            // EXCEPTION result.
            params.put("videoFile", file, mimeType);
            params.setUseJsonStreamer(false);
        } catch (FileNotFoundException e) {
            CustomLog.e("ARGO", "uploadRecommendVideo FileNotFoundException");
            sendResult(RESULT_CODE_EXCEPTION, e.getLocalizedMessage());
            return null;
        }
        return params;
    }

    private String getMimeType() {
        String extension = MimeTypeMap.getFileExtensionFromUrl(mUploadFilePath);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        CustomLog.d(TAG, String.format("uploadRecommendVideo file extension : %s, mimeType : %s", extension, mimeType));
        // Falls back to a generic video type when the extension maps to nothing.
        if (mimeType == null) {
            mimeType = "video/*";
        }
        return mimeType;
    }

    /**
     * Closing first leaves the descriptor unusable, so no step may read mFileDescriptor after a
     * limit error.
     */
    private void sendLimitError() {
        closeFileDescriptor();
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        mListener.onLimitError(LIMIT_DURATION, LIMIT_FILE_SIZE);
    }

    private void sendResult(int resultCode, String errorMessage) {
        closeFileDescriptor();
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        mListener.onResult(resultCode, errorMessage);
    }

    /**
     * A close failure is only printed; the caller still goes on to notify the listener.
     */
    private void closeFileDescriptor() {
        try {
            mParcelFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
