package org.eclipse.sirius.business.api.session;

import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * Stand-in for the Sirius session type, which no registry serves: only the member this plug-in
 * calls. Capella brings the real one.
 */
public interface Session {

	TransactionalEditingDomain getTransactionalEditingDomain();
}
