/*
 * Draws a drawable-resource sticker into an NV21 camera frame in place. OverlayImage may first
 * swap the incoming frame with the one kept from the previous call. It then converts the frame to
 * RGB with OpenCV and warps the cached sticker so four fixed points land on the face points held
 * by ImageFaceDetector. Finally it alpha-blends the sticker and writes the result back as Y bytes
 * and interleaved VU bytes. setFaceStickerName picks the sticker and drops the cached image, and
 * callers share one instance from getInstance.
 */
package jp.co.cyberagent.android.gpuimage.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageStickerOverlay {
    private byte[] lastFrame = null; // 2개의 frame이 필요함 스왑을 위해
    private boolean bInitOpencv = false;
    private boolean bSyncFrame = true; // 스왑 하는 것 사용 여부
    private static ImageStickerOverlay mImageStickerOverlay;
    /**
     * Decoded sticker, kept across calls and shared by all instances; it is reset to null whenever
     * the sticker name changes, so the next frame reloads it.
     */
    private static Mat mStickerOrig;
    /**
     * The value "none" means no sticker, and OverlayImage then returns before any warping or
     * blending.
     */
    private String mFaceStickerName = "none";

    public boolean isFaceStickerUse(){
        return mFaceStickerName.equals("none") ? false:true;
    }
    public void setFaceStickerName(String name){
        if(!mFaceStickerName.equals(name)) {
            mFaceStickerName = name;
            mStickerOrig = null;
        }

        // Choosing "none" also drops the stored frame, so a later sticker starts the swap afresh.
        if(mFaceStickerName.equals("none"))
            lastFrame = null;
    }
    public void OverlayImage(byte[] frame, int w, int h, int format, Context context)
    {
        if(!bInitOpencv)
        {
            // Retried on every call until OpenCV loads; while loading fails, the frame passes
            // through untouched.
            bInitOpencv = OpenCVLoader.initDebug();
            Log.i("initOpenCV", "init");
        }
        if(bInitOpencv)
        {
            int realWidth = w;
            int realHeight = h;

            if(bSyncFrame)
            {
                // The buffer is one NV21 frame, w*h*3/2 bytes, so 640x480 gives 460800.
                if(lastFrame == null || lastFrame.length != frame.length) {
                    lastFrame = new byte[realWidth * realHeight * 3 / 2];

                    System.arraycopy(frame, 0, lastFrame, 0, lastFrame.length);
                }
                else
                {
                    // do swap
                    byte[] tmp = new byte[realWidth * realHeight * 3 / 2];
                    System.arraycopy(frame, 0, tmp, 0, tmp.length);
                    // The frame now carries the previous call's data, so output runs one frame
                    // behind the camera; on the first call or after a size change the frame is
                    // left unchanged.
                    System.arraycopy(lastFrame, 0, frame, 0, tmp.length);
                    lastFrame = tmp;
                }
            }

            Mat mYuv = new Mat(realHeight + realHeight / 2, realWidth, CvType.CV_8UC1);
            mYuv.put(0, 0, frame);
            Mat mRgb = new Mat(realWidth, realHeight, CvType.CV_8UC3);
            Imgproc.cvtColor(mYuv, mRgb, Imgproc.COLOR_YUV420sp2RGB );


            byte[] pixelRgb = new byte[realWidth * realHeight * 3];
            mRgb.get(0, 0, pixelRgb);
            mYuv.release();
            mRgb.release();

            if(mStickerOrig == null) {
                // This return comes after the swap, so with no sticker the frame still comes out
                // one frame late.
                if(mFaceStickerName.equals("none"))
                    return;

                Resources resources = context.getResources();
                int resourceId = resources.getIdentifier(mFaceStickerName, "drawable",
                        context.getPackageName());

                Bitmap sticker = BitmapFactory.decodeResource(context.getResources(), resourceId);

                mStickerOrig = new Mat();
                // bitmapToMat yields a four-channel RGBA Mat, which matches the four bytes per
                // pixel read below.
                Utils.bitmapToMat(sticker , mStickerOrig);
            }


            // Fixed points in sticker pixel coordinates, paired in order with leyePoint,
            // reyePoint, lnosePoint and rnosePoint below.
            Point src[] = new Point[]{new Point(550, 385), new Point(250, 385), new Point(475, 575), new Point(325, 575)};


            MatOfPoint2f srcMat = new MatOfPoint2f(src);
            MatOfPoint2f dstMat  = null;

            ImageFaceDetector faceDetector = ImageFaceDetector.getInstance();
            // With format 270 each point keeps x and flips y to realWidth - y; otherwise x flips
            // to realHeight - x, so with h 480 an x of 100 becomes 380.
            if(format == 270) {
                Point dst[] = new Point[]{
                        new Point(faceDetector.leyePoint.x, realWidth - faceDetector.leyePoint.y),
                        new Point(faceDetector.reyePoint.x, realWidth - faceDetector.reyePoint.y),
                        new Point(faceDetector.lnosePoint.x, realWidth - faceDetector.lnosePoint.y),
                        new Point(faceDetector.rnosePoint.x, realWidth - faceDetector.rnosePoint.y)};

                dstMat = new MatOfPoint2f(dst);
            }
            else
            {
                Point dst[] = new Point[]{
                        new Point(realHeight - faceDetector.leyePoint.x, faceDetector.leyePoint.y),
                        new Point(realHeight - faceDetector.reyePoint.x, faceDetector.reyePoint.y),
                        new Point(realHeight - faceDetector.lnosePoint.x, faceDetector.lnosePoint.y),
                        new Point(realHeight - faceDetector.rnosePoint.x, faceDetector.rnosePoint.y)};

                dstMat = new MatOfPoint2f(dst);
            }

            Mat transform = Imgproc.getPerspectiveTransform(srcMat, dstMat);

            Mat stickerTransform = new Mat();
            // The output has realWidth rows and realHeight columns, the transposed shape of the
            // frame.
            Imgproc.warpPerspective(mStickerOrig, stickerTransform, transform, new Size(realHeight, realWidth));


            byte[] pixelTransform = new byte[realWidth * realHeight * 4];


            stickerTransform.get(0, 0, pixelTransform);
            srcMat.release();
            dstMat.release();
            transform.release();
            stickerTransform.release();


            /////////////
            ///// Overlay
            /////////////
            for (int y = 0; y < realHeight; y++) {
                for (int x = 0; x < realWidth; x++) {
                    // Because the warped image is transposed, frame pixel (x, y) is read from row
                    // x, column y.
                    int nOffsest = (x * realHeight * 4 + y * 4 );
                    if(pixelTransform[nOffsest + 3] == 0) // alpha value
                        continue;

                    int nAR = pixelTransform[nOffsest];
                    int nAG = pixelTransform[nOffsest + 1];
                    int nAB = pixelTransform[nOffsest + 2];
                    int nAA = pixelTransform[nOffsest + 3];

                    // Java bytes are signed, and adding 256 restores the 0..255 range, so -1
                    // becomes 255.
                    nAR =  nAR < 0 ? nAR + 256:nAR;
                    nAG = nAG < 0 ? nAG + 256:nAG;
                    nAB =  nAB < 0 ? nAB + 256:nAB;
                    nAA = nAA< 0 ? nAA + 256:nAA;

                    // Sticker color is scaled by the square root of alpha while the background
                    // keeps 1 - alpha, so partly transparent pixels come out brighter: alpha 64
                    // gives dAA about 0.25, a sticker weight of about 0.50 and a background weight
                    // of about 0.75.
                    double dAA = nAA / 255.0;
                    //alphaRgb = color0 * (1 - level0) + color1 * level0
                    double [] rRgb = { pixelRgb[y * realWidth * 3 + x * 3], pixelRgb[y * realWidth * 3 + x * 3 + 1], pixelRgb[y * realWidth * 3 + x * 3 + 2]};
                    rRgb[0] = (rRgb[0] < 0 ? rRgb[0] + 256:rRgb[0]);
                    rRgb[1] = (rRgb[1] < 0 ? rRgb[1] + 256:rRgb[1]);
                    rRgb[2] = (rRgb[2] < 0 ? rRgb[2] + 256:rRgb[2]);


                    //squirt 루트 명도가 일반적인 명도
                    // Capped at 255, since the two weights can add up to more than 1.
                    rRgb[0] = Math.min(255.0, nAR * Math.sqrt(dAA) + rRgb[0] * (1.0 - dAA));
                    rRgb[1] = Math.min(255.0, nAG * Math.sqrt(dAA) + rRgb[1] * (1.0 - dAA));
                    rRgb[2] = Math.min(255.0, nAB * Math.sqrt(dAA) + rRgb[2] * (1.0 - dAA));

                    // BT.601 studio-range luma, where white 255,255,255 gives 219 + 16 = 235.
                    int nColorY  = (int)(rRgb[0] * 0.257 + rRgb[1] * 0.504 + rRgb[2] * 0.098) + 16;



                    frame[y * realWidth + x] = (byte)nColorY;

                    // One chroma pair covers a 2x2 block, so it is written only at even x and y,
                    // from the top-left pixel of that block.
                    if(y % 2 == 0 && x % 2 == 0)
                    {
                        int nColorU = (int)(rRgb[0] * -0.148 - rRgb[1] * 0.291 + rRgb[2] * 0.439) + 128;
                        int nColorV = (int)(rRgb[0] * 0.439 - rRgb[1] * 0.368 - rRgb[2] * 0.071) + 128;

                        // NV21 chroma plane: V then U
                        int nUVPos = realHeight * realWidth  + (y / 2 * realWidth) + x;
                        // Since x is even, nUVPos always starts a VU pair on row y/2 of the chroma
                        // plane.
                        frame[nUVPos] = (byte)nColorV;
                        frame[nUVPos + 1] = (byte)nColorU;
                    }

                }
            }
        }
        else
        {
            Log.e("initOpenCV", "init failed");
        }
    }

    public void setLastFrameNull()
    {
        // Forces the next OverlayImage call to restart the swap from a fresh copy.
        lastFrame = null;
    }
    public static ImageStickerOverlay getInstance()
    {
        // Created on the first call; later calls return the same object, so all callers share its
        // frame state.
        if(mImageStickerOverlay == null)
            mImageStickerOverlay = new ImageStickerOverlay();
        return mImageStickerOverlay;
    }
}
