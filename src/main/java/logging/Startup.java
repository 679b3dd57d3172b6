/*
 * Hooks the logger into the workbench at startup. It loads the saved config, then handles each
 * open window. For each window it registers a command listener that logs every command id before
 * the command runs and saves the log after a successful save command. It also puts one
 * CapellaModelEditorListener on each of the window's pages.
 */
package logging;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

import util.LoggingHelper;

public class Startup implements IStartup {

	@Override
	public void earlyStartup() {
		System.out.println("Loading Configuration File...");

		// A failed load is only reported, and registration goes ahead.
		if (!LoggingHelper.deserializeConfig()) {
			System.out.println("Failed loading!");
		}
		
		if ( PlatformUI.getWorkbench() != null ) {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				if (window != null) {
					// add Command Execution Listener
					ICommandService commandService = window.getService(ICommandService.class);
					commandService.addExecutionListener(new IExecutionListener() {
						@Override
						public void preExecute(String commandId, ExecutionEvent event) {
							// The leading newline sets each command line apart from the entries
							// before it.
							LoggingHelper.logStr += "\n" + String.valueOf(System.currentTimeMillis()) + LoggingHelper.separator + "COMMAND" + LoggingHelper.separator
									+ commandId + "\n";
						}

						@Override
						public void postExecuteFailure(String commandId, ExecutionException exception) {

						}

						@Override
						public void postExecuteSuccess(String commandId, Object returnValue) {
							if (commandId.equals("org.eclipse.ui.file.save")) {
								LoggingHelper.saveLog();
							}
						}

						@Override
						public void notHandled(String commandId, NotHandledException exception) {
						}
					});

					CapellaModelEditorListener capellaListener = new CapellaModelEditorListener();
					for (IWorkbenchPage page : window.getPages()) {
						if (page != null) {
							// Checked before registering because an editor already active at
							// startup sent its open event before this listener existed.
							capellaListener.setCurrentPage(page);
							page.addPartListener(capellaListener);
							System.out.print("LISTENERS REGISTERED");
						}
					}

				}
			}
		}
	}
}
