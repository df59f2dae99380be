// Stands in for TensorFlow Lite's interpreter (org.tensorflow.lite): it holds the model bytes it is given and runs nothing.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public class Interpreter {
    private final ByteBuffer model;

    public Interpreter(ByteBuffer model) {
        this.model = model;
    }
}
