/*
 * Blocking HTTP helpers fetch text, images and raw bytes with GET and send form fields or a PNG
 * image with POST, all through HttpURLConnection. The text methods share one result convention: on
 * HTTP 200 the body with a line separator after every line, on any other status null, and on a
 * caught exception the string "nointernet", "timeout", "urlerror" or "error". The map overloads
 * build an application/x-www-form-urlencoded string and either append it to the URL for GET or
 * write it as the POST body. The single-pair overloads wrap their pair in a map and delegate.
 */
package com.fenvibex.yilu.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerInfo {

	/* server communication */
	public static String GetString(String ServerURL) {
		String result;

		result = null;
		
		try {
			URL server = new URL(ServerURL);

			HttpURLConnection con = (HttpURLConnection) server.openConnection();

			con.setRequestMethod("GET");
			
			// Only 200 counts as success; any other status, 201 or 204 included, returns null
			// without reading the body.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String lineSep = System.getProperty("line.separator");
				
		        String inputLine;
				while ((inputLine = reader.readLine()) != null) {
					// readLine strips the original line endings, so each line is re-terminated
					// with the device separator, and the result ends with one even for a
					// single-line body.
					builder.append(inputLine + lineSep);
				}
				reader.close();
				
				result = builder.toString();
			} else {
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception type is mapped to a marker string, so callers can tell failure kinds
			// apart from the null of a non-200 reply.
			if (e instanceof java.net.UnknownHostException) {
				result = "nointernet";
			} else if (e instanceof java.util.concurrent.TimeoutException) {
				result = "timeout";
			} else if (e instanceof java.net.MalformedURLException) {
				result = "urlerror";
			} else {
				result = "error";
			}
		}

		return result;
	}

	public static String GetString(String ServerURL, String name, String value) {
		HashMap<String, String> _hash = new HashMap<String, String>();
		_hash.put(name, value);
		
		return ServerInfo.GetString(ServerURL, _hash);
	}
	
	public static String GetString(String ServerURL, HashMap<String, String> hash) {
		String result;
		result = null;
		
		try {
			String sURL = ServerURL;			
			String params = "";
			
			// Keys are inserted raw and only values are URL-encoded; HashMap iteration decides
			// parameter order. For {"q": "a b"} params becomes "q=a+b&" and the URL gains
			// "?q=a+b".
			Iterator<Map.Entry<String, String>> iterator = hash.entrySet().iterator();	        

	        while (iterator.hasNext()) {
	            Map.Entry<String, String> pair = iterator.next();
	            params = String.format("%s%s=%s&", params, 
	            		pair.getKey().toString(), 
	            		URLEncoder.encode(pair.getValue().toString(), "UTF-8"));
	        }
			
			// Dropping the trailing '&' assumes at least one entry; with an empty map substring
			// throws, and the catch returns "error".
			sURL += "?" + params.substring(0, params.length()-1);
			
	    	// The one-argument GetString catches its own network errors, so the catch below only
	    	// sees failures while building the query.
	    	result = ServerInfo.GetString(sURL);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof java.net.UnknownHostException) {
				result = "nointernet";
			} else if (e instanceof java.util.concurrent.TimeoutException) {
				result = "timeout";
			} else if (e instanceof java.net.MalformedURLException) {
				result = "urlerror";
			} else {
				result = "error";
			}
		}
	    	
		return result;
	}

	public static Bitmap GetImage(String ServerURL) {
		Bitmap bitmap = null;
		
		try {
			URL server = new URL(ServerURL);

			HttpURLConnection con = (HttpURLConnection) server.openConnection();

			con.setRequestMethod("GET");
			
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream stream = con.getInputStream();
				
				// decodeStream returns null for data it cannot decode, so a null result covers bad
				// image data, a non-200 status and exceptions alike.
				bitmap = BitmapFactory.decodeStream(stream);
				
				stream.close();
			} else {
				bitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return bitmap;
	}

	public static byte[] GetFile(String ServerURL) {
		// A one-byte array is the failure value: a non-200 status replaces it with a fresh one and
		// an exception before the copy leaves this one, so callers can test for length 1, though a
		// real one-byte body gives the same length.
		byte[] bytDat = new byte[1];
		
		try {
			URL server = new URL(ServerURL);

			HttpURLConnection con = (HttpURLConnection) server.openConnection();

			con.setRequestMethod("GET");
			
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream stream = con.getInputStream();
				
				ByteArrayOutputStream buf = new ByteArrayOutputStream(); 
				byte[] buffer = new byte[4096]; 
				int len; 
				// The body is copied in 4096-byte chunks until read returns -1, so the whole file
				// is held in memory.
				while (-1 != (len = stream.read(buffer))) { 
					buf.write(buffer, 0, len); 
				}
				
				bytDat = buf.toByteArray();

				stream.close();
			} else {
				bytDat = new byte[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return bytDat;
	}
	
	public static String PostString(String ServerURL, String name, String value) {
		HashMap<String, String> _hash = new HashMap<String, String>();
		_hash.put(name, value);
		
		return ServerInfo.PostString(ServerURL, _hash);
	}
	
	public static String PostString(String ServerURL, HashMap<String, String> hash){
		String result;
		result = null;
		
		try {
			String params = "";
			
			Iterator<Map.Entry<String, String>> iterator = hash.entrySet().iterator();	        

	        while (iterator.hasNext()) {
	            Map.Entry<String, String> pair = iterator.next();
	            params = String.format("%s%s=%s&", params, 
	            		pair.getKey().toString(), 
	            		URLEncoder.encode(pair.getValue().toString(), "UTF-8"));
	        }
			
	        // The GET overload's encoding is reused as the body; its byte count is sent as
	        // Content-Length and must match what is written.
	        byte[] postData = params.substring(0, params.length()-1).getBytes("UTF-8");
			
			URL url = new URL(ServerURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			con.setRequestProperty("Content-Length", String.valueOf(postData.length));
			
			// The body must be written before getResponseCode, which sends the request and waits
			// for the reply.
			con.getOutputStream().write(postData);
			
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String lineSep = System.getProperty("line.separator");
				
		        String inputLine;
				while ((inputLine = reader.readLine()) != null) {
					builder.append(inputLine + lineSep);
				}
				reader.close();
				
				result = builder.toString();
			} else {
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof java.net.UnknownHostException) {
				result = "nointernet";
			} else if (e instanceof java.util.concurrent.TimeoutException) {
				result = "timeout";
			} else if (e instanceof java.net.MalformedURLException) {
				result = "urlerror";
			} else {
				result = "error";
			}
		}

		return result;
	}

	/**
	 * Defaults to field name "uploadfile" and file name "upload.png".
	 */
	public static String PostImage(String ServerURL, Bitmap b) {
		return ServerInfo.PostImage(ServerURL, "uploadfile", "upload.png", b);
	}
	
	public static String PostImage(String ServerURL, String fileElementName, Bitmap b) {
		return ServerInfo.PostImage(ServerURL, fileElementName, "upload.png", b);
	}
	
	public static String PostImage(String ServerURL, String fileElementName, String fileName, Bitmap b) {
		String result;
		String CrLf = "\r\n";
		String BOUNDARY = "storecode";
		
		result = null;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			// The bitmap is encoded as PNG in memory first, so the full byte array is ready before
			// the connection opens.
			b.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bytDat = baos.toByteArray();
			
			URL url = new URL(ServerURL);		 
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			
			// The multipart body is a leading CRLF, the boundary line, the part headers, a blank
			// line, the PNG bytes, and the closing boundary with trailing dashes; the fixed
			// boundary must not occur inside the image bytes.
			String strStart = String.format("\r\n--%s\r\n", BOUNDARY);
			String strRet1  = "Content-Disposition: form-data;" +	" name=\"" + fileElementName + "\";"	+ " filename=\"" + fileName + "\"" + CrLf;
			String strRet2  = "Content-Type: application/octet-stream" + CrLf + CrLf;
			
			OutputStream out = con.getOutputStream();
			out.write((strStart + strRet1 + strRet2).getBytes("UTF-8"));
			out.write(bytDat);
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String lineSep = System.getProperty("line.separator");
				
		        String inputLine;
				while ((inputLine = reader.readLine()) != null) {
					builder.append(inputLine + lineSep);
				}
				reader.close();
				
				result = builder.toString();
			} else {
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof java.net.UnknownHostException) {
				result = "nointernet";
			} else if (e instanceof java.util.concurrent.TimeoutException) {
				result = "timeout";
			} else if (e instanceof java.net.MalformedURLException) {
				result = "urlerror";
			} else {
				result = "error";
			}
		}
		
		return result;
	}

	/**
	 * Callback with one method that takes JSON text as a string; nothing in these helpers invokes
	 * it.
	 */
	public interface JsonObjectCallback {
		public void OnJsonObject(String jsondata);
	}

}
