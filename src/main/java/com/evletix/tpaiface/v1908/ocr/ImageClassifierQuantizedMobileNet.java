package com.evletix.tpaiface.v1908.ocr;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The detector model behind TPtflite: a square RGB input of IMAGE_SIZE pixels fed as floats in
 * [-1, 1], two outputs: 750 boxes of 8 location values and 750 pairs of class scores.
 */
public class ImageClassifierQuantizedMobileNet extends ImageClassifier {

    /**
     * Input side in pixels. Must be a constant: the base class reads it from a field initializer,
     * before this class's constructor runs. The input is square because the base class fills
     * imgData row by row with the same count on both sides.
     */
    static final int IMAGE_SIZE = 240;
    static final float IMAGE_MEAN = 127.5f;
    static final float IMAGE_STD = 127.5f;

    private String model_path;

    ImageClassifierQuantizedMobileNet(String modelPath) throws IOException {
        super(modelPath);
        model_path = modelPath;
    }

    @Override
    protected String getModelPath() {
        return model_path;
    }

    /**
     * The model comes without a label file (the base class keeps an empty label list).
     */
    @Override
    protected String getLabelPath() {
        return "";
    }

    /**
     * One float32 per channel.
     */
    @Override
    protected int getNumBytesPerChannel() {
        return 4;
    }

    @Override
    protected int getImageSizeX() {
        return IMAGE_SIZE;
    }

    @Override
    protected int getImageSizeY() {
        return IMAGE_SIZE;
    }

    @Override
    protected void addPixelValue(int i, int j, int pixelValue) {
        imgData[0][i][j][0] = (((pixelValue >> 16) & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
        imgData[0][i][j][1] = (((pixelValue >> 8) & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
        imgData[0][i][j][2] = ((pixelValue & 0xFF) - IMAGE_MEAN) / IMAGE_STD;
    }

    /**
     * Output 0 fills y_pred_loc, output 1 fills y_pred_conf_s.
     */
    @Override
    protected void runInference() {
        Object[] inputs = {imgData};
        Map<Integer, Object> outputs = new HashMap<Integer, Object>();
        outputs.put(0, y_pred_loc);
        outputs.put(1, y_pred_conf_s);
        tflite.runForMultipleInputsOutputs(inputs, outputs);
    }
}
