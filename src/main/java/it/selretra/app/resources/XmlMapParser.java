/*
 * Reads the place_category XML resource into a string map by walking pull-parser events: a map tag
 * creates the map, an entry tag's key attribute starts a pair, text inside it becomes the value,
 * and the closing entry tag stores the pair. Errors yield null, not a partial map.
 */
package it.selretra.app.resources;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

import it.selretra.app.R;
import it.selretra.app.util.Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class XmlMapParser {
	
	public static Map<String, String> parseMap(Context context) {
		
		Map<String, String> map = null;
		XmlResourceParser parser = context.getResources().getXml(R.xml.place_category);
		
		try {
			
			String key = null, value = null;
			
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				if (eventType == XmlPullParser.START_DOCUMENT) {
					
					Logger.logDebug("HashMapResourceParser", "Start document");
				
				} else if (eventType == XmlPullParser.START_TAG) {
					
					if (parser.getName().equals("map")) {
						// linked="true" keeps entries in document order.
						map = parser.getAttributeBooleanValue(null, "linked", false) ? new LinkedHashMap<String, String>() : new HashMap<String, String>();
					}
					
					else if (parser.getName().equals("entry")) {
						key = parser.getAttributeValue(null, "key");
						// An entry without a key attribute rejects the whole resource.
						if (null == key) {
							parser.close();
							return null;
						}
					}
					
				} else if (eventType == XmlPullParser.END_TAG) {
					
					if (parser.getName().equals("entry")) {
						// Empty keys are skipped, and an entry with no text stores null. A keyed
						// entry before the map tag throws here, so null is returned.
						if (!TextUtils.isEmpty(key)) {
							map.put(key, value);
						}
						key = null;
						value = null;
					}
					
				} else if (eventType == XmlPullParser.TEXT && null != key) {
					value = parser.getText();
				}
				
				eventType = parser.next();
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			map = null;
		} finally {
			parser.close();
		}
		
		return map;

	}
	
}
