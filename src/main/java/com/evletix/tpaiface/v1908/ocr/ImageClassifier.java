package com.evletix.tpaiface.v1908.ocr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.tensorflow.lite.Interpreter;

/**
 * Classifies images with Tensorflow Lite.
 */
public abstract class ImageClassifier {

  /**
   * Tag for the {@link Log}.
   */
  private static final String TAG = "TfLiteCameraDemo";

  /**
   * Number of results to show in the UI.
   */
  private static final int RESULTS_TO_SHOW = 3;

  /**
   * Dimensions of inputs.
   */
  private static final int DIM_BATCH_SIZE = 1;

  /**
   * Three float channels per pixel in the input tensor.
   */
  private static final int DIM_PIXEL_SIZE = 3;

  /**
   * Preallocated buffers for storing image data in.
   */
  private int[] intValues = new int[getImageSizeX() * getImageSizeY()];

  /**
   * Options for configuring the Interpreter.
   */
  private final Interpreter.Options tfliteOptions = new Interpreter.Options();

  /**
   * The loaded TensorFlow Lite model.
   */
  private MappedByteBuffer tfliteModel;

  /**
   * An instance of the driver class to run model inference with Tensorflow Lite.
   */
  protected Interpreter tflite;

  /**
   * Labels corresponding to the output of the vision model.
   */
  private List<String> labelList;

  /**
   * An array to hold image data, to be fed into Tensorflow Lite as inputs.
   */
  protected float[][][][] imgData = null;
    /**
     * Output buffers are shaped [1][750][8] and [1][750][2]; print_output assumes these exact
     * sizes.
     */
    protected float [][][] y_pred_loc=null;
    protected float [][][] y_pred_conf_s=null;

  /**
   * Filter constants.
   **/
  private static final float GOOD_PROB_THRESHOLD = 0.3f;
  private static final float FILTER_FACTOR = 0.4f;
  private static final int SMALL_COLOR = 0xffddaa88;

  /**
   * Queue for sorting labels by probability.
   */
  private PriorityQueue<Map.Entry<String, Float>> sortedLabels =
      new PriorityQueue<>(
          RESULTS_TO_SHOW,
          new Comparator<Map.Entry<String, Float>>() {
            // Ascending by value, so the head of the queue always holds the lowest probability.
            @Override
            public int compare(Map.Entry<String, Float> o1, Map.Entry<String, Float> o2) {
              return (o1.getValue()).compareTo(o2.getValue());
            }
          });

  /**
   * Initializes an {@code ImageClassifier}.
   */
  ImageClassifier(String modelPath) throws IOException {
    // The subclass size getters are already called during field initialization, before subclass
    // constructors run, so they must not depend on subclass instance fields.
    tfliteModel = loadModelFile(modelPath);
    tflite = new Interpreter(tfliteModel, tfliteOptions);
    labelList = loadLabelList();
    imgData =
        new float[DIM_BATCH_SIZE][getImageSizeX()][getImageSizeY()][DIM_PIXEL_SIZE];


    y_pred_loc=new float[DIM_BATCH_SIZE][750][8];
    y_pred_conf_s=new float[DIM_BATCH_SIZE][750][2];
    Log.d(TAG, "Created a Tensorflow Lite Image Classifier.");
  }

  /**
   * Logs every row of batch 0, with the 8 location values followed by the 2 confidence values.
   */
  void print_output(){
      StringBuilder builder=new StringBuilder();
      for(int i=0;i<750;i++){
            builder.append(String.valueOf(i)).append(":");
            for(int j=0;j<8;j++){
                builder.append(String.valueOf(y_pred_loc[0][i][j])).append(",");
            }
            for(int j=0;j<2;j++){
                builder.append(String.valueOf(y_pred_conf_s[0][i][j])).append(",");
            }
            builder.append("\n");
      }
      Log.i(TAG, "print_output: \n"+builder.toString());
  }

  /**
   * Classifies a frame from the preview stream.
   */
  public void classifyFrame(Bitmap bitmap, SpannableStringBuilder builder) {
    // createScaledBitmap can return the source itself when the size already matches, so the
    // finally block only recycles a distinct copy.
    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, getImageSizeX(), getImageSizeY(), true);
    try {
      printTopKLabels(builder);

      if (tflite == null) {
        Log.e(TAG, "Image classifier has not been initialized; Skipped.");
        builder.append(new SpannableString("Uninitialized Classifier."));
        return;
      }
      convertBitmapToByteBuffer(scaledBitmap);
      // The time covers runInference only, not pixel conversion or filtering.
      long startTime = SystemClock.uptimeMillis();
      runInference();
      long endTime = SystemClock.uptimeMillis();
      Log.d(TAG, "Timecost to run model inference: " + Long.toString(endTime - startTime));
      applyFilter();

        // Print the results.
      String textToShow = Long.toString(endTime - startTime) + " ms";
      SpannableString span=new SpannableString(textToShow);
      span.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, span.length(), 0);
      builder.append(span);
        // Runs on every frame and logs all 750 rows each time.
        print_output();
    } finally {
      // Only recycle the scaled copy, never the caller's bitmap.
      if (scaledBitmap != bitmap && !scaledBitmap.isRecycled()) {
        scaledBitmap.recycle();
      }
    }
  }

  /** Closes tflite to release resources. */
  public void close() {
    // Call at most once. Afterwards tflite is null, and the option setters no longer rebuild the
    // interpreter.
    tflite.close();
    tflite = null;
    tfliteModel = null;
  }

  /**
   * Options take effect only when the interpreter is rebuilt from the same mapped model.
   */
  public void setUseNNAPI(Boolean isChecked) {
    tfliteOptions.setUseNNAPI(isChecked);
    recreateInterpreter();
  }

  public void setNumThreads(int numThreads) {
    tfliteOptions.setNumThreads(numThreads);
    recreateInterpreter();
  }

  protected abstract String getModelPath();

  protected abstract String getLabelPath();

  protected abstract int getNumBytesPerChannel();

  protected abstract int getImageSizeX();

  protected abstract int getImageSizeY();

  protected abstract void addPixelValue(int pixelIndex, int i, int pixelValue);

  protected abstract void runInference();

  //////////////////////////////////////////////////////////////////////////////////////////////////
  // Private methods
  private void recreateInterpreter() {
    // Does nothing after close(), so option changes made then are kept but not applied.
    if (tflite != null) {
      tflite.close();
      tflite = new Interpreter(tfliteModel, tfliteOptions);
    }
  }

  /**
   * Always returns an empty list.
   */
  private List<String> loadLabelList() throws IOException {
    return new ArrayList<String>();
  }

  /**
   * Memory-map the model file at the given path.
   */
  private MappedByteBuffer loadModelFile(String modelPath) throws IOException {
    File model_file=new File(modelPath);
    FileInputStream inputStream = new FileInputStream(modelPath);
    try {
      FileChannel fileChannel = inputStream.getChannel();
      long declaredLength = model_file.length();
      // Maps the whole file read-only; the length comes from File.length().
      return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, declaredLength);
    } finally {
      inputStream.close();
    }
  }

  /**
   * Writes Image data into {@code imgData}.
   */
  private void convertBitmapToByteBuffer(Bitmap bitmap){
      // Without an input array the frame is skipped without a message.
      if(imgData==null){
          return;
      }
    // Reads the pixels row by row into intValues. The scaled bitmap has the same size as
    // intValues, so the array is filled exactly.
    bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    long startTime = SystemClock.uptimeMillis();
    int pixel = 0;
    // Pixels are consumed in order, so pixel k goes to (k / sizeY, k % sizeY); with sizeY 4, pixel
    // 5 becomes addPixelValue(1, 1, ...).
    for (int i = 0; i < getImageSizeX(); ++i) {
      for (int j = 0; j < getImageSizeY(); ++j) {
        final int val = intValues[pixel++];
        addPixelValue(i, j, val);
      }
    }
    long endTime = SystemClock.uptimeMillis();
    Log.d(TAG, "Timecost to put values into ByteBuffer: " + Long.toString(endTime - startTime));
  }

  /**
   * Hook for printing top-K labels; does nothing here.
   */
  private void printTopKLabels(SpannableStringBuilder builder) {
  }

  /**
   * Hook for filtering the results; does nothing here.
   **/
  void applyFilter() {
  }

}
