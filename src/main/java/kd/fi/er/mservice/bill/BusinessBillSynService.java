package kd.fi.er.mservice.bill;

/**
 * A service other modules call to write their results back into expense bills (e.g. the cash
 * module after paying, the payables module after settling).
 */
public interface BusinessBillSynService {

    /**
     * Writes the given parameter back into the expense bills it names.
     *
     * @param synParam the caller's parameter, in the form the implementation documents
     * @return the implementation's result
     */
    Object execute(Object synParam);
}
