// Stand-in for the application server's transaction API: no transaction is ever active here.
package weblogic.transaction;

import javax.transaction.Transaction;

public class TransactionHelper {
    private static final TransactionHelper HELPER = new TransactionHelper();

    public static TransactionHelper getTransactionHelper() {
        return HELPER;
    }

    public Transaction getTransaction() {
        return null;
    }
}
