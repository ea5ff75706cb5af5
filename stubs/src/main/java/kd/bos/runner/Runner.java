/*
 * Stand-in for the host platform (stubs/): the start. It plays the platform's part and no more:
 * opens the database (-Ddb.url), creates the tables, runs the given SQL files (seed data), calls
 * one public method of one of the module's classes with its arguments and prints the returned
 * value as JSON.
 *
 *   Runner [--sql seed.sql]... class method [arg]...
 *
 * A String parameter takes the argument as it is; any other takes it as JSON, whole numbers
 * as Long, as the platform passes ids.
 */
package kd.bos.runner;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.serialization.SerializationUtils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class Runner {
    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        DB.getConnection();
        while (!rest.isEmpty() && rest.get(0).equals("--sql")) {
            rest.remove(0);
            DB.execute(DBRoute.of("er"), "RUNSCRIPT FROM '" + rest.remove(0).replace("'", "''") + "' CHARSET 'UTF-8'");
        }
        Class<?> type = Class.forName(rest.remove(0));
        String methodName = rest.remove(0);
        Method method = Arrays.stream(type.getMethods())
                .filter(m -> m.getName().equals(methodName) && m.getParameterCount() == rest.size())
                .findFirst().orElseThrow(() -> new NoSuchMethodException(methodName + " with " + rest.size() + " arguments"));
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = types[i] == String.class ? rest.get(i) : toLong(JSON.parseObject(rest.get(i), types[i]));
        }
        Object result = method.invoke(type.getDeclaredConstructor().newInstance(), values);
        System.out.println(SerializationUtils.toJsonString(result));
        System.exit(0);
    }

    /** Whole numbers inside maps and lists become Long, as the platform passes ids. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object toLong(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map) {
            ((Map) value).replaceAll((k, v) -> toLong(v));
        } else if (value instanceof List) {
            ((List) value).replaceAll(Runner::toLong);
        }
        return value;
    }
}
