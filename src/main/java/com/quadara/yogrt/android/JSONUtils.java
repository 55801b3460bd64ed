/*
 * Routes all JSON conversion through one shared static Gson instance. Targets can be given by
 * Class or Type, and lists by their element class.
 */
package com.quadara.yogrt.android;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for json operation.
 *
 */
public class JSONUtils {

	/**
	 * Every method reuses this single instance, and Gson instances are thread-safe.
	 */
	private static Gson mGson = new Gson();
	
	public static <T> T fromJson(String json, Class<T> clazz) {
		return mGson.fromJson(json, clazz);
	}
	
	public static <T> T fromJson(String json, Type type) {
		return mGson.fromJson(json, type);
	}
	
	public static String toJson(Object object) {
		return mGson.toJson(object);
	}
	
	public static <T> List<T> toList(String json, Class<T> clazz) {
		// Builds List<clazz> at runtime because erasure means List.class carries no element type.
		// For example, clazz String yields List<String>, so elements are not left as generic maps.
		Type listType = TypeToken.getParameterized(List.class, clazz).getType();
        return mGson.fromJson(json, listType);
	}
	
	public static <T> List<T> fromJsonList(String jsonArr, Class<T> clazz) {
		List<T> results = new ArrayList<T>();
		// Unlike toList, this parses elements one by one. Input that is not a JSON array throws
		// IllegalStateException from getAsJsonArray.
		for (JsonElement element : new JsonParser().parse(jsonArr).getAsJsonArray()) {
			results.add(mGson.fromJson(element, clazz));
		}
		return results;
	}

}
