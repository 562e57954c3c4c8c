/*
 * Exercises the tpdr_ai API in one method as a usage walk-through. It takes the instance from
 * tpdr_ai.getInstance(), logs its version, builds a configuration and turns on sync_call. It then
 * fills a PersonList with expected people and defines a callback that logs the first matched name.
 * Last, it reads the highest-quality image and walks its result: the face boxes, the ID card OCR
 * entries and the captions.
 */
package com.evletix.tpaiface_doublerecording.impl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.evletix.tpaiface_doublerecording.Caption;
import com.evletix.tpaiface_doublerecording.IDCard;
import com.evletix.tpaiface_doublerecording.Person;
import com.evletix.tpaiface_doublerecording.PersonList;
import com.evletix.tpaiface_doublerecording.TPDoubleRecordingConfig;
import com.evletix.tpaiface_doublerecording.TPDoubleRecordingRequest;
import com.evletix.tpaiface_doublerecording.TPDoubleRecordingResult;
import com.evletix.tpaiface_doublerecording.TPHighestQualityImage;
import com.evletix.tpaiface_doublerecording.tpdr_ai;
import com.evletix.tpaiface_doublerecording.tpdr_ai_callback;

public class tpdr_ai_test {

    /**
     * Log tag shared by every message this class writes.
     */
    static String TAG = "tpdr_ai_test";

    /**
     * Set at the start of test_detect_face and used for every later SDK call in it.
     */
    tpdr_ai ai;

    TPDoubleRecordingConfig config;

    void test_detect_face(){

        //获取实例
        ai = tpdr_ai.getInstance();

        //打印版本信息
        Log.i(TAG," version = " + ai.getVersion());

        //配置信息
        config = new TPDoubleRecordingConfig();

        //发布配置、调试配置
        config = TPDoubleRecordingConfig.createForRelease();
        // Each assignment replaces the one before, so config ends up holding the debug
        // configuration, and that is the object whose sync_call is set below.
        config = TPDoubleRecordingConfig.createForDebug();

        //反初始化
        ai.term();

        //清理
        ai.clear();

        // convert here returns null for any input, and its result is not kept; the call only shows
        // the argument order of frame bytes, width, height and rotation.
        convert(null, 240, 320, 90);

        // The flag is set on the debug configuration that config holds after the reassignments
        // above.
        config.sync_call.v = true;

        //期望人员身份信息
        PersonList persons = new PersonList();



        //添加人员：备案身份信息
        Person record_person = new Person();
        record_person.name = "张三";
        record_person.idNo = "000000190001010001";
        record_person.gender = "男";
        // Each Person is filled with name, idNo and gender before being added, so persons ends up
        // holding three entries.
        persons.add(record_person);

        //添加人员：备案身份信息
        Person record_person_1 = new Person();
        record_person_1.name = "李四";
        record_person_1.idNo = "000000190001010002";
        record_person_1.gender = "男";
        persons.add(record_person_1);

        //添加人员：备案身份信息
        Person record_person_2 = new Person();
        record_person_2.name = "王五";
        record_person_2.idNo = "000000190001010003";
        record_person_2.gender = "男";
        persons.add(record_person_2);


        //定义回调
        tpdr_ai_callback callback = new tpdr_ai_callback() {

            // Returns 0 without reading the request.
            @Override
            public int onBegin(TPDoubleRecordingRequest request) {
                return 0;
            }

            @Override
            public int onEnd(TPDoubleRecordingResult result) {

                // The size check keeps get(0) from throwing IndexOutOfBoundsException when nothing
                // was matched.
                if(result.personList.size() > 0){

                    //获取匹配人员信息
                    Person target = result.personList.get(0);

                    Log.d(TAG, "onEnd: 识别到的人名：" + target.name);
                }


                return 0;
            }
        };


        //抽取结果
        TPHighestQualityImage image_of_highest_quality = ai.getHighestQualityImage();

        //抽取：认为质量最好的 原始大图
        Bitmap image_of_highest_quality_origin = image_of_highest_quality.getOriginImage();

        //查看：检测结果
        TPDoubleRecordingResult result = image_of_highest_quality.result;


        //人脸框信息
        if(result.object[0] != null){
            // Slots 0 and 1 are each null-checked, but object must hold at least two entries or
            // the index 1 read throws ArrayIndexOutOfBoundsException.
            Rect rect_1 = result.object[0];
            Bitmap face_origin_1 = result.getOriginImage();
        }

        //人脸框
        if(result.object[1] != null){
            Rect rect_2 = result.object[1];
            Bitmap face_origin_2 = result.getOriginImage();
        }

        //读取 身份证OCR信息
        if(result.idCardList.size() > 0){
            //身份证信息
            IDCard card = result.idCardList.get(0);

            //解析是否ocr识别成功
            if(card.isSuccess){

                // front and person are read only inside this branch, after isSuccess reports a
                // recognised card.
                Log.i(TAG, "识别 成功");

                //读取OCR正反面结果：true 该OCR结果是正面，false该OCR结果是反面
                if(card.front){
                    Log.i(TAG, "身份证正面");
                }
                else{
                    Log.i(TAG, "身份证反面");
                }

                //身份证详细信息
                Log.i(TAG, "识别到的内容: " + card.person.toString());
            }
            else{
                Log.i(TAG, "识别 失败");
            }
        }

        //读取 字幕信息
        if(result.captionList.size() > 0){

            //字幕信息
            Caption caption = result.captionList.get(0);
        }

    }

    /**
     * Returns null for every input, so any caller must be ready for a null Bitmap.
     */
    Bitmap convert(byte[] frame,int width,int height,int rotate){
        return  null;
    }
}
