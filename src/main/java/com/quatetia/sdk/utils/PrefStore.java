/*
 * Wraps one SharedPreferences file with typed get and save calls, reads a JSON config and a stored
 * string from it, and keeps per-prefix JSON arrays of orders. Every accessor opens the file
 * through ActivityHolder's context, except saveFloatMenuPosition, which takes its own context.
 * saveOrder, removeOrder and getOrders share the key formed by appending "order_list" to the given
 * prefix, so they see the same list only when given the same prefix. Writes use apply, which
 * updates memory at once and writes to disk later.
 */
package com.quatetia.sdk.utils;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quatetia.sdk.core.ActivityHolder;

public class PrefStore {

	public static void saveString(String key, String value) {
		ActivityHolder.getContext().getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE).edit()
				.putString(key, value).apply();
	}

	public static String getString(String key, String defaultValue) {
		return ActivityHolder.getContext().getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.getString(key, defaultValue);
	}

	public static void saveInt(String key, int value) {
		ActivityHolder.getContext().getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE).edit()
				.putInt(key, value).apply();
	}

	public static int getInt(String key, int defaultValue) {
		return ActivityHolder.getContext().getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.getInt(key, defaultValue);
	}

	public static long getLong(String key, long defaultValue) {
		return ActivityHolder.getContext().getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.getLong(key, defaultValue);
	}

	public static void saveLong(String key, long value) {
		ActivityHolder.getContext().getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE).edit()
				.putLong(key, value).apply();
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return ActivityHolder.getContext().getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE)
				.getBoolean(key, defaultValue);
	}

	public static void saveBoolean(String key, boolean value) {
		ActivityHolder.getContext().getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE).edit()
				.putBoolean(key, value).apply();
	}

	/**
	 * The config is a JSON object stored as a string. A missing config, invalid JSON or a missing
	 * key each give null, and any other value comes back through toString, so 5 returns "5".
	 */
	public static String getConfigValue(String key) {
		String config = getString("agqrasldfserwe", null);
		String value = null;
		if (config != null) {
			JSONObject confJSON;
			try {
				confJSON = new JSONObject(config);
				value = confJSON.get(key).toString();
			} catch (JSONException ignore) {
			}
		}
		return value;
	}

	public static String getStoredString() {
		return getString("adsadas123123", null);
	}

	public static void saveOrder(String lastOrderID, JSONObject orderInfo) {
		String orderListString = PrefStore.getString(lastOrderID + "order_list", null);
		JSONArray orderList = new JSONArray();

		// With no stored list, processing starts from an empty array.
		if (orderListString == null) {
			orderListString = orderList.toString();
		}

		try {
			JSONArray orderListToChange = new JSONArray(orderListString);
			for (int i = 0; i < orderListToChange.length(); i++) {
				JSONObject orderInfoFromList = (JSONObject) orderListToChange.getJSONObject(i);
				// Values are compared with equals, so an orderId stored as the number 12 does not
				// match the string "12".
				if (orderInfoFromList.get("orderId").equals(orderInfo.get("orderId"))) {
					// The matching entry is removed in place from JSONArray's private values list
					// by reflection; the loop stops at the first match, so only one earlier copy
					// is dropped.
					Field valuesField = JSONArray.class.getDeclaredField("values");
					valuesField.setAccessible(true);
					List<Object> values = (List<Object>) valuesField.get(orderListToChange);
					values.remove(i);
					break;
				}
			}
			// A seconds timestamp is added, and the entry is appended, so re-saving an order moves
			// it to the end.
			orderInfo.put("time", System.currentTimeMillis() / 1000);
			orderListToChange.put(orderInfo);
			PrefStore.saveString(lastOrderID + "order_list", orderListToChange.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}

	public static void removeOrder(String lastOrderID, String orderID) {
		try {
			List<Object> reorganizedOrderList = new ArrayList<Object>();
			String orderListString = PrefStore.getString(lastOrderID + "order_list", null);
			if (orderListString != null) {
				JSONArray orderList = new JSONArray(orderListString);
				for (int j = 0; j < orderList.length(); j++) {
					// Keeps every entry whose orderId differs. An entry without orderId makes
					// getString throw, and then nothing is saved.
					if (!orderID.equals(((JSONObject) orderList.get(j)).getString("orderId"))) {
						reorganizedOrderList.add(orderList.get(j));
					}
				}
				orderList = new JSONArray(reorganizedOrderList);
				PrefStore.saveString(lastOrderID + "order_list", orderList.toString());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public static JSONArray getOrders(String lastOrderID) {
		String orderListString = PrefStore.getString(lastOrderID + "order_list", null);
		JSONArray orderList = new JSONArray();
		if (orderListString != null) {
			try {
				orderList = new JSONArray(orderListString);
			} catch (JSONException e) {
				// Stored text that isn't a valid array reads as an empty list.
				orderList = new JSONArray();
			}
		}
		return orderList;
	}

	public static void saveFloatMenuPosition(Context c, int originX, int originY) {
		// Writes to the same preferences file as the other accessors, but through the given
		// context.
		c.getSharedPreferences("qwradslfkjalser", Context.MODE_PRIVATE).edit()
				.putInt("FloatMenuOriginX", originX).putInt("FloatMenuOriginY", originY).apply();
	}
}
