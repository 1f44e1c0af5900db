/*
 * Converts a column description map into a BoAttributePo. parseBoAttr creates the object and sets
 * code and field name, then setPoAttrs copies the remaining settings and normalizes data types,
 * lengths and precision.
 */
package com.lc.ibps.base.bo.util;

import com.lc.ibps.base.bo.persistence.entity.BoAttributePo;
import com.lc.ibps.base.core.util.MapUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoDefUtil {
	protected static final Logger logger = LoggerFactory.getLogger(BoDefUtil.class);
	public static void setPoAttrs(Map<String, Object> columnJson,BoAttributePo po){
		po.setName(MapUtil.getString(columnJson, "name"));
		po.setDesc(MapUtil.getString(columnJson, "desc"));
		po.setDefValue(MapUtil.getString(columnJson, "defValue"));
		po.setType("base");
		String dataType=MapUtil.getString(columnJson, "dataType");
		po.setDataType(dataType);
		// Timestamp, datetime, date and time all become "date"; number, numeric and int become
		// "number".
		if ("timestamp".equals(dataType) || "datetime".equals(dataType)|| "date".equals(dataType)|| "time".equals(dataType)) {
			po.setDataType("date");
		} else if("number".equals(dataType)  || "numeric".equals(dataType) || "int".equals(dataType)){
			po.setDataType("number");
		} 
		int attrLength = MapUtil.get(columnJson, "attrLength", Integer.class, 0);
		int precision = MapUtil.get(columnJson, "precision", Integer.class, 0);
		
		// Tests the raw dataType, not the normalized one, so "int" or "numeric" get no length or
		// precision. For example, "varchar" with attrLength 0 gets 200, and "number" with
		// precision -2 gets length 18 and precision 0.
		if ("varchar".equals(dataType)) {
			if (attrLength <= 0) {
				attrLength = 200;
			}
			po.setAttrLength(attrLength);
		} else if ("number".equals(dataType)) {
			
			if (attrLength <= 0) {
				attrLength = 18;
			}
			po.setAttrLength(attrLength);

			if (precision < 0) {
				precision = 0;
			}
          po.setPrecision(precision);
          
		}
		po.setFormat(MapUtil.getString(columnJson, "format"));
		po.setIsNull(MapUtil.getString(columnJson, "isNull","Y",true));
		po.setIsIndex(MapUtil.getString(columnJson, "isIndex",  "N",false));
		po.setId(MapUtil.getString(columnJson, "id",null));
		po.setDefId(MapUtil.getString(columnJson, "defId",null));
	}
	public static BoAttributePo parseBoAttr(Map<String, Object> columnJson) {
		// A null map yields null rather than an empty object.
		if(columnJson==null){
			return null;
		}
		BoAttributePo po=new BoAttributePo();
		po.setCode(MapUtil.getString(columnJson, "code"));
		po.setFieldName(MapUtil.getString(columnJson, "fieldName"));
		setPoAttrs(columnJson, po);
		return po;
		
	}

	
	
	
}
