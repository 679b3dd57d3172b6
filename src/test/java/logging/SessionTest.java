/*
 * Plays user sessions through CapellaHost and checks what the plug-in logs. Each test clears the
 * plug-in's folder and LoggingHelper's static state, then builds a new host with one diagram
 * editor reference. It starts the plug-in as checked member 42 or unconfigured, sends part events,
 * changes and commands, and compares the buffer or the log file.
 */
package logging;

import static host.CapellaHost.DIAGRAM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.CapellaHost;
import host.CapellaHost.ModelElement;
import util.Configuration;
import util.LoggingHelper;
import util.LoggingHelperTest;

/** Plays sessions on the workbench stand-in, which starts the plug-in from plugin.xml. */
public class SessionTest {

	/**
	 * The file logFile gives for member 42, the ID that startAsMember sets.
	 */
	private final Path memberLog = LoggingHelperTest.folder.resolve("log_42.txt");

	private CapellaHost host;

	private IEditorReference diagram;

	private int prompts = 0;

	private boolean okEnabled;

	@BeforeEach
	public void openWorkbench() {
		// Reuses the other test's reset, so a config.ser or log left by an earlier test cannot be
		// loaded or appended to here.
		new LoggingHelperTest().reset();
		host = new CapellaHost();
		diagram = host.editor(DIAGRAM, "Diagram");
	}

	@AfterEach
	public void closeWorkbench() {
		host.close();
	}

	private void startAsMember() throws Exception {
		LoggingHelper.config.studentID = "42";
		LoggingHelper.config.studentIDChecked = true;
		host.start();
	}

	/** Answers the member-ID prompt once it shows: types the text, notes OK's state, then OK or Cancel. */
	private void answer(String text, boolean ok) {
		// timerExec runs the callback on the display thread only while an event loop spins, such
		// as the prompt's own, so it must be scheduled before the host call that opens the prompt.
		host.display.timerExec(100, () -> {
			for (Shell shell : host.display.getShells()) {
				if (shell.getText().equals("Capella Analysis")) {
					prompts++;
					// Finds widgets by position: the first child's first child is taken as the
					// dialog area, and its second child as the text field.
					Composite area = (Composite) ((Composite) shell.getChildren()[0]).getChildren()[0];
					((Text) area.getChildren()[1]).setText(text);
					okEnabled = shell.getDefaultButton().isEnabled();
					if (ok) {
						shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					} else {
						shell.close();
					}
				}
			}
		});
	}

	private static String untimed(String log) {
		// Cuts a leading run of digits and its separator from each line, since (?m) makes ^ match
		// at every line start: 1234;ADD;x gives ADD;x, and empty lines stay.
		return log.replaceAll("(?m)^\\d+;", "");
	}

	@Test
	public void startLoadsTheStoredConfigurationAndThenDoesNotPrompt() throws Exception {
		startAsMember();
		LoggingHelper.serializeConfig();
		LoggingHelper.config = new Configuration();
		host.start();
		assertEquals("42", LoggingHelper.config.studentID);

		// Would cancel a prompt if one showed; prompts staying 0 shows that the checked ID
		// suppresses it.
		answer("", false);
		host.opened(diagram);
		assertEquals(0, prompts);
	}

	@Test
	public void startWithoutConfigurationLogsTheDiagramEditorAlreadyActive() throws Exception {
		// The diagram is active before the plug-in starts, so the Openned entry and the logged ADD
		// show that start picks up that editor.
		host.activated(diagram);
		host.start();
		host.change(() -> host.children.add(host.element("Engine")));
		assertEquals("Part Diagram Openned\n\nADD;ModelElement;Engine\n\n", untimed(LoggingHelper.logStr));
	}

	@Test
	public void memberIdPromptTakesDigitsOnlyAndAsksAgainAfterCancel() throws Exception {
		host.start();
		answer("abc", false);
		host.opened(diagram);
		assertFalse(okEnabled);
		assertEquals("", LoggingHelper.config.studentID);
		assertFalse(LoggingHelper.config.studentIDChecked);

		answer("123", true);
		host.opened(diagram);
		assertEquals(2, prompts);
		LoggingHelper.config = new Configuration();
		assertTrue(LoggingHelper.deserializeConfig());
		assertEquals("123", LoggingHelper.config.studentID);
		assertTrue(LoggingHelper.config.studentIDChecked);
	}

	@Test
	public void diagramEditorLifecycleIsLoggedAndOtherEditorsAreNot() throws Exception {
		startAsMember();
		for (IEditorReference editor : List.of(host.editor("org.eclipse.ui.DefaultTextEditor", "notes.txt"), diagram)) {
			host.opened(editor);
			host.activated(editor);
			host.visible(editor);
			host.deactivated(editor);
		}
		assertEquals("Part Diagram Openned\n\nPart Diagram Activated\n\nPart Diagram Visible\n\nPart Diagram Deactivated\n\n",
				untimed(LoggingHelper.logStr));
	}

	@Test
	public void modelChangesAreLoggedOneBlockPerChange() throws Exception {
		startAsMember();
		host.opened(diagram);
		LoggingHelper.logStr = "";
		ModelElement engine = host.element("Engine");
		ModelElement wheel = host.element("Wheel");
		// Both adds run in one change, so they share one block ended by one empty line.
		host.change(() -> {
			host.children.add(engine);
			host.children.add(wheel);
		});
		host.change(() -> engine.setName("Motor"));
		// The expected text has no block for this rename to null.
		host.change(() -> wheel.setName(null));
		host.change(() -> host.children.remove(engine));
		assertEquals("ADD;ModelElement;Engine\nADD;ModelElement;Wheel\n\n"
				+ "SET;ModelElement;OldValue{String:Engine};NewValue{String:Motor}\n\n"
				+ "REMOVE;ModelElement;OldValue{ModelElement:Motor}\n\n", untimed(LoggingHelper.logStr));
	}

	@Test
	public void commandsAreLoggedAndOnlyASuccessfulSaveWritesThemOut() throws Exception {
		startAsMember();
		// Copy succeeds and the first save fails, and after the failed save no log file exists.
		host.run("org.eclipse.ui.edit.copy", false);
		host.run("org.eclipse.ui.file.save", true);
		assertFalse(Files.exists(memberLog));

		// The successful save empties the buffer, and the file holds all three commands, the
		// failed save included.
		host.run("org.eclipse.ui.file.save", false);
		assertEquals("", LoggingHelper.logStr);
		assertEquals("\nCOMMAND;org.eclipse.ui.edit.copy\n\nCOMMAND;org.eclipse.ui.file.save\n\nCOMMAND;org.eclipse.ui.file.save\n",
				untimed(Files.readString(memberLog)));
	}

	@Test
	public void closingADiagramEditorWritesTheLogOut() throws Exception {
		startAsMember();
		host.opened(diagram);
		host.closed(diagram);
		assertEquals("", LoggingHelper.logStr);
		assertEquals("Part Diagram Openned\n\nPart Diagram Closed\n\n", untimed(Files.readString(memberLog)));
	}

	@Test
	public void reopeningADiagramEditorLogsEachChangeOnce() throws Exception {
		startAsMember();
		host.opened(diagram);
		host.closed(diagram);
		host.opened(diagram);
		// The host registers a listener added twice only once, so a single ADD line means
		// reopening left no second, distinct listener on the domain.
		LoggingHelper.logStr = "";
		host.change(() -> host.children.add(host.element("Engine")));
		assertEquals("ADD;ModelElement;Engine\n\n", untimed(LoggingHelper.logStr));
	}
}
