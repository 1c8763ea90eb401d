/*
 * Address text field that fetches place suggestions from the Google Places autocomplete web
 * service as the user types, and fetches details for the one the user picks. SuggestionAdapter's
 * filter calls fetchSuggestions on the filter's worker thread. SuggestionParser splits the JSON
 * predictions into parallel description and reference lists. publishResults then puts the
 * descriptions in the adapter and the references in this view's references field. onItemClick uses
 * the clicked position to pick the matching reference, requests its details through AQuery, and
 * fills the public place field from the response. Because both lists are filled in step, one
 * dropdown position indexes both.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import it.selretra.app.bean.GeoPoint;
import it.selretra.app.util.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAutoCompleteTextView extends AutoCompleteTextView implements AdapterView.OnItemClickListener {
	
	protected Context context = null;
	protected SuggestionListener listener = null;
	protected SuggestionAdapter suggestionAdapter = null;
	protected AQuery queryClient = null;
	/**
	 * Set by publishResults on each filter result: entry i is the reference for suggestion i. It
	 * stays null until the first results arrive.
	 */
	protected ArrayList<String> references = null;
	
	/**
	 * Stays null until a details response with status "OK" and a result object arrives. Each such
	 * response replaces it, asynchronously, after the click.
	 */
	public GeoPoint place = null;
	
	
	public interface SuggestionListener {
		
	}
	

	/**
	 * Wires the adapter and registers the view as its own item click listener, so choosing a
	 * dropdown row ends up in onItemClick.
	 */
	public AddressAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		queryClient = new AQuery(this.context);
		suggestionAdapter = new SuggestionAdapter(this.context);
		this.setAdapter(suggestionAdapter);
		this.setOnItemClickListener(this);
	}
	

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The bounds check covers a click on a list whose references are missing or shorter than
		// the position. In that case the click only logs.
		if (this.references != null && !this.references.isEmpty() 
				&& position< this.references.size()) {
			
			String ref = this.references.get(position);
			Logger.logDebug("AddressACTextView", "Refrence.............."+ref);
			
			if (!TextUtils.isEmpty(ref)) {
				String url = buildUrl("/details", "reference", ref);
				Logger.logDebug("AddressACTextView", "query detail url:"+url);
				// AQuery delivers the callback asynchronously. With String.class the body arrives
				// as a String, and the isEmpty check treats a null or empty body as no response.
				queryClient.ajax(url, String.class, new AjaxCallback() {
					
					@Override
					public void callback(String url, Object object, AjaxStatus status) {
						String data = (String) object;
						if (!TextUtils.isEmpty(data)) {
							Logger.logVerbose("AddressACTextView", data);
							final DetailHolder detailHolder = new DetailHolder();
							Logger.logDebug("AddressACTextView", "<<< parse detail data");
							JSONObject json = null;
							try {
								json = new JSONObject(data);
							} catch (JSONException ex) {
								Logger.logError("AddressACTextView", "Fail to parse json data");
								return;
							}
							// If status is missing, status2 stays null, the "OK" test below fails
							// and place is left unchanged.
							String status2 = null;
							try {
								status2 = json.getString("status");
							} catch (JSONException ex) {
								Logger.logError("AddressACTextView", "Fail to parse json status");
							}
							JSONObject result = null;
							try {
								if (json.has("result")) {
									result = json.getJSONObject("result");
								}
								
							} catch (JSONException ex) {
								Logger.logError("AddressACTextView", "Fail to parse json result");
							}
							
							if (("OK").equals(status2) && result != null) {
									String address = null;
									try {
										address = result.getString("formatted_address");
									} catch (JSONException ex) {
										Logger.logError("AddressACTextView", "Fail to parse json formatted address");
									}
									JSONObject geo = null;
									try {
										if (result.has("geometry")) {
											geo = result.getJSONObject("geometry");
										}
									} catch (JSONException ex) {
										Logger.logError("AddressACTextView", "Fail to parse json geometry");
									}
									// A missing geometry or location leaves both coordinates at 0,
									// so place can be built as (0,0).
									double lat = 0;
									double lng = 0;
									if (geo != null) {
										JSONObject location = null;
										try {
											if (geo.has("location")) {
												location = geo.getJSONObject("location");
												// If lat parses but lng throws, lat keeps its value
												// and lng stays 0.
												lat = location.getDouble("lat");
												lng = location.getDouble("lng");
											}
										} catch (JSONException ex) {
											Logger.logError("AddressACTextView", "Fail to parse json location data");
										}
									}
									place = new GeoPoint();
									place.latitude = lat;
									place.longitude = lng;
									// The field text is read when the response arrives, so it
									// includes any edits made meanwhile. It wins over
									// formatted_address, and name stays unset if both are empty.
									String name = getText().toString();
									if (!TextUtils.isEmpty(name)) {
										place.name = name;
									} else if(!TextUtils.isEmpty(address)) {
										place.name = address;
									}
									Logger.logDebug("AddressACTextView", String.format(
											"address is %s, lat-lng is (%s,%s)",address, lat+"", lng+""));
							}
						} else {
							Logger.logVerbose("AddressACTextView", "No response from server");
						}
					}
				});
			}
		} else {
			Logger.logDebug("AddressACTextView", "Failed to get details");
		}
	}
	
	/**
	 * Example: buildUrl("/details", "reference", "a b") gives
	 * ".../place/details/json?sensor=false&key=...&reference=a+b", since URLEncoder turns a space
	 * into "+". If encoding throws, the parameter is left off.
	 */
	private static String buildUrl(String action, String key2, String value2) {
		StringBuilder builder = new StringBuilder(
				"https://maps.googleapis.com/maps/api/place" + action + "/json");
		builder.append("?sensor=false&key=YOUR_API_KEY");
		try {
			builder.append("&" + key2 + "=" + URLEncoder.encode(value2, "utf8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}
	
	
	private final class DetailHolder {
		
	}

	/**
	 * getCount and getItem read from suggestions rather than from ArrayAdapter's own list, so the
	 * dropdown shows whatever list publishResults last assigned.
	 */
	private final class SuggestionAdapter extends ArrayAdapter implements
			Filterable {

		public ArrayList<String> suggestions;

		private ArrayList<String> fetchedReferences;

		public SuggestionAdapter(Context context) {
			super(context, android.R.layout.simple_dropdown_item_1line);
		}

		@Override
		public final int getCount() {
			// Before any results arrive, suggestions is null and the dropdown has zero rows.
			return suggestions == null ? 0 : suggestions.size();
		}

		@Override
		public final Object getItem(int index) {
			return suggestions.get(index);
		}

		@Override
		public final Filter getFilter() {
			Filter filter = new Filter() {

				@Override
				protected final FilterResults performFiltering(
						CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					// A null constraint returns empty results (values null, count 0).
					// publishResults then keeps the old lists and invalidates the dropdown.
					if (constraint != null) {
						String value = constraint.toString();
						// Runs on the filter's worker thread and blocks on the network. The
						// lists are handed to publishResults, which assigns them.
						ArrayList<String> list = fetchSuggestions(value);

						// Both lists travel in one array so they reach the UI thread together.
						// fetchedReferences is read on the same worker thread right after
						// fetchSuggestions set it.
						filterResults.values = new Object[] { list, fetchedReferences };
						filterResults.count = list.size();
					}

					return filterResults;
				}

				@Override
				protected final void publishResults(CharSequence constraint,
						FilterResults results) {
					// Runs on the UI thread. A positive count refreshes the rows; anything else
					// invalidates the data so the dropdown hides.
					if (results != null && results.values != null) {
						Object[] lists = (Object[]) results.values;
						suggestions = (ArrayList<String>) lists[0];
						// This writes the outer view's references field, which onItemClick reads.
						references = (ArrayList<String>) lists[1];
					}
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
			return filter;
		}

		/**
		 * Returns null when the URL or connection fails or the body is empty. Otherwise it returns
		 * the parsed descriptions and, as a side effect, stores the matching references in
		 * fetchedReferences.
		 */
		private ArrayList<String> fetchSuggestions(String key) {
			ArrayList<String> resultList = null;

			HttpURLConnection conn = null;
			StringBuilder jsonResults = new StringBuilder();
			try {
				String url = buildUrl("/autocomplete", "input", key);
				URL urlObj = new URL(url);
				Logger.logDebug("AddressACTextView", "query suggestions url:"+url);
				conn = (HttpURLConnection) urlObj.openConnection();
				// The response is decoded with the platform default charset, because no charset is
				// given to the reader.
				InputStreamReader in = new InputStreamReader(conn.getInputStream());
				// Load the results into a StringBuilder
				int read;
				char[] buff = new char[1024];
				// Reads in 1024-char chunks, appending only the count actually read, until read
				// returns -1.
				while ((read = in.read(buff)) != -1) {
					jsonResults.append(buff, 0, read);
				}
			} catch (MalformedURLException e) {
				Log.e("AddressACTextView", "Error processing Places API URL",
						e);
				return resultList;
			} catch (IOException e) {
				Log.e("AddressACTextView", "Error connecting to Places API",
						e);
				return resultList;
			} finally {
				// The finally block disconnects on the success path and after both early returns.
				if (conn != null) {
					conn.disconnect();
				}
			}
			
			// An empty body leaves resultList null and fetchedReferences unchanged.
			if (!TextUtils.isEmpty(jsonResults)) {
				SuggestionParser parser = new SuggestionParser();
				parser.parse(jsonResults.toString());
				resultList = parser.descriptions;
				fetchedReferences = parser.refs;
			}
			
			return resultList;
		
	}

	}
	
	/**
	 * Fills descriptions and refs together. A prediction is added to both lists
	 * only after both of its fields are read, so the lists always stay the same length. A JSON
	 * error keeps the entries read before it.
	 */
	private final class SuggestionParser {
		
		public ArrayList<String> descriptions;
		public ArrayList<String> refs;
		
		/**
		 * Each call replaces both lists with new ones, so results from an earlier parse are never
		 * mixed in.
		 */
		public final void parse(String resultJson) {
			Logger.logDebug("AddressACTextView", "<<< parse suggestion data");
			descriptions = new ArrayList<String>();
			refs = new ArrayList<String>();
			try {
				Logger.logVerbose("AddressACTextView", ">>>>>>>>>>"+resultJson+"<<<<<<<<<<");
				// The top-level object must hold a "predictions" array. If it does not, the
				// JSONException leaves both lists empty.
				JSONArray predsJsonArray = new JSONObject(resultJson)
						.getJSONArray("predictions");
				for (int i = 0; i < predsJsonArray.length(); i++) {
					String name =  predsJsonArray.getJSONObject(i)
							.getString("description");
					String ref = predsJsonArray.getJSONObject(i).getString("reference");
					descriptions.add(name);
					refs.add(ref);
				}
			} catch (JSONException e) {
				Logger.logErrorWithException("AddressACTextView", 
										"Cannot process JSON results", e);
			}
		}
	}
}
