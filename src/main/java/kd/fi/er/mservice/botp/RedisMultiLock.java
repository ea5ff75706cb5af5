/*
 * Locks source bill ids by setting a mark for each id in the er_cas_wb region of the shared cache
 * through ErCacheUtils, and unlocks by removing those marks. A conflict is reported by throwing
 * KDBizException naming the bill id, so lock either returns true or throws.
 */
package kd.fi.er.mservice.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;

/**
 * 使用redis锁
 */
public class RedisMultiLock implements IMultiLock {

    @Override
    public boolean lock(Map<String, Set<Long>> sourceIds) {
        // The HashSet drops ids repeated across entity names, so each id is checked and marked
        // once.
        Set<Long> set = new HashSet<>(getSourceIds(sourceIds));
        List<Long> successLocks = new ArrayList<>(set.size());
        Iterator<Long> idIterator = set.iterator();

        Long id;
        while(idIterator.hasNext()) {
            id = idIterator.next();
            // First pass: if any id already carries a mark, the call throws before marking
            // anything.
            if (StringUtils.isNotEmpty((CharSequence) ErCacheUtils.get("er_cas_wb", String.valueOf(id), String.class))) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前单据%1s正在进行退款退票操作，请稍后操作。", "MutiLock_0", "fi-er-mservice", new Object[0]), id.toString()));
            }
        }

        idIterator = set.iterator();

        // Marks each id only if no other caller marked it after the first pass; the check and the
        // mark are one step. On a conflict, only the ids this call already marked are released.
        while(idIterator.hasNext()) {
            id = idIterator.next();
            if (!ErCacheUtils.putIfAbsent("er_cas_wb", String.valueOf(id), "1")) {
                this.unlock(successLocks);
                throw new KDBizException(String.format(ResManager.loadKDString("当前单据%1s正在进行退款退票操作，请稍后操作。", "MutiLock_0", "fi-er-mservice", new Object[0]), id.toString()));
            }

            successLocks.add(id);
        }

        return true;
    }

    @Override
    public void unlock(Map<String, Set<Long>> sourceIds) {
        // Removes the mark for every id in the map without checking who set it, so it pairs with a
        // lock call on the same map that returned true.
        this.unlock(this.getSourceIds(sourceIds));
    }

    private void unlock(List<Long> list) {
        Iterator<Long> idIterator = list.iterator();

        while(idIterator.hasNext()) {
            Long id = idIterator.next();
            ErCacheUtils.remove("er_cas_wb", String.valueOf(id));
        }

    }
}
