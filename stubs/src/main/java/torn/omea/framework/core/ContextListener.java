// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

public interface ContextListener {

    void transactionCommited(TransactionNotice notice);

    void contextOpened();

    void contextClosed();
}
