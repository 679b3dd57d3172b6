/*
 * Tracks the lifecycle of Sirius diagram editors in the workbench and ties each one's model to the
 * change logger. Each callback that acts first checks that the part is an editor with the Sirius
 * diagram editor id. It then appends a timestamped "Part <name> <event>" line plus a blank line to
 * LoggingHelper.logStr. Opening such an editor can prompt for a numeric ID, attaches the shared
 * CapellaEditorListener to the editor session's editing domain and writes the config, while
 * closing one saves the log. setCurrentPage covers an editor that is already active when the
 * listener is registered.
 */
package logging;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.sirius.diagram.ui.tools.api.editor.DDiagramEditor;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;

import util.LoggingHelper;

class CapellaModelEditorListener implements IPartListener2 {

    // Keeps no state of its own, so one instance serves every session.
    private static final CapellaEditorListener editorListener = new CapellaEditorListener();

    public CapellaModelEditorListener() {
        
    }

    @Override
    public void partActivated(IWorkbenchPartReference partRef) {
    	if ( partRef!= null && partRef instanceof IEditorReference && partRef.getId().equals("org.eclipse.sirius.diagram.ui.part.SiriusDiagramEditorID")) {
    		System.out.print("Capella Dashboard Editor activated!");
    		
    		LoggingHelper.logStr += String.valueOf(System.currentTimeMillis()) + LoggingHelper.separator + "Part " + partRef.getPartName() + " Activated" + "\n\n";
    	}
    }

    @Override
    public void partBroughtToTop(final IWorkbenchPartReference partReference) {

    }

    @Override
    public void partClosed(final IWorkbenchPartReference partReference) {    	
    	if ( partReference != null && partReference instanceof IEditorReference && partReference.getId().equals("org.eclipse.sirius.diagram.ui.part.SiriusDiagramEditorID")) {
    		LoggingHelper.logStr += String.valueOf(System.currentTimeMillis()) + LoggingHelper.separator + "Part " + partReference.getPartName()+ " Closed" + "\n\n";
    		// Closing a diagram editor is one of the points where the buffered log is written out.
    		LoggingHelper.saveLog();
    	}
   	
    }

    @Override
    public void partDeactivated(final IWorkbenchPartReference partReference) {
    	if ( partReference != null && partReference instanceof IEditorReference && partReference.getId().equals("org.eclipse.sirius.diagram.ui.part.SiriusDiagramEditorID")) {
    		LoggingHelper.logStr += String.valueOf(System.currentTimeMillis()) + LoggingHelper.separator + "Part " + partReference.getPartName() + " Deactivated" + "\n\n";
    	}
    }

    @Override
    public void partOpened(final IWorkbenchPartReference partReference) {	
    	if ( partReference != null && partReference instanceof IEditorReference && partReference.getId().equals("org.eclipse.sirius.diagram.ui.part.SiriusDiagramEditorID")) {
    		LoggingHelper.logStr += String.valueOf(System.currentTimeMillis()) + LoggingHelper.separator + "Part " + partReference.getPartName()+ " Openned" + "\n\n";
    		// The prompt repeats on each diagram editor open until an ID has been accepted.
    		if (!LoggingHelper.config.studentIDChecked) {
    			InputDialog idg = new InputDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Capella Analysis", "Enter your member ID", "", new IInputValidator(){
 				public String isValid(String studentID) {
 						// matches needs the whole string to be digits, so "0421" passes while
 						// "42a" and the empty string are rejected and OK stays disabled. Returning
 						// null means the input is valid.
 						if ( studentID.matches("[0-9]+") ) {
 							return null;
 						}
 					return "Invalid input. Please re-enter!";
 					}
 				});
    			
    			// open blocks until the user confirms or cancels the dialog.
    			int result = idg.open();
    			if ( result == Window.OK ) {
    				LoggingHelper.config.studentID = idg.getValue();
    				LoggingHelper.config.studentIDChecked = true;
    			} else if ( result == Window.CANCEL ) {
    				// Cancelling clears any ID and leaves the flag unset, so the next editor open
    				// asks again.
    				LoggingHelper.config.studentID = "";
    				LoggingHelper.config.studentIDChecked = false;
    			}
    		}
    		// setCapellaEditorListener
       	 	DDiagramEditor editor = ((DDiagramEditor) partReference.getPart(true));
    	    // The domain adds the shared listener only once, however often its editors open.
    	    editor.getSession().getTransactionalEditingDomain().addResourceSetListener(editorListener);
    	    
    	    // Runs on every open, whether or not the dialog was shown.
    	    LoggingHelper.serializeConfig();
    	}

    }

    @Override
    public void partHidden(final IWorkbenchPartReference partReference) {

    }

    @Override
    public void partVisible(final IWorkbenchPartReference partReference) {
    	if ( partReference!= null && partReference instanceof IEditorReference && partReference.getId().equals("org.eclipse.sirius.diagram.ui.part.SiriusDiagramEditorID")) {
    		System.out.print("Capella Dashboard Editor is visible!");
    		LoggingHelper.logStr += String.valueOf(System.currentTimeMillis()) + LoggingHelper.separator + "Part " + partReference.getPartName() + " Visible" + "\n\n";
    	}
    }

    @Override
    public void partInputChanged(final IWorkbenchPartReference partReference) {

    }

    /**
     * Does the open-time work for a page's active diagram editor: logs it as opened and attaches
     * the change listener. It neither prompts for an ID nor writes the config.
     */
    public void setCurrentPage(IWorkbenchPage currentPage) {
    	IWorkbenchPartReference partRef = currentPage.getActivePartReference();
    	if ( partRef != null && partRef instanceof IEditorReference && partRef.getId().equals("org.eclipse.sirius.diagram.ui.part.SiriusDiagramEditorID")) {
    		LoggingHelper.logStr += String.valueOf(System.currentTimeMillis()) + LoggingHelper.separator + "Part " + partRef.getPartName() + " Openned" + "\n\n";
    		
       	 	// getPart(true) restores the editor if it has not been created yet, so the cast and
       	 	// session lookup have a part to work on.
       	 	DDiagramEditor editor = ((DDiagramEditor) partRef.getPart(true));
    	    editor.getSession().getTransactionalEditingDomain().addResourceSetListener(editorListener);
    	}
    }

}
