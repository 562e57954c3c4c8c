/*
 * Wraps four face-service calls, each posting to FACE_CAPTURE_HTTP plus an action path through a
 * new HttpPoster. captureFace and recognizeFace upload a JPEG with insert and query, while
 * removeFace and pictureCount send form fields with deletebyid and isrecorded. Each request type
 * builds its paramsExtra map once in its constructor, and each response carries only the raw reply
 * text. Every call blocks until the request finishes, and any exception is logged and leaves
 * response_str null.
 */
package com.evletix.tpaiface.v1908.face.tpfrec;

import android.util.Log;

import java.util.HashMap;

public class FaceRecognition {

	private static final String TAG="FaceRecognition";


	/**
	 * Public and non-final, so changing it before a call redirects every later request.
	 */
	public static String FACE_CAPTURE_HTTP;

	static{
		FACE_CAPTURE_HTTP = "http://recognition.example/face_tpcx";
	}

	/**
	 * These are the keys for the uid and uname fields in every paramsExtra map.
	 */
	private static String UID="uid";
	private static String UNAME="uname";

	public static class CaptureRequest
	{
		public String uid;
		public String uname;

		public String jpegFilePath;
		public HashMap<String,String> paramsExtra;
		
		public CaptureRequest(String uid, String uname, String jpegFilePath)		
		{
			this.uid = uid;
			this.uname = uname;
			this.jpegFilePath = jpegFilePath;
			init();
		}

		/**
		 * The map copies uid and uname when init runs; changing those fields afterwards has no
		 * effect until init is called again.
		 */
		public void init()
		{
			paramsExtra = new HashMap<String, String>();
			paramsExtra.put(UID,uid);
			paramsExtra.put(UNAME,uname);

		}
	}
	
	public static class CaptureResponse
	{
		public String response_str;
	}

	/***
	 *
	 * 阻塞的
	 *
	 * @param cr CaptureRequest
	 * @return CaptureResponse
	 */
	public CaptureResponse captureFace(CaptureRequest cr)
	{
		CaptureResponse cres = new CaptureResponse();

		String action = "insert";
		try{
			HttpPoster httppost = new HttpPoster(FACE_CAPTURE_HTTP);
			// response_str is also null when post_file refuses the file or the server answers with
			// a status other than 200.
			cres.response_str = httppost.post_file(action, cr.paramsExtra, cr.jpegFilePath);
		}catch(Exception e){
			Log.e(TAG, "captureFace: " + e.toString());
		}

		return cres;
	}

	public static class RecognizeRequest
	{
		public String uid;
		public String jpegFilePath;
		
		public HashMap<String,String> paramsExtra;
		
		public RecognizeRequest(String uid, String jpegFilePath)		
		{
			this.uid = uid;
			this.jpegFilePath = jpegFilePath;
			init();
		}

		public void init()
		{
			paramsExtra = new HashMap<String, String>();
			paramsExtra.put(UID,uid);
		}
	}
	
	public static class RecognizeResponse
	{
		public String response_str;
		
		
	}

	public RecognizeResponse recognizeFace(RecognizeRequest rr)
	{
		RecognizeResponse rres = new RecognizeResponse();
		
		String action = "query";
		try{
			HttpPoster httppost = new HttpPoster(FACE_CAPTURE_HTTP);		
			rres.response_str = httppost.post_file(action, rr.paramsExtra,rr.jpegFilePath);
		}catch(Exception e){		
			Log.e(TAG, "recognizeFace: " + e.toString());
		}
		
		return rres;
	}
	
	public static class RemoveRequest
	{
		public String uid;
		public HashMap<String,String> paramsExtra;
		
		public RemoveRequest(String uid)		
		{
			this.uid = uid;
			init();
		}

		public void init()
		{
			paramsExtra = new HashMap<String, String>();
			paramsExtra.put(UID,uid);
		}
	}
	
	public static class RemoveResponse
	{
		public String response_str;
		
	}
	public RemoveResponse removeFace(RemoveRequest rr)
	{
		RemoveResponse rres = new RemoveResponse();
		
		String action = "deletebyid";
		try{
			HttpPoster httppost = new HttpPoster(FACE_CAPTURE_HTTP);		
			// Only the uid form field is sent, and no image is uploaded.
			rres.response_str = httppost.post(action, rr.paramsExtra);
		}catch(Exception e){
			Log.e(TAG, "removeFace: " + e.toString());
		}
		
		return rres;
	}
	
	public static class PictureCountRequest
	{
		public String uid;
		public HashMap<String,String> paramsExtra;
		
		public PictureCountRequest(String uid)		
		{
			this.uid = uid;
			init();
		}

		public void init()
		{
			paramsExtra = new HashMap<String, String>();
			paramsExtra.put(UID,uid);
		}
	}
	
	public static class PictureCountResponse
	{
		public String response_str;
		
	}
	public PictureCountResponse pictureCount(PictureCountRequest pcr)
	{
		PictureCountResponse pcres = new PictureCountResponse();
		
		String action = "isrecorded";
		try{
			HttpPoster httppost = new HttpPoster(FACE_CAPTURE_HTTP);		
			pcres.response_str = httppost.post(action, pcr.paramsExtra);
		}catch(Exception e){
			Log.e(TAG, "pictureCount: " + e.toString());
		}
		
		return pcres;
	}
	

}
