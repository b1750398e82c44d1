/*
 * Decodes URL-encoded text with URLDecoder in the given encoding. The first call sets init and, if
 * the encoding-aware method is missing at run time, clears useEnc.
 */
package com.ibm.collaboration.realtime.update.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UpdateURLDecoder
{
	static boolean init = false;
	static boolean useEnc = true;
	
	public static String decode(String text, String enc) throws UnsupportedEncodingException
	{
		if(!init)
		{
			init = true;
			try
			{ 
				return URLDecoder.decode(text, enc);
			}
			catch(java.lang.NoSuchMethodError nsm)
			{
				useEnc = false;
			}
		}
		
		return URLDecoder.decode(text, enc);		
	}

}
