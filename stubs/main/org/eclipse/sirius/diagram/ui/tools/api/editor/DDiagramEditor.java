package org.eclipse.sirius.diagram.ui.tools.api.editor;

import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.ui.IEditorPart;

/**
 * Stand-in for the Sirius diagram editor type, which no registry serves: only the member this
 * plug-in calls. Capella brings the real one.
 */
public interface DDiagramEditor extends IEditorPart {

	Session getSession();
}
