package kd.fi.er.common;

/**
 * Plain objects of the bill conversion (BOTP) links between expense bills.
 */
public class BotpPO {

    /** The entity (and its table) of a bill in a link. */
    public static class TableDefine {
        private final String entityKey;
        private final Long tableId;

        public TableDefine(String entityKey, Long tableId) {
            this.entityKey = entityKey;
            this.tableId = tableId;
        }

        /** The entity number. */
        public String getEntityKey() {
            return entityKey;
        }

        /**
         * The table id from t_meta_entityinfo (ftableid) of the entity.
         */
        public Long getTableId() {
            return tableId;
        }
    }

    /** A bill directly downstream of another one. */
    public static class downNodeBill {
        private final TableDefine tableDefine;
        private final Long pk;

        /**
         * Filled from a tracker row: the target's entity and table, and the target bill id
         * (ftbillid).
         */
        public downNodeBill(TableDefine tableDefine, Long pk) {
            this.tableDefine = tableDefine;
            this.pk = pk;
        }

        /** The entity of the downstream bill. */
        public TableDefine getTableDefine() {
            return tableDefine;
        }

        /** The id of the downstream bill. */
        public Long getPk() {
            // The target bill id of the tracker row.
            return pk;
        }
    }
}
