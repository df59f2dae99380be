/*
 * Builds a TensorFlow Lite interpreter and its label list from two asset files. create() reads the
 * labels one per line, loads the whole model into a native-order direct buffer and hands that
 * buffer to the interpreter; any read failure throws IOException.
 */
package com.zendaza.argo.tflite;

import android.content.res.AssetManager;

import com.zendaza.argo.Utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.tensorflow.lite.Interpreter;

/**
 * The object detector of the call screen: the model's labels and the model (both from assets) in a
 * TensorFlow Lite interpreter.
 */
public class ObjectDetection {
    /**
     * One entry per line of the label file, in file order, including empty lines.
     */
    private final List<String> labels = new ArrayList<>();
    private Interpreter tfLite;

    private ObjectDetection() {
    }

    public static ObjectDetection create(AssetManager assets, String modelFilename, String labelFilename,
                                         boolean isQuantized) throws IOException {
        ObjectDetection detection = new ObjectDetection();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(labelFilename)))) {
            String line;
            while ((line = reader.readLine()) != null) detection.labels.add(line);
        }
        byte[] model;
        try (InputStream in = assets.open(modelFilename)) {
            model = Utils.inputStreamToByteArray(in);
        }
        // The Interpreter needs a direct buffer; native byte order matches the platform.
        ByteBuffer buffer = ByteBuffer.allocateDirect(model.length).order(ByteOrder.nativeOrder());
        // Rewinding puts the position back at 0 after put(), so the interpreter reads the model
        // from its first byte.
        buffer.put(model).rewind();
        detection.tfLite = new Interpreter(buffer);
        return detection;
    }
}
