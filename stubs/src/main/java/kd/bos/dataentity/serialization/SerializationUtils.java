/* Stand-in for the host platform (stubs/): JSON text of objects, a DynamicObject as its values (a ref as its id). */
package kd.bos.dataentity.serialization;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Writes pretty JSON that keeps nulls. Beforehand it turns DynamicObjects into maps of raw values
 * with refs as ids, converts maps, collections and object arrays recursively, and turns a QFilter
 * into its text.
 */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Maps and lists in place of DynamicObjects, recursively. */
    public static Object plain(Object value) {
        if (value instanceof kd.bos.orm.query.QFilter) {
            return value.toString();
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            obj.getDynamicObjectType().getProperties().keySet().forEach(k -> map.put(k, plain(obj.getRaw(k))));
            return map;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Collection || value != null && value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
            List<Object> list = new ArrayList<>();
            if (value instanceof Collection) {
                ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(plain(Array.get(value, i)));
                }
            }
            return list;
        }
        return value;
    }
}
