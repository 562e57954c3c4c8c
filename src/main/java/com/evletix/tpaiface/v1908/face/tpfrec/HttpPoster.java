/*
 * Posts to url_ plus "/" plus an action and returns the reply text. post_file sends a multipart
 * body with each parameter and a JPEG file, and post sends URL-encoded UTF-8 form fields. Both
 * hand the request to executePost, which runs it on a client from HttpUtil, reads the body only on
 * status 200 and passes it through decodeUnicode. A null result means a refused file or a non-200
 * status; other failures surface as thrown exceptions.
 */
package com.evletix.tpaiface.v1908.face.tpfrec;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class HttpPoster {

	private static final String TAG = "HttpPoster";
	
	String url_;
	public HttpPoster(String url_) {
		super();
		this.url_ = url_;
	}
	
	@SuppressWarnings("deprecation")
	public String post_file(String action,HashMap<String,String> params, String filename) throws Exception
	{
		String url = this.url_ +"/"+action;
		
		HttpPost httppost = new HttpPost(url);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

		for (String key: params.keySet())
		{
			// Each parameter becomes a binary part encoded in the platform default charset; a null
			// value makes getBytes throw.
			builder.addBinaryBody(key,params.get(key).getBytes());
		}
        File f = new File(filename);


        // Files under 1024 bytes are refused with null, and a missing file has length 0, so it is
        // refused the same way.
        if ((int)f.length() < 1024)
        {
            Log.e(TAG, "post: file is too small or not exists" );
            return null;
        }

        // The file goes out under the part name imageFile with the fixed file name 45.jpg,
        // whatever its name on disk.
        builder.addPart("imageFile",new FileBody(f,ContentType.create("image/jpeg").withCharset(HTTP.ISO_8859_1),"45.jpg"));

		builder.setBoundary("tpaiface_httpposter");

		httppost.setEntity(builder.build());

		return executePost(httppost);
	}

	public String post(String action,HashMap<String,String> params) throws Exception
	{
		String url = this.url_ +"/"+action;
		
		HttpPost httppost = new HttpPost(url);
		
		Set<String> keys = params.keySet();
		List<NameValuePair> lst = new ArrayList<NameValuePair>();
		for (String key: keys)
		{
			NameValuePair value = new BasicNameValuePair(key,params.get(key));
			lst.add(value);
		}		
		// HashMap iteration order is unspecified, so the order of fields in the body is too.
		UrlEncodedFormEntity formentity = new UrlEncodedFormEntity(lst,"UTF-8");
		httppost.setEntity(formentity);

        return executePost(httppost);
	}

    @SuppressWarnings("deprecation")
    private String executePost(HttpPost httppost) throws Exception
    {

        
	    HttpResponse response = HttpUtil.getInstance().createHttpClient().execute(httppost);
		int status = response.getStatusLine().getStatusCode();
		if (HttpStatus.SC_OK == status)
		{
			InputStream in = response.getEntity().getContent();
		    ByteArrayOutputStream outStream = new ByteArrayOutputStream(4096);
		    try{
			    byte buffer[] = new byte[4096];
			    // Copies the body in chunks of up to 4096 bytes until read returns zero or less.
			    for(int rlen = 0; (rlen=in.read(buffer))>0;){	        
			    	outStream.write(buffer, 0, rlen);	        
			    }
			    
			    outStream.flush();
			    // toString decodes the bytes with the platform default charset.
			    String http_result = outStream.toString();
			    outStream.toByteArray();
			    return decodeUnicode(http_result);
		    }finally{
		    	// Both streams are closed even if reading or decoding throws, and any close error
		    	// is ignored.
		    	try{in.close();}catch(Exception e){}
		    	try{outStream.close();}catch(Exception e){}		    	
		    }
		}else{
			Log.e(TAG, "executePost: status = " + String.valueOf(status));
		}		
		return null;
    }

    public static String decodeUnicode(String theString) {
        char aChar;
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len);
        for (int x = 0; x < len;) {
            aChar = theString.charAt(x++);
            // A backslash as the last character fails x < len and is copied as is.
            if (aChar == '\\' && x < len) {
                aChar = theString.charAt(x++);
                if (aChar == 'u' && x + 4 <= len) {
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Malformed   \\uxxxx   encoding.");
                        }
                    }
                    outBuffer.append((char) value);
                } else {
                    if (aChar == 't')
                        aChar = '\t';
                    else if (aChar == 'r')
                        aChar = '\r';
                    else if (aChar == 'n')
                        aChar = '\n';
                    else if (aChar == 'f')
                        aChar = '\f';
                    else if (aChar == 'u' || aChar == '"' || aChar == '\\')
                        outBuffer.append('\\');
                    outBuffer.append(aChar);
                }
            } else
                outBuffer.append(aChar);
        }
        return outBuffer.toString();
    }
}
