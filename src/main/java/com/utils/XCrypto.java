/*
 * Produces Base64 text in two ways and generates random key bytes. encode turns a byte array into
 * padded Base64 characters using the map1 table filled in the static block. base64Encode works on
 * the chars of a String with the base64code alphabet and passes the result through splitLines,
 * which ends every chunk of splitLinesAt characters with CRLF. base64code and splitLinesAt are
 * public statics, so changing them affects all later calls.
 */
package com.utils;

import java.security.SecureRandom;

public class XCrypto {
	public static String base64code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	/**
	 * Filled once by the static block with the same 64 characters, in the same order, as
	 * base64code.
	 */
	private static char[] map1 = new char[64];
	public static int splitLinesAt = 76;

	static {
		int i=0;
		for (char c='A'; c<='Z'; c++) map1[i++] = c;
		for (char c='a'; c<='z'; c++) map1[i++] = c;
		for (char c='0'; c<='9'; c++) map1[i++] = c;
		map1[i++] = '+'; map1[i++] = '/';
		}
	/**
	 * Fills length bytes from SecureRandom; a length of 0 gives an empty array.
	 */
	public static byte[] getRandomKey(int length) {
		byte key[] = new byte[length];
		SecureRandom rnd = new SecureRandom();
		rnd.nextBytes(key);
		return key;
	}
	
	/**
	 * Encodes the first iLen bytes of in, each 3 bytes becoming 4 characters, and pads a final
	 * group of 1 or 2 bytes with '='. For iLen 4, oDataLen is 6 and oLen is 8, giving six data
	 * characters and '=='.
	 */
	public static char[] encode(byte[] in, int iLen) {
		int oDataLen = (iLen*4+2)/3;       // output length without padding
		int oLen = ((iLen+2)/3)*4;         // output length including padding
		

		char[] out = new char[oLen	];

		int ip = 0;
		int op = 0;
		while (ip < iLen) {
			
		    // Missing second or third bytes read as 0; output positions at or past oDataLen are
		    // written as '=' instead of a table character.
		    int i0 = in[ip++] & 0xff;
		    int i1 = ip < iLen ? in[ip++] & 0xff : 0;
		    int i2 = ip < iLen ? in[ip++] & 0xff : 0;
		    int o0 = i0 >>> 2;
		    int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
		    int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
		    int o3 = i2 & 0x3f;
		    out[op++] = map1[o0];
		    out[op++] = map1[o1];
		    out[op] = op < oDataLen ? map1[o2] : '=';
		    op++;
		    out[op] = op < oDataLen ? map1[o3] : '=';
		    op++;
		}
		return out;
	}

    public static String base64Encode(String text) {
        String res="";
        // Counts the zero chars needed to reach a multiple of 3: a length of 4 needs 2, a length
        // of 6 needs 0.
        int paddingCount = (3 - (text.length() % 3)) % 3;
        text += "\0\0".substring(0, paddingCount);
        for(int i=0; i < text.length(); i+=3) {
            int j = (text.charAt(i) << 16) + (text.charAt(i+1) << 8) + text.charAt(i+2);
            res = res + "" +
                    base64code.charAt(j >> 18 & 63) +
                    base64code.charAt(j >> 12 & 63) +
                    base64code.charAt(j >>  6 & 63) +
                    base64code.charAt(j  & 63);
            }
        // The last paddingCount characters, which come from the zero fill, are replaced by the
        // same number of '='.
        return splitLines(res.substring(0, res.length() - paddingCount) + "==".substring(0, paddingCount));
    }
	
    /**
     * Appends CRLF after every chunk, the last included; an empty text returns an empty string.
     */
    public static String splitLines(String text)
    {
    	String res = "";
        for(int i=0; i<text.length(); i+=splitLinesAt) {
        	res += text.substring(i, Math.min(text.length(), i+splitLinesAt));
        	res+= "\r\n";
        }
        return res;
    }
}
