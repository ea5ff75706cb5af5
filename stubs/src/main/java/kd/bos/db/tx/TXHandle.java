/* Stand-in for the host platform (stubs/): a transaction on every open database of DB; commits on close unless marked. */
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
        DB.beginTx();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DB.endTx(rollback);
    }
}
