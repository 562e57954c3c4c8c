/*
 * Parses a '~'-separated key=value reply into an int status, using CHECKING_LICENSE (-999) to mean
 * that no status has been received yet.
 */
package com.evletix.tpaiface.v1908.face.tpaiface.license;

import java.util.HashMap;

public class LicenseCheckerResponse {
	
	public int status;
	public static final int CHECKING_LICENSE = -999;
	public static String SPLIT = "~";


	public boolean is_success()
	{
		// Any other value counts as success, including 0 and other negative numbers.
		return status != CHECKING_LICENSE;
	}
	
	public static HashMap<String, String> to_map(String content){
    	String[] lines = content.split(SPLIT);

    	HashMap<String, String> map = new HashMap<String, String>();
    	for (int i = 0; i < lines.length; i ++)
    	{
    		String line = lines[i];
    		String[] keyvalue = line.split("=");
    		if (keyvalue.length == 2)
    		{
    			map.put(keyvalue[0].trim(), keyvalue[1].trim());
    		}
    	}

    	return map;
    }

	public LicenseCheckerResponse()
	{
		status = CHECKING_LICENSE;
	}

	public boolean parse(String content)
	{
		status = CHECKING_LICENSE;

        HashMap<String, String> map = to_map(content);

		// Returns false when there is no status key. A non-numeric status still returns true but
		// leaves CHECKING_LICENSE; for example, status=3~ sets 3.
		if (!map.containsKey("status"))
		{
			return false;
		}

		String status_str = map.get("status");
		try{
			status = Integer.parseInt(status_str);
		}catch(Exception e)
		{
			e.printStackTrace();
			status = CHECKING_LICENSE;
		}

    	return true;
	}
	
	@Override
	public String toString() {
		return String.valueOf(status);
	}
}
