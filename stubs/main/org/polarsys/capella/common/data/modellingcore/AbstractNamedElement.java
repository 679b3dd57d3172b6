package org.polarsys.capella.common.data.modellingcore;

import org.eclipse.emf.ecore.EObject;

/**
 * Stand-in for the Capella named model element, which no registry serves: only the member this
 * plug-in calls. Capella brings the real one.
 */
public interface AbstractNamedElement extends EObject {

	String getName();
}
