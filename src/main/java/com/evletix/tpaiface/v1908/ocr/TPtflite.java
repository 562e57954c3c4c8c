/*
 * Builds a quantized classifier from a model path; if loading throws IOException, classifier stays
 * null.
 */
package com.evletix.tpaiface.v1908.ocr;

import java.io.IOException;

public class TPtflite {
    public ImageClassifier classifier;

    public TPtflite(String model_path) {
        try {
            classifier = new ImageClassifierQuantizedMobileNet(model_path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
