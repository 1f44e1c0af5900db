/*
 * Wraps one shared, preconfigured ObjectMapper. Null or blank text counts as empty. getString and
 * isJsonObject swallow parse errors and answer null or false, while getDTOList, toMap and
 * toJsonString turn them into BaseException.
 */
package com.lc.ibps.base.core.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * JSON 工具，共用一个 Jackson ObjectMapper；日期按 yyyy-MM-dd HH:mm:ss（本地时区）读写。
 */
public class JacksonUtil {

	/**
	 * Reading ignores unknown properties, and beans without properties serialize as {}. Dates use
	 * this pattern and the JVM default time zone.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
			.setTimeZone(TimeZone.getDefault());

	/**
	 * JSON 对象中 key 的文本值；JSON 为空、无效或无此 key 时返回 null。
	 */
	public static String getString(String json, String key) {
		if (isEmpty(json)) {
			return null;
		}
		try {
			JsonNode node = MAPPER.readTree(json).get(key);
			if (node == null || node.isNull()) {
				return null;
			}
			// Scalars come back as text and objects or arrays as JSON. For {"a":{"b":1},"n":5},
			// the key a gives {"b":1} and the key n gives 5.
			return node.isValueNode() ? node.asText() : node.toString();
		} catch (JsonProcessingException e) {
			return null;
		}
	}

	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * 解析 JSON 数组；空文本返回空列表，无效 JSON 抛出 BaseException。
	 */
	public static <T> List<T> getDTOList(String json, Class<T> clazz) {
		if (isEmpty(json)) {
			return new ArrayList<>();
		}
		try {
			// With Object as the element type, JSON objects come back as Jackson's default maps.
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, clazz));
		} catch (JsonProcessingException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * 解析 JSON 对象为可修改的 Map；空文本返回 null，无效 JSON 抛出 BaseException。
	 */
	public static Map<String, Object> toMap(String json) {
		if (isEmpty(json)) {
			return null;
		}
		try {
			// Valid JSON that is not an object, such as [1], also ends in BaseException.
			return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
			});
		} catch (JsonProcessingException e) {
			throw new BaseException(e);
		}
	}

	public static boolean isEmpty(String json) {
		return json == null || json.isBlank();
	}

	public static boolean isJsonObject(String json) {
		if (isEmpty(json)) {
			return false;
		}
		try {
			// Arrays, scalars and invalid text all answer false.
			return MAPPER.readTree(json).isObject();
		} catch (JsonProcessingException e) {
			return false;
		}
	}
}
