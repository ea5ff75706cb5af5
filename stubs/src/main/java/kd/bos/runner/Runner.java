/*
 * Stand-in for the host platform (stubs/): the start. It plays the platform's part and no more:
 * opens the database (-Ddb.url), creates the tables, runs the given SQL files (seed data), calls
 * one public method of one of the module's classes with its arguments and prints the returned
 * value as JSON. --view opens the saved bill in a PC (or mobile) view under the page id first,
 * and what each view showed (notifications, opened forms, page cache) is printed after the value.
 * A seed file runs on route er's database, or on the named route's with route:seed.sql (e.g.
 * sys:seed.sql, for a route given its own database by -Ddb.url.sys=...). Before it exits, the
 * runner waits for the background tasks (ThreadService, ThreadPools) while the database is open.
 *
 *   Runner [--sql [route:]seed.sql]... [--view pageId entity billId [mobile]]... class method [arg]...
 *
 * A String parameter takes the argument as it is; any other takes it as JSON, whole numbers
 * as Long, as the platform passes ids. Inside the JSON, an object {"@type": class, ...} becomes
 * that class (read by fastjson), and {"@load": entity, "ids": [...]} becomes the bills loaded
 * from the database as a DynamicObject[], as the platform hands loaded bills to a service.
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
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

public class Runner {
    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        DB.getConnection();
        while (!rest.isEmpty() && rest.get(0).equals("--sql")) {
            rest.remove(0);
            String[] seed = rest.remove(0).split(":", 2);
            DB.execute(DBRoute.of(seed.length == 2 ? seed[0] : "er"), "RUNSCRIPT FROM '" + seed[seed.length - 1].replace("'", "''") + "' CHARSET 'UTF-8'");
        }
        List<FormView> views = new ArrayList<>();
        while (!rest.isEmpty() && rest.get(0).equals("--view")) {
            rest.remove(0);
            String pageId = rest.remove(0);
            String entity = rest.remove(0);
            Long billId = Long.valueOf(rest.remove(0));
            boolean mobile = !rest.isEmpty() && rest.get(0).equals("mobile") && rest.remove(0) != null;
            FormView view = SessionManager.getCurrent().openView(pageId, entity, mobile);
            view.getModel().load(billId);
            views.add(view);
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
        for (FormView view : views) {
            System.out.println(SerializationUtils.toJsonString(view.getShown()));
        }
        ThreadPools.awaitTasks();
        ThreadService.awaitTasks();
        System.exit(0);
    }

    /** Whole numbers inside maps and lists become Long, as the platform passes ids. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object toLong(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map && ((Map) value).get("@type") instanceof String) {
            try {
                Object typed = JSON.parseObject(JSON.toJSONString(value), Class.forName((String) ((Map) value).get("@type")));
                if (typed instanceof Map) {
                    ((Map) typed).remove("@type");
                    ((Map) typed).replaceAll((k, v) -> toLong(v));
                }
                return typed;
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (value instanceof Map && ((Map) value).get("@load") instanceof String) {
            Object[] ids = ((List) ((Map) value).get("ids")).stream().map(Runner::toLong).toArray();
            return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType((String) ((Map) value).get("@load")));
        }
        if (value instanceof Map) {
            ((Map) value).replaceAll((k, v) -> toLong(v));
        } else if (value instanceof List) {
            ((List) value).replaceAll(Runner::toLong);
        }
        return value;
    }
}
