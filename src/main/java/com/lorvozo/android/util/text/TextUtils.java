package com.lorvozo.android.util.text;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TextUtils {

	public static final String ELLIPSIS_STRING = "...";
	public static final String EMPTY_STRING = "";

	// Comment char used in files
	private static final char COMMENT_CHAR = '#';

	/**
	 * True only for printable ASCII punctuation. The four ranges leave out digits, letters, space
	 * and control characters.
	 */
	public static boolean isSymbol(char c) {
		return (c >= '!' && c <= '/') || (c >= ':' && c <= '@') || (c >= '[' && c <= '`') || (c >= '{' && c <= '~');
	}

	public static void flipChars (char [] s) {
		flipChars(s, 0, s.length);
	}

	/**
	 * Reverses s in place over [offset, offset + length). A length of 0 or 1 leaves it unchanged.
	 */
	public static void flipChars (char [] s, int offset, int length) {
		for(int j = offset, k = offset + length - 1; j < k; j++, k--){
			char tmp = s[j]; s[j] = s[k]; s[k] = tmp;
		}
	}

	/** Extracts the class name (without package prefix) from an Object.
	 *  You can pass the object, an object's class or null, which will
	 *  return null.
	 *
	 * @return null if the object is null or the class name (without package)
	 */
	public static String extractClassName(Object sourceObject) {
		String className = null;
		if (sourceObject != null) {
			Class<?> sourceClass = null;
			// A Class argument yields its own simple name, not "Class".
			if (sourceObject instanceof Class) {
				sourceClass = (Class) sourceObject;
			} else if (sourceObject != null) {
				sourceClass = sourceObject.getClass();
			}
			if (sourceClass != null) {
				className = sourceClass.getName();
				// Only text after the last '.' is kept, so a nested class stays as "Outer$Inner".
				className = className.substring(className.lastIndexOf('.') + 1, className.length());
			}
		}
		return className;
	}

	/** Will return null if the string is null or trimmed it is empty */
	public static String nullifyEmptyString(String s) {
		if (s != null) {
			s = s.trim();
			if (s.length() == 0) {
				s = null;
			}
		}
		return s;
	}

	/** Returns true if the string is null or trimmed it is empty
	 */
	public static boolean isVoid(String s) {
		return (nullifyEmptyString(s) == null);
	}

	/** 
	 * Replaces every occurrence of pattern in src with newPattern.
	 * Returns null if src is null.
	 */
	public static final String replace(String src, String pattern, String newPattern) {
		if (src != null) {
			String build = "";
			int i,j,cpStart;
			cpStart = 0;
			// Pattern must be non-empty, since its first char is read. Matches do not overlap:
			// after a hit the scan resumes past it, e.g. replace("aaa", "aa", "b") gives "ba".
			for (i = 0; i < src.length(); i++) {
				if (src.charAt(i) == pattern.charAt(0)) {
					boolean found = true;
					for (j = 1; j < pattern.length(); j++) {
						if (i + j >= src.length() || src.charAt(i + j) != pattern.charAt(j)) {
							found = false;
							break;
						}
					}
					if (found) {
						build += src.substring(cpStart, i) + newPattern;
						// Here j equals pattern.length(), so i lands on the last matched char and
						// the loop's i++ steps past the match.
						i += j - 1;
						cpStart = i + 1;
					}
				}
			}
			// At loop end i equals src.length(), so this copies the unmatched tail.
			if (i > cpStart) {
				build += src.substring(cpStart, i);
			}
			return build;
		} else {
			return null;
		}
	}

	/** 
	 * Merges the src array of strings into one string, using the specified separator. 
	 */
	public static final String merge(String[] src, String separator) {
		String s = "";
		for (int i = 0; i < src.length; i++) {
			if (i > 0) {
				s += separator;
			}
			s += src[i];
		}
		return s;
	}

	/** 
	 * Splits the string and returns an array.  
	 */
	public static final String[] split(String src, String separator) {
		// Split strings
		ArrayList<String> myVector = splitToArrayList(src, separator);
		String[] myResult = new String[myVector.size()];
		myVector.toArray(myResult);
		return myResult;
	}

	/** 
	 * Splits the string and returns an array list.  
	 */
	public static final ArrayList<String> splitToArrayList(String src, String separator) {
		ArrayList<String> myVector = new ArrayList<String>();
		if (src != null) {
			int lastIndex;
			int oldLastIndex = 0;
			// A trailing separator adds no trailing empty entry: "a,,b," with "," gives ["a", "",
			// "b"]. A null or "" src gives an empty list.
			while (oldLastIndex < src.length()) {
				lastIndex = src.indexOf(separator, oldLastIndex);
				if (lastIndex == -1) {
					myVector.add(src.substring(oldLastIndex));
					break;
				} else {
					myVector.add(src.substring(oldLastIndex, lastIndex));
					oldLastIndex = lastIndex + separator.length();
				}
			}
		}
		return myVector;
	}

	public static final String[] stringsArrayListToArray(ArrayList<String> stringsVector) {
		String[] stringsArray;
		stringsArray = new String[stringsVector.size()];
		stringsVector.toArray(stringsArray);
		return stringsArray;
	}

	/** Loads the contents of a text file and splits them in an array,
	 *  comment lines are removed, empty lines are kept as empty strings.
	 */
	public static String[] parseTextLines(byte[] bytes) {
		ByteArrayInputStream bain = new ByteArrayInputStream(bytes);
		return parseTextLines(bain);
	}

	/** Loads the contents of a text file and splits them in an array,
	 *  comment lines are removed, empty lines are kept as empty strings.
	 *  The stream is closed afterwards.
	 */
	public static String[] parseTextLines(InputStream in) {
		ArrayList<String> v = new ArrayList<String>();
		try {
			StringBuffer sb = new StringBuffer();
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			char[] buf = new char[256];
			boolean skip = false;
			int n;
			while ((n = reader.read(buf)) != -1) {
				for (int i = 0; i < n; i++) {
					int tc = buf[i];
					switch (tc) {
						// '\r' is dropped so CRLF text splits the same as LF text.
						case '\r':
							break;
						case '\n':
							if (skip) {
								skip = false;
							} else if (sb.length() > 0) {
								if (sb.charAt(0) != COMMENT_CHAR) {
									v.add(sb.toString());
								}
								sb.setLength(0);
							} else {
								// A blank line still produces an entry, so blank lines keep their
								// place in the result.
								v.add("");
							}
							break;
						default:
							if (skip != true) {
								// A '#' starts a comment only as the first char of a line. The
								// rest of that line is discarded and no entry is added for it.
								if (tc == COMMENT_CHAR && sb.length() == 0) {
									skip = true;
								} else {
									sb.append((char) tc);
								}
							}
							break;
					}
				}
			}
			if (!skip && sb.length() > 0) {
				v.add(sb.toString());
			}
		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return stringsArrayListToArray(v);
	}

	public static String toHexString(int v) {
		return Integer.toHexString(v).toUpperCase();
	}

	public static int hexStringToInt(String s) {
		return Integer.parseInt(s, 16);
	}

	/**
	 * Converts <code>sourceText</code> into its hexadecimal representation.
	 * 
	 * @param sourceText the text to be translated  
	 * @return hexadecimal representation of <code>sourceText</code>  
	 */
	public static String encodeHexString(String sourceText) {
		byte[] rawData = sourceText.getBytes();
		int positiveValue = 0;
		StringBuffer hexText = new StringBuffer();
		String initialHex = "";
		int initHexLength = 0;

		for (int i = 0; i < rawData.length; i++) {
			// & 255 maps signed bytes to 0..255, e.g. -1 becomes 255, "ff". The loop below pads
			// single digits, so 10 becomes "0a". Output is lowercase, and bytes come from the
			// platform default charset.
			positiveValue = rawData[i] & 255;
			initialHex = Integer.toHexString(positiveValue);
			initHexLength = initialHex.length();

			while (initHexLength++ < 2) {
				hexText.append("0");
			}
			hexText.append(initialHex);
		}

		return hexText.toString();
	}

	/**
	 * Converts <code>hexText</code> into its string representation.
	 * 
	 * @param hexText the text to be translated  
	 * @return string representation of <code>hexText</code> 
	 */
	public static String decodeHexString(String hexText) {
		String decodedText = null;
		String chunk = null;
		int numBytes = 0;
		int offset = 0;
		byte[] rawToByte = null;

		if (hexText != null && hexText.length() > 0) {
			// An odd trailing hex digit is ignored: "414" decodes only "41". Null or "" returns
			// null.
			numBytes = hexText.length() / 2; //2 characters per byte in a hex
			rawToByte = new byte[numBytes];

			for (int i = 0; i < numBytes; i++) {
				chunk = hexText.substring(offset, offset + 2);
				offset += 2;
				// parsing to int, setting up the positive value (greaterThan 0)
				// using & 255 and cast it to signed byte
				rawToByte[i] = (byte) (Integer.parseInt(chunk, 16) & 255);
			}

			decodedText = new String(rawToByte);
		}

		return decodedText;
	}

	/** Returns src string trimmed from leftString, and from rightString.
	 * If src does not start with leftString, it is not trimmed.
	 * @param src String to be trimmed
	 * @param leftString trims leftString from the beginning
	 * @param rightString trims rightString from the end
	 * @return trimmed string
	 */
	public static String trim(String src, String leftString, String rightString) {
		int l = 0;
		// src must be non-null. A null leftString or rightString skips that side, e.g. trim("[x]",
		// "[", "]") gives "x".
		if ((leftString != null) && (src.startsWith(leftString))) {
			l = leftString.length();
		}
		int r = 0;
		if ((rightString != null) && (src.endsWith(rightString))) {
			r = rightString.length();
		}
		return src.substring(l, src.length() - r);
	}

	/**
	 * Returns the amount of occurrences of a char in the source string.
	 * @param src the where search for.
	 * @param match the char to look for.
	 * @return the number of occurrences.
	 */
	public static int countOccurrences(String src, char match) {
		int sum = 0;
		int pivot = 0;

		int occurrence = 0;
		while (occurrence != -1) {
			occurrence = src.indexOf(match, pivot);
			if (occurrence != -1) {
				sum++;
				pivot = occurrence + 1;

				// Stops once the match is the last char, since nothing remains to search.
				if (pivot == src.length()) {
					occurrence = -1;
				}
			}
		}

		return sum;
	}

	/** 
	 * Resolves localized-message based arguments, useful when working with dynamic 
	 * messages making use of externalized message resources.
	 * <p>the message must have attached the desired dynamic variables preceeded by 
	 * "$" and encapsulated between curl braces, for example:</p>
	 * <code><p>Displaying ${1}-${3} of ${2}</p></code>
	 * 
	 * @param template localized message containing the corresponding dynamic variables.
	 * @param arguments values for the dynamic variables described in the localized message
	 * @return the message with each ${index} replaced by the matching argument
	 */
	public static String resolveMessage(String template, Object[] arguments) {
		// Placeholders are zero-based: arguments[0] fills ${0}. A null argument throws from
		// toString().
		for (int idx = 0; idx < arguments.length; idx++) {
			template = replace(template, "${" + idx + "}", arguments[idx].toString());
		}
		return template;
	}

	private static final boolean isValidEmailChar(char ch) {
		return (Character.isDigit(ch) ||
				(ch >= 'A') && (ch <= 'Z') ||
				(ch >= 'a') && (ch <= 'z') ||
				ch == '_' || ch == '-');
	}

	/** 
	 * Returns true if the given string contains a valid e-mail address
	 */
	public static final boolean isEmailValid(String email) {
		boolean atFound = false;
		boolean dotFound = false;
		char lastChar = 0;

		int len = email.length();
		int i;
		for (i = 0; i < len; i++) {
			char ch = email.charAt(i);
			// Rules: exactly one '@', not first and not right after '.'. No '.' first, right after
			// '@' or right after '.'. Every other char must be an ASCII letter, digit, '_' or '-'.
			if (ch == '@') {
				if (atFound || lastChar == '.' || i == 0) {
					break;
				}
				atFound = true;
			} else if (ch == '.') {
				if (lastChar == '@' || lastChar == '.' || i == 0) {
					break;
				}
				dotFound = true;
			} else {
				if (!isValidEmailChar(ch)) {
					break;
				}
			}
			lastChar = ch;
		}
		// i == len means no rule broke the loop. The dot may come before the '@', so "a.b@c"
		// passes.
		return (atFound && dotFound && i == len && lastChar != '@' && lastChar != '.');
	}
}
