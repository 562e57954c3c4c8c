/*
 * Holds the fields of a license request and converts them to and from '~'-separated key=value
 * text: to_url_string writes it, and parse reads it back through to_map and get.
 */
package com.evletix.tpaiface.v1908.face.tpaiface.license;

import com.evletix.tpaiface.v1908.face.tpaiface.DlibFaceDetector;

import java.util.HashMap;

public class LicenseCheckerRequest {
	
	public String sdk_version;
	public long tick;

	public String device_id;
	
	public String user;
	public String pass;

	String get(String key)
	{
		if (!map.containsKey(key))
			return null;
		return map.get(key);
	}
	public String to_url_string()
	{
		// With tick 5 this gives type=text1~t=5~v=<version>~i=<id>~u=<user>~p=<pass>~. Values are
		// not escaped, so a value holding '~' or '=' does not survive to_map.
		String url = TYPE_KEY + "=" + TYPE_VALUE + SPLIT
				+ "t=" + tick + SPLIT
				+ "v=" + sdk_version + SPLIT
				+ "i=" + device_id + SPLIT
				+ "u=" + user + SPLIT
				+ "p=" + pass + SPLIT;

		return url;
	}

    public static HashMap<String,String> to_map(String content){
    	String[] lines = content.split(SPLIT);
    	
    	HashMap<String,String> map = new HashMap<String,String>();
    	for (int i = 0; i < lines.length; i ++)
    	{
    		String line = lines[i];
    		String[] keyvalue = line.split("=");
    		// Only pieces with exactly two parts are kept, so "u=" with an empty value and "a=b=c"
    		// are both dropped.
    		if (keyvalue.length == 2)
    		{
    			map.put(keyvalue[0].trim(), keyvalue[1].trim());
    		}
    	}
    	
    	return map;
    }


	public static String SPLIT = "~";
	public static String TYPE_KEY="type";
	public static String TYPE_VALUE="text1";

	HashMap<String, String> map;

	public LicenseCheckerRequest()
	{
		sdk_version = DlibFaceDetector.get_version();
		tick = 0;
	}

	public boolean parse(String content)
	{
        // get reads map, which is only set here, so parse must run before get.
        map = to_map(content);

		String type = get(TYPE_KEY);
		if (!TYPE_VALUE.equals(type)){
			return false;
		}
 		
		try{
			tick = Long.parseLong(get("t"));
		}catch(Exception e)
		{
			e.printStackTrace();
		}		

    	sdk_version = get("v");

    	device_id = get("i");
    
    	user = get("u");
    	
    	pass = get("p");

    	return true;
	}
}
