/*
 * Contract for locking source bill ids that are grouped by entity name before a write-back. lock
 * and unlock take the same map, and the default method flattens it into one list of ids.
 */
package kd.fi.er.mservice.botp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public interface IMultiLock {
    String REGION = "er_cas_wb";

    boolean lock(Map<String, Set<Long>> sourceIds);

    void unlock(Map<String, Set<Long>> sourceIds);

    /**
     * Joins the id sets of every entry in order, and keeps an id that appears under more than one
     * key as often as it appears.
     */
    default List getSourceIds(Map<String, Set<Long>> map) {
        List<Long> list = new ArrayList<>(map.size());
        Iterator<Entry<String, Set<Long>>> entryIterator = map.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Entry<String, Set<Long>> entry = entryIterator.next();
            Iterator<Long> idIterator = entry.getValue().iterator();

            while(idIterator.hasNext()) {
                Long id = idIterator.next();
                list.add(id);
            }
        }

        return list;
    }
}
