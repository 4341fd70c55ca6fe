/*
 * Shows a line of text whose content comes from a JSON object fetched over HTTP. The constructor
 * copies the text, loading, error, URL, color and TTL settings from the component JSON. getView
 * inflates the text layout and starts an AsyncTask that shows the loading text, then fetches a
 * response or reuses a cached one. It ends by showing either the error text or the configured text
 * resolved against the response. Responses live in static maps shared by every instance, keyed by
 * the configured URL, together with a fetch time used for TTL expiry.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CRemoteValue extends Component 
{
	public static final int VERSION = 1;

	/**
	 * Keyed by getUrl() before the lang parameter is appended. Two components with the same URL
	 * therefore reuse one response while it is fresh, whatever the current language.
	 */
	private static Map<String, JSONObject> resultsMap = new HashMap<String, JSONObject>();
	/**
	 * Fetch time in milliseconds for each cached URL. It is written only in onPostExecute,
	 * together with resultsMap.
	 */
	private static Map<String, Long> resultsTimestampMap = new HashMap<String, Long>();

	private static final String COMPONENT_KEY_TEXT = "text";
	private static final String COMPONENT_KEY_LOADING_TEXT = "loading_text";
	private static final String COMPONENT_KEY_ERROR_TEXT = "error_text";
	private static final String COMPONENT_KEY_URL = "url";
	private static final String COMPONENT_KEY_LOADING_COLOR = "loading_color";
	private static final String COMPONENT_KEY_ERROR_COLOR = "error_color";
	private static final String COMPONENT_KEY_COLOR = "color";
	private static final String COMPONENT_KEY_TTL = "ttl";

	private String textID;
	private String loadingTextID;
	private String errorTextID;
	private String url;
	private String loadingColor;
	private String errorColor;
	private String color;
	private long ttl;

	public CRemoteValue(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);
		setText((String) jsonObject.get(COMPONENT_KEY_TEXT));
		setLoadingTextID((String) jsonObject.get(COMPONENT_KEY_LOADING_TEXT));
		setErrorTextID((String) jsonObject.get(COMPONENT_KEY_ERROR_TEXT));
		setUrl((String) jsonObject.get(COMPONENT_KEY_URL));
		setLoadingColor((String) jsonObject.get(COMPONENT_KEY_LOADING_COLOR));
		setErrorColor((String) jsonObject.get(COMPONENT_KEY_ERROR_COLOR));
		setColor((String) jsonObject.get(COMPONENT_KEY_COLOR));
		// A TTL must be a JSON integer, which json-simple parses as Long. Without the key the TTL
		// is 0, which turns off cache reuse because an age is never strictly less than zero.
		if (jsonObject.containsKey(COMPONENT_KEY_TTL))
		{
			setTtl((Long) jsonObject.get(COMPONENT_KEY_TTL));
		}
		else
		{
			setTtl(0);
		}
	}

	public String getText() {
		return textID;
	}

	public String getLoadingTextID() {
		return loadingTextID;
	}

	public String getErrorTextID() {
		return errorTextID;
	}

	public String getUrl() {
		return url;
	}

	public String getLoadingColor() {
		return loadingColor;
	}

	public String getErrorColor() {
		return errorColor;
	}

	public String getColor() {
		return color;
	}

	public long getTtl() {
		return ttl;
	}

	public void setText(String textID) {
		this.textID = textID;
	}

	public void setLoadingTextID(String loadingTextID) {
		this.loadingTextID = loadingTextID;
	}

	public void setErrorTextID(String errorTextID) {
		this.errorTextID = errorTextID;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Converts a "0x"-prefixed color into the "#" form that Color.parseColor accepts, e.g.
	 * "0xFF336699" becomes "#FF336699". Every "0x" in the string is replaced, and null or other
	 * strings pass through unchanged.
	 */
	private String trimColorString(String color) {
		if (color != null && color.startsWith("0x"))
		{
			color = color.replace("0x", "#");
		}
		return color;
	}

	public void setLoadingColor(String loadingColor) {
		this.loadingColor = trimColorString(loadingColor);
	}

	public void setErrorColor(String errorColor) {
		this.errorColor = trimColorString(errorColor);
	}

	public void setColor(String color) {
		this.color = trimColorString(color);
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	@Override
	public String receiveCommand(Context context, String command) {
		return null;
	}

	@Override
	public View getView(Context context, ViewGroup parent,
			ComponentPageFragment fragment) {
		View result = null;
		if(isVisible() && isCompatible())
		{
			result = LayoutInflater.from(Components.getContext()).inflate(R.layout.ctext, parent, false);
			final TextView textView = (TextView) result.findViewById(android.R.id.text1);

			// Same neighbour rule as the other components: NONE or HR neighbours break the block,
			// and any other neighbour joins it into a first, middle or last shape.
			if ((Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) || (Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType())) 
			{
				if(Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType())
				{
					if(Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType())
					{
						result.setBackgroundResource(R.drawable.component_background_single);
					}
					else
					{
						result.setBackgroundResource(R.drawable.component_background_first);
					}
				}
				else if(Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType())
				{
					result.setBackgroundResource(R.drawable.component_background_last);
				}
				else
				{
					result.setBackgroundResource(R.drawable.component_background_middle);
				}
			}
			else
			{
				result.setBackgroundResource(R.drawable.component_background_single);
			}
			
			AsyncTask<Object,Object,Object> task = new AsyncTask<Object,Object,Object>()
			{
				// Captured when the task object is created, before any color change, so it holds
				// the layout's own text color for use as the fallback.
				int defaultColor =  textView.getTextColors().getDefaultColor();
				
				@Override
				protected void onPreExecute()
				{
					// Runs on the UI thread before the fetch and shows the loading text in the
					// loading color, or in the default color when none is set.
					if (getLoadingColor() != null)
					{
						textView.setTextColor(Color.parseColor(getLoadingColor()));
					}
					else
					{
						textView.setTextColor(defaultColor);
					}
					textView.setText(StringManager.getInstance().getString(getLoadingTextID()));
					super.onPreExecute();
				}
				
				@Override
				protected Object doInBackground(Object... params) 
				{
					Object result = null;
					try
					{
						String urlStr = getUrl();
						Long timestamp = resultsTimestampMap.get(urlStr);
						// A cache hit needs an entry younger than ttl seconds. Example: with ttl
						// 60 and a fetch 30 s ago, 30000 < 60000, so the stored object is returned
						// without a request.
						if (timestamp != null && (System.currentTimeMillis() - timestamp) < (1000 * getTtl()))
						{
							result = resultsMap.get(urlStr);
							// A timestamp with no stored object falls through to a fresh request.
							if (result != null)
							{
								return result;
							}
						}
						// firstParam is true when the URL has no "?" yet, so
						// "?lang=" starts the query and "&lang=" appends to an existing one.
						boolean firstParam = urlStr.indexOf("?") == -1;
						urlStr += (firstParam?"?lang=":"&lang=")+AppConfig.getInstance().getApplicationLanguage().getCode(); 
						BasicHttpParams httpParams = new BasicHttpParams();
						// Both connecting and reading time out after 10 seconds, and a timeout
						// throws and becomes the error result.
						HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
						HttpConnectionParams.setSoTimeout(httpParams, 10000);
						DefaultHttpClient client = new DefaultHttpClient(httpParams);
						HttpGet get = new HttpGet(new URI(urlStr));
						HttpResponse httpResult = client.execute(get);
						JSONParser parser = new JSONParser(); 
						InputStream inputStream = httpResult.getEntity().getContent();
						InputStreamReader reader = new InputStreamReader(inputStream);
						Object parsed = parser.parse(reader);
						reader.close();
						inputStream.close();
						// A response that is valid JSON but not an object fails this cast and is
						// reported as an error.
						result = (JSONObject) parsed;
					}
					catch (Throwable e)
					{
						// Any failure, including a bad URL or a parse error, is handed to
						// onPostExecute as the Throwable itself, which selects the error branch
						// there.
						result = e;
						e.printStackTrace();
					}
					return result;
				}

				@Override
				protected void onPostExecute(Object result)
				{
					if (result instanceof Throwable)
					{
						if (getErrorColor() != null)
						{
							textView.setTextColor(Color.parseColor(getErrorColor()));
						}
						else
						{
							textView.setTextColor(defaultColor);
						}
						textView.setText(StringManager.getInstance().getString(getErrorTextID()));
					}
					else if (result instanceof JSONObject)
					{
						JSONObject jsonObject = (JSONObject) result;
						// Only a freshly fetched response is stored here, so a cache hit keeps
						// its original timestamp and expires after ttl seconds.
						if (resultsMap.get(getUrl()) != jsonObject)
						{
							resultsMap.put(getUrl(), jsonObject);
							resultsTimestampMap.put(getUrl(), System.currentTimeMillis());
						}
						int finalColor = defaultColor;
						// The color setting is either a literal "#" color or the name of a key in
						// the response. Example: color "state" with the response
						// {"state":"0x00FF00"} gives #00FF00. A missing key or an unparseable
						// value keeps the default color.
						if(getColor() != null)
						{
							String color = trimColorString(getColor());
							if (color.startsWith("#"))
							{
								finalColor = Color.parseColor(color);
							}
							else if (jsonObject.containsKey(getColor()))
							{ 
								try
								{
									String colorS = (String) jsonObject.get(getColor());
									colorS = trimColorString(colorS);
									finalColor = Color.parseColor(colorS);
								}
								catch (Exception ex)
								{
									finalColor = defaultColor;
								}
							}
						}
						textView.setTextColor(finalColor);
						// The text ID is resolved by StringManager together with the response
						// object.
						textView.setText(StringManager.getInstance().getString(getText(), jsonObject));
					}
					super.onPostExecute(result);
				}
			};
			// One task starts per getView call, so each new view runs its own load, which is
			// served from the cache while the TTL holds.
			MiscMethods.startTask(task);
			result.setTag(this);
		}
		return result;
	}

	@Override
	public boolean isCompatible() {
		if(getCompatibility() <= VERSION){
			return true;
		}else{
			return false;
		}
	}
}
