/*
 * Holds one business data record as a tree of ordered maps and json-smart arrays, addressed by
 * dotted paths with bracket indexes. Every path first goes through parse, which drops a leading
 * main-object code and splits names from indexes. get and removeKeyAndValue turn those tokens into
 * a bracket JsonPath through toJsonPath. set walks the tokens itself with child and put, so it can
 * create missing levels. The data map is guarded by lock, while the ext attributes are guarded by
 * their own map. Set boDef before setData or any path call, because both read its code.
 */
package com.lc.ibps.base.bo.model;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonSmartMappingProvider;
import com.lc.ibps.base.bo.constants.DataFormat;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

/**
 * 业务对象数据模型：一条业务数据（主对象的扁平 JSON，子对象按子对象编码存放）及其定义与扩展信息。
 * <p>
 * 数据用 JsonPath（json-smart）读写，路径如 "version"、"items[1].no"，前缀 "&lt;主对象编码&gt;." 可省略；
 * 一对多子数据读出为 {@link JSONArray}。数据读写线程安全。
 */
public class DataObjectModel {

	/**
	 * The json-smart providers let JsonPath work directly on the LinkedHashMap and JSONArray
	 * values kept here. SUPPRESS_EXCEPTIONS makes a read of a missing path give null instead of
	 * throwing.
	 */
	private static final Configuration JSON_PATH_CONF = Configuration.builder()
			.jsonProvider(new JsonSmartJsonProvider())
			.mappingProvider(new JsonSmartMappingProvider())
			.options(Option.SUPPRESS_EXCEPTIONS)
			.build();

	/**
	 * Guards the data map, including its replacement in setData. setDataObjects also takes each
	 * child model's own lock while copying that child's data.
	 */
	private final Object lock = new Object();
	private Map<String, Object> data = new LinkedHashMap<String, Object>();

	private String id;
	private String defId;
	private BoDefPo boDef;
	private String saveType;
	private String dataType;
	private String attrName;
	private String operationMode;
	private String formOptions;
	private int version;
	private int pageVersion;
	private Long timestamp;
	private Date createTime;
	private boolean controlTransferEnabled;
	private final Map<String, Object> extAttr = new HashMap<String, Object>();

	/**
	 * 路径上的值，路径不存在时为 null。
	 */
	public Object get(String path) {
		synchronized (lock) {
			List<Object> tokens = parse(path);
			// A blank path or the bare main code gives no tokens. The live data map itself is then
			// returned, not a copy.
			if (tokens.isEmpty()) {
				return data;
			}
			// Example: "items[1].no" is read as $['items'][1]['no'].
			return JsonPath.using(JSON_PATH_CONF).parse(data).read(toJsonPath(tokens));
		}
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public void set(String path, Object value) {
		set(path, value, false);
	}

	/**
	 * 写入路径上的值，缺少的上级对象或数组随之创建。
	 *
	 * @param existOnly 为 true 时仅在路径已存在时写入
	 */
	public void set(String path, Object value, boolean existOnly) {
		synchronized (lock) {
			List<Object> tokens = parse(path);
			if (tokens.isEmpty()) {
				return;
			}
			Object container = data;
			// Walks every token except the last one. Each missing level is created as a JSONArray
			// when the next token is an index, and as an ordered map otherwise. Example: on empty
			// data, "items[1].no" creates items as an array, put pads it to [null, {}], and no is
			// written into that map.
			for (int i = 0; i < tokens.size() - 1; i++) {
				Object child = child(container, tokens.get(i));
				// A scalar found mid-path counts as missing and is replaced by a new container,
				// unless existOnly is set.
				if (!(child instanceof Map) && !(child instanceof List)) {
					if (existOnly) {
						return;
					}
					child = tokens.get(i + 1) instanceof Integer ? new JSONArray() : new LinkedHashMap<String, Object>();
					put(container, tokens.get(i), child);
				}
				container = child;
			}
			Object last = tokens.get(tokens.size() - 1);
			// child also returns null for a key that holds null, so existOnly skips that key as it
			// would an absent one.
			if (existOnly && child(container, last) == null) {
				return;
			}
			// toJson copies maps and collections into json-smart form, so later changes to the
			// caller's object do not reach the data.
			put(container, last, toJson(value));
		}
	}

	/**
	 * 删除路径上的属性或数组元素（数组随之前移）。
	 *
	 * @param keepNull 为 true 时只把值置为 null，不删除属性或元素
	 */
	public void removeKeyAndValue(String path, boolean keepNull) {
		synchronized (lock) {
			List<Object> tokens = parse(path);
			if (tokens.isEmpty()) {
				return;
			}
			// JsonPath's parse of this Map wraps it rather than copying it, so set and delete
			// change the data map in place.
			DocumentContext context = JsonPath.using(JSON_PATH_CONF).parse(data);
			if (keepNull) {
				context.set(toJsonPath(tokens), null);
			} else {
				context.delete(toJsonPath(tokens));
			}
		}
	}

	/**
	 * 全部数据：主对象的 JSON 文本。
	 */
	public String getData() {
		synchronized (lock) {
			return JacksonUtil.toJsonString(data);
		}
	}

	/**
	 * 设置数据；也接受以主对象编码包装的形式 {"&lt;code&gt;": 对象或其 JSON 文本}。
	 */
	@SuppressWarnings("unchecked")
	public void setData(String json) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (StringUtil.isNotBlank(json)) {
			// The cast requires the JSON text to be an object. Parsing runs outside the lock, and
			// only the final swap is locked.
			map = (Map<String, Object>) JsonPath.using(JSON_PATH_CONF).parse(json).json();
			String code = boDef == null ? null : boDef.getCode();
			// Unwrapping happens only when the object has exactly one key and that key equals the
			// main code. Example: with code order, {"order":"{\"no\":\"A1\"}"} becomes
			// {"no":"A1"}, while {"no":"A1"} is kept as it is.
			Object wrapped = code != null && map.size() == 1 ? map.get(code) : null;
			if (wrapped instanceof String && ((String) wrapped).trim().startsWith("{")) {
				wrapped = JsonPath.using(JSON_PATH_CONF).parse((String) wrapped).json();
			}
			if (wrapped instanceof Map) {
				map = (Map<String, Object>) wrapped;
			}
		}
		synchronized (lock) {
			this.data = map;
		}
	}

	/**
	 * 以主对象编码为键的数据：{&lt;code&gt;: 主对象数据（可修改，即本模型的数据）}。
	 */
	public Map<String, Object> instData2Map() {
		synchronized (lock) {
			Map<String, Object> map = new HashMap<String, Object>();
			// With no definition set, the entry's key is null, which HashMap accepts.
			map.put(boDef == null ? null : boDef.getCode(), data);
			return map;
		}
	}

	public boolean isEmpty() {
		synchronized (lock) {
			return data.isEmpty();
		}
	}

	/**
	 * 路径所指的子对象定义，如 "items"、"order.items[0].parts"；没有时为 null。
	 */
	public BoDefPo getSubBoDefByPath(String path) {
		BoDefPo def = null;
		// Indexes are skipped. Each name is looked up under the definition found so far through
		// getSubDef, which also searches deeper levels. Example: "items[0].parts" resolves items
		// under boDef, then parts under items. A blank path or the bare main code has no tokens
		// and gives null.
		for (Object token : parse(path)) {
			if (token instanceof Integer) {
				continue;
			}
			BoDefPo parent = def == null ? boDef : def;
			def = parent == null ? null : parent.getSubDef((String) token);
			if (def == null) {
				return null;
			}
		}
		return def;
	}

	/**
	 * 把子数据模型列表写回路径。
	 */
	public void setDataObjects(String path, List<DataObjectModel> models) {
		// Each child's data is deep-copied by toJson under that child's lock, so the array shares
		// no maps with the child models. set then takes this model's lock.
		JSONArray array = new JSONArray();
		for (DataObjectModel model : models) {
			synchronized (model.lock) {
				array.add(toJson(model.data));
			}
		}
		set(path, array);
	}

	/**
	 * 路径拆为属性名与数组下标，去掉开头的主对象编码。
	 */
	private List<Object> parse(String path) {
		List<Object> tokens = new ArrayList<Object>();
		if (StringUtil.isBlank(path)) {
			return tokens;
		}
		String code = boDef == null ? null : boDef.getCode();
		String p = path.trim();
		if (code != null && p.equals(code)) {
			return tokens;
		}
		if (code != null && p.startsWith(code + ".")) {
			p = p.substring(code.length() + 1);
		}
		// Example: with code order, "order.items[2].no" becomes ["items", 2, "no"], and "a[1][2]"
		// becomes ["a", 1, 2]. A segment such as "[0]" adds only the index.
		for (String segment : p.split("\\.")) {
			int bracket = segment.indexOf('[');
			String name = bracket < 0 ? segment : segment.substring(0, bracket);
			if (!name.isEmpty()) {
				tokens.add(name);
			}
			while (bracket >= 0) {
				int end = segment.indexOf(']', bracket);
				// The text between brackets is trimmed and read with Integer.valueOf, so a
				// non-numeric index throws NumberFormatException.
				tokens.add(Integer.valueOf(segment.substring(bracket + 1, end).trim()));
				bracket = segment.indexOf('[', end);
			}
		}
		return tokens;
	}

	private String toJsonPath(List<Object> tokens) {
		StringBuilder jsonPath = new StringBuilder("$");
		for (Object token : tokens) {
			if (token instanceof Integer) {
				jsonPath.append('[').append(token).append(']');
			} else {
				// Names use quoted bracket form with single quotes escaped, so a name with spaces
				// or other non-identifier characters still forms a valid path.
				jsonPath.append("['").append(((String) token).replace("'", "\\'")).append("']");
			}
		}
		return jsonPath.toString();
	}

	@SuppressWarnings("unchecked")
	private Object child(Object container, Object token) {
		// Only a map with a name, or a list with an index, yields a child. Any other pairing gives
		// null, and so does an index at or past the end.
		if (container instanceof Map && token instanceof String) {
			return ((Map<String, Object>) container).get(token);
		}
		if (container instanceof List && token instanceof Integer) {
			List<Object> list = (List<Object>) container;
			int index = (Integer) token;
			return index < list.size() ? list.get(index) : null;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void put(Object container, Object token, Object value) {
		// A map takes any token through toString, so an index token becomes a text key such as
		// "1".
		if (container instanceof Map) {
			((Map<String, Object>) container).put(token.toString(), value);
		} else if (container instanceof List && token instanceof Integer) {
			List<Object> list = (List<Object>) container;
			int index = (Integer) token;
			// Pads with nulls up to the index so list.set does not throw. Writing index 3 into an
			// empty list gives [null, null, null, value].
			while (list.size() <= index) {
				list.add(null);
			}
			list.set(index, value);
		}
	}

	/**
	 * 对象转为 json-smart 的结构：Map 为有序 Map，集合与数组为 JSONArray。
	 */
	@SuppressWarnings("unchecked")
	private static Object toJson(Object value) {
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
				map.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
			}
			return map;
		}
		// A primitive array such as int[] is not an Object[], so it passes through unchanged, as
		// scalars do.
		if (value instanceof Collection || value instanceof Object[]) {
			JSONArray array = new JSONArray();
			for (Object item : value instanceof Collection ? (Collection<Object>) value : java.util.Arrays.asList((Object[]) value)) {
				array.add(toJson(item));
			}
			return array;
		}
		return value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public BoDefPo getBoDef() {
		return boDef;
	}

	public void setBoDef(BoDefPo boDef) {
		this.boDef = boDef;
	}

	public String getSaveType() {
		return saveType;
	}

	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}

	/**
	 * 数据格式：设定的格式，否则为定义的数据格式（默认 json）。
	 */
	public String getDataType() {
		if (StringUtil.isNotBlank(dataType)) {
			return dataType;
		}
		// With neither a set value nor a definition, this falls back to the JACKSON format value.
		// With a definition, BoDefPo.getDataFormat supplies its own default.
		return boDef == null ? DataFormat.JACKSON.value() : boDef.getDataFormat();
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getOperationMode() {
		return operationMode;
	}

	public void setOperationMode(String operationMode) {
		this.operationMode = operationMode;
	}

	public String getFormOptions() {
		return formOptions;
	}

	public void setFormOptions(String formOptions) {
		this.formOptions = formOptions;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getPageVersion() {
		return pageVersion;
	}

	public void setPageVersion(int pageVersion) {
		this.pageVersion = pageVersion;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public boolean isControlTransferEnabled() {
		return controlTransferEnabled;
	}

	public void setControlTransferEnabled(boolean controlTransferEnabled) {
		this.controlTransferEnabled = controlTransferEnabled;
	}

	public String getTenantId() {
		return getExtAttr("tenantId");
	}

	public void setTenantId(String tenantId) {
		setExtAttr("tenantId", tenantId);
	}

	public String getCurUserId() {
		return getExtAttr("userId");
	}

	public void setCurUserId(String userId) {
		setExtAttr("userId", userId);
	}

	public String getOptIp() {
		return getExtAttr("ip");
	}

	public void setOptIp(String ip) {
		setExtAttr("ip", ip);
	}

	public String getDataStatus() {
		return getExtAttr("dataStatus");
	}

	public void setDataStatus(String dataStatus) {
		setExtAttr("dataStatus", dataStatus);
	}

	private String getExtAttr(String key) {
		// extAttr is its own monitor, separate from lock, so these accessors do not wait on data
		// operations.
		synchronized (extAttr) {
			Object value = extAttr.get(key);
			return value == null ? null : value.toString();
		}
	}

	private void setExtAttr(String key, Object value) {
		synchronized (extAttr) {
			extAttr.put(key, value);
		}
	}
}
