package com.elnovik.utilities;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

// Used to encode and decode the given links
// to ensure that any given character is properly escaped
public class UrlEncoder
{
	public static String encode(String url)
	{
		String encodedUrl = Uri.encode(url);
		encodedUrl = encodedUrl.replace("+", "%20");
		// Dots are also escaped, so "a.b" becomes "a%2Eb".
		encodedUrl = encodedUrl.replace(".", "%2E");
		return encodedUrl;
	}

	public static String decode(Uri uri)
	{
		String decodedString = uri.toString();
		try
		{
			// If UTF-8 is unavailable, the raw URI string is returned.
			decodedString = URLDecoder.decode(uri.toString(), "UTF-8");
		} catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return decodedString;
	}
}
