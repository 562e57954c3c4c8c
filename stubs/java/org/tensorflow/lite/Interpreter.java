/*
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow.lite). The real Java package is served, but its native
 * runtime (libtensorflowlite_jni.so) is built for Android's C library and cannot be loaded on this host, so the real
 * Interpreter fails when constructed. This class, compiled into the app, comes before the served one on the class
 * path; it has only the members the app calls (ocr/ImageClassifier) and runs no network:
 *  - the model buffer must carry the TFLite flatbuffer identifier "TFL3" (bytes 4..7), else IllegalArgumentException;
 *  - a run fills every float of every output with the mean of all numbers of the first input (a model whose every
 *    output is the input's average), so outputs follow the input the caller fed;
 *  - after close() a run throws IllegalStateException.
 */
package org.tensorflow.lite;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter implements AutoCloseable {

    /** The options the app sets: NNAPI on or off and the number of threads (-1 = the runtime's choice). */
    public static class Options {
        boolean useNNAPI = false;
        int numThreads = -1;

        public Options setUseNNAPI(boolean useNNAPI) {
            this.useNNAPI = useNNAPI;
            return this;
        }

        public Options setNumThreads(int numThreads) {
            if (numThreads < -1) {
                throw new IllegalArgumentException("numThreads must be -1 or greater: " + numThreads);
            }
            this.numThreads = numThreads;
            return this;
        }
    }

    private ByteBuffer model;
    private final Options options;

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        if (byteBuffer == null || byteBuffer.capacity() < 8 || byteBuffer.get(4) != 'T' || byteBuffer.get(5) != 'F'
                || byteBuffer.get(6) != 'L' || byteBuffer.get(7) != '3') {
            throw new IllegalArgumentException("ByteBuffer is not a valid TensorFlow Lite model flatbuffer");
        }
        this.model = byteBuffer;
        this.options = options == null ? new Options() : options;
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (model == null) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("Input error: Inputs should not be null or empty.");
        }
        if (outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Input error: Outputs should not be null or empty.");
        }
        double[] sumAndCount = new double[2];
        sum(inputs[0], sumAndCount);
        float mean = sumAndCount[1] == 0 ? 0f : (float) (sumAndCount[0] / sumAndCount[1]);
        for (Object output : outputs.values()) {
            fill(output, mean);
        }
    }

    public void close() {
        model = null;
    }

    private static void sum(Object value, double[] sumAndCount) {
        if (value == null) {
            return;
        }
        if (value instanceof float[]) {
            for (float f : (float[]) value) { sumAndCount[0] += f; sumAndCount[1]++; }
        } else if (value instanceof int[]) {
            for (int i : (int[]) value) { sumAndCount[0] += i; sumAndCount[1]++; }
        } else if (value instanceof byte[]) {
            for (byte b : (byte[]) value) { sumAndCount[0] += b & 0xff; sumAndCount[1]++; }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                sum(Array.get(value, i), sumAndCount);
            }
        }
    }

    private static void fill(Object value, float mean) {
        if (value instanceof float[]) {
            java.util.Arrays.fill((float[]) value, mean);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                fill(Array.get(value, i), mean);
            }
        }
    }
}
