package com.selsatro.infotrafic.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is used when we need to get data from a server.
 */
public class JSONAdapter {
	
	/**
	 * The url we request to get the JSON
	 */
	private String jsonUrl;
	
	/**
	 * Constructor
	 * @param context context of the application
	 * @param _url url we want to fetch information from
	 */
	public JSONAdapter(Context context, String _url) {
		this.jsonUrl = _url;
	}
	
	/**
	 * Downloads the url content and parses it as a JSON array
	 * (a single object is wrapped in an array)
	 * @return the parsed array, or null on failure
	 */
	public JSONArray getJson(){
		StringBuilder builder = new StringBuilder();
		JSONArray array = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet;
		try{
			httpGet = new HttpGet(this.jsonUrl);
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only a 200 response is parsed; any other status leaves the result null.
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				// The reader uses the platform default charset. Lines are joined without
				// separators, which is harmless for JSON because raw newlines are only whitespace
				// there.
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}
				String result = builder.toString();
				result = result.trim();
				// A single object such as {"a":1} becomes a one-element array. An empty body
				// becomes "[]", which gives an empty array rather than null.
				if(!result.startsWith("["))
					array = new JSONArray("["+result+"]");
				else
					array = new JSONArray(result);
			}
			else
				Log.e("MapsDemoActivity", "Failed to download file.");
		}catch(JSONException e){
			Log.e("MapsDemoActivity", "Erreur jsonAdapter->getJson : JSONException");
			e.printStackTrace();
		}catch(NullPointerException e){
			Log.e("MapsDemoActivity","Erreur jsonAdapter->getJson :  NullPointerException");
			e.printStackTrace();
		}catch (ClientProtocolException e) {
			Log.e("MapsDemoActivity", "Erreur jsonAdapter->getJson : ClientProtocolException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("MapsDemoActivity", "Erreur jsonAdapter->getJson : IOException");
			e.printStackTrace();
		}catch(IllegalStateException e){
			e.printStackTrace();
			Log.e("MapsDemoActivity","Erreur jsonAdapter->getJson : IllegalStatException ?!");
		}finally{
			// Releases the connection and its stream, whatever the answer was
			client.getConnectionManager().shutdown();
		}
		// Null after any caught failure or a non-200 status, so callers must check for it.
		return array;
	}
}
