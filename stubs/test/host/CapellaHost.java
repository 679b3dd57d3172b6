/*
 * Imitates the Capella workbench with Mockito and real SWT, EMF and command objects, so that tests
 * can drive the plug-in's startup, part listeners, domain listeners and command listeners.
 */
package host;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.CommandManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListener;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.diagram.ui.tools.api.editor.DDiagramEditor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.mockito.MockedStatic;
import org.polarsys.capella.common.data.modellingcore.AbstractNamedElement;

import util.LoggingHelper;

/**
 * Stand-in for the Capella workbench (no registry serves it, and it needs a running OSGi platform):
 * one window and page on a real SWT shell, a real command manager, and diagram editors whose session
 * edits a small EMF model. PlatformUI answers on the creating thread only.
 */
public class CapellaHost implements AutoCloseable {

	public static final String DIAGRAM = "org.eclipse.sirius.diagram.ui.part.SiriusDiagramEditorID";

	public final Display display = Display.getDefault();

	private final Shell shell = new Shell(display);

	private final MockedStatic<PlatformUI> platform = mockStatic(PlatformUI.class);

	private final CommandManager commands = new CommandManager();

	private final List<IPartListener2> partListeners = new ArrayList<>();

	private IWorkbenchPartReference activePart;

	private final TransactionalEditingDomain domain = mock(TransactionalEditingDomain.class);

	private final List<ResourceSetListener> domainListeners = new ArrayList<>();

	private final List<Notification> changes = new ArrayList<>();

	private final DDiagramEditor diagramEditor = mock(DDiagramEditor.class);

	/** The elements of the session's model. */
	public final EList<EPackage> children;

	public CapellaHost() {
		IWorkbench workbench = mock(IWorkbench.class);
		IWorkbenchWindow window = mock(IWorkbenchWindow.class);
		IWorkbenchPage page = mock(IWorkbenchPage.class);
		ICommandService commandService = mock(ICommandService.class);
		platform.when(PlatformUI::getWorkbench).thenReturn(workbench);
		when(workbench.getWorkbenchWindows()).thenReturn(new IWorkbenchWindow[] { window });
		when(workbench.getActiveWorkbenchWindow()).thenReturn(window);
		when(window.getShell()).thenReturn(shell);
		when(window.getService(ICommandService.class)).thenReturn(commandService);
		doAnswer(call -> {
			commands.addExecutionListener(call.getArgument(0));
			return null;
		}).when(commandService).addExecutionListener(any());
		when(window.getPages()).thenReturn(new IWorkbenchPage[] { page });
		when(page.getActivePartReference()).thenAnswer(call -> activePart);
		doAnswer(call -> partListeners.add(call.getArgument(0))).when(page).addPartListener(any(IPartListener2.class));

		// As EMF Transaction does, a listener already added is not added again.
		doAnswer(call -> domainListeners.contains(call.getArgument(0)) || domainListeners.add(call.getArgument(0)))
				.when(domain).addResourceSetListener(any());
		Session session = mock(Session.class);
		when(session.getTransactionalEditingDomain()).thenReturn(domain);
		when(diagramEditor.getSession()).thenReturn(session);

		ModelElement root = element("Model");
		children = root.getESubpackages();
		root.eAdapters().add(new EContentAdapter() {
			@Override
			public void notifyChanged(Notification notification) {
				super.notifyChanged(notification);
				changes.add(notification);
			}
		});
	}

	/** Starts the class that plugin.xml names on org.eclipse.ui.startup. */
	public void start() throws Exception {
		String plugin = new String(CapellaHost.class.getResourceAsStream("/plugin.xml").readAllBytes());
		Matcher startup = Pattern.compile("point=\"org.eclipse.ui.startup\">\\s*<startup class=\"(.+?)\"").matcher(plugin);
		// earlyStartup runs here at once on the calling thread; Eclipse calls it on a separate
		// thread after the workbench starts, and finds startup classes through the extension
		// registry rather than through this pattern.
		while (startup.find()) {
			((IStartup) Class.forName(startup.group(1)).getConstructor().newInstance()).earlyStartup();
		}
	}

	public IEditorReference editor(String id, String name) {
		IEditorReference editor = mock(IEditorReference.class);
		when(editor.getId()).thenReturn(id);
		when(editor.getPartName()).thenReturn(name);
		if (id.equals(DIAGRAM)) {
			// Every diagram reference returns this one editor mock, so all of them share one
			// session and domain; in Eclipse each open editor reference has its own part.
			when(editor.getPart(true)).thenReturn(diagramEditor);
		}
		return editor;
	}

	public void opened(IWorkbenchPartReference editor) {
		partListeners.forEach(listener -> listener.partOpened(editor));
	}

	public void activated(IWorkbenchPartReference editor) {
		activePart = editor;
		partListeners.forEach(listener -> listener.partActivated(editor));
	}

	public void visible(IWorkbenchPartReference editor) {
		partListeners.forEach(listener -> listener.partVisible(editor));
	}

	public void deactivated(IWorkbenchPartReference editor) {
		activePart = null;
		partListeners.forEach(listener -> listener.partDeactivated(editor));
	}

	public void closed(IWorkbenchPartReference editor) {
		partListeners.forEach(listener -> listener.partClosed(editor));
	}

	/** Runs a command through the real command code; its handler fails when asked to. */
	public void run(String id, boolean fails) {
		Command command = commands.getCommand(id);
		command.define(id, null, commands.getCategory("host"));
		command.setHandler(new AbstractHandler() {
			@Override
			public Object execute(ExecutionEvent event) throws ExecutionException {
				if (fails) {
					throw new ExecutionException(id + " failed");
				}
				return null;
			}
		});
		try {
			command.executeWithChecks(new ExecutionEvent(command, Map.of(), null, null));
		} catch (Exception failure) {
			System.out.println(failure);
		}
	}

	public ModelElement element(String name) {
		ModelElement element = new ModelElement();
		element.setName(name);
		return element;
	}

	/** Makes a change, then hands its notifications to each domain listener. */
	public void change(Runnable change) {
		changes.clear();
		change.run();
		ResourceSetChangeEvent event = new ResourceSetChangeEvent(domain, null, new ArrayList<>(changes));
		// Listeners get every notification, with no transaction in the event; EMF Transaction
		// passes the committing transaction and only the notifications that match each listener's
		// filter.
		domainListeners.forEach(listener -> listener.resourceSetChanged(event));
	}

	@Override
	public void close() {
		platform.close();
		display.dispose();
	}

	/** An element of the session's model: a real EMF object with a name and contained elements. */
	public static class ModelElement extends EPackageImpl implements AbstractNamedElement {
	}

	/** Plays one session: one element per name given, one renamed, one removed, then a save. */
	public static void main(String[] args) throws Exception {
		String[] names = args.length > 0 ? args : new String[] { "Engine" };
		try (CapellaHost host = new CapellaHost()) {
			host.start();
			IEditorReference diagram = host.editor(DIAGRAM, "Diagram");
			host.opened(diagram);
			host.activated(diagram);
			List<ModelElement> added = new ArrayList<>();
			for (String name : names) {
				added.add(host.element(name));
				host.change(() -> host.children.add(added.get(added.size() - 1)));
			}
			host.change(() -> added.get(0).setName(names[0] + "2"));
			host.change(() -> host.children.remove(added.get(added.size() - 1)));
			host.run("org.eclipse.ui.file.save", false);
			host.deactivated(diagram);
			host.closed(diagram);
			System.out.println("\n" + LoggingHelper.logFile() + ":\n" + Files.readString(LoggingHelper.logFile()));
		}
	}
}
