/*
 * Drives the New Project wizards inside a running workbench: each test opens a wizard in a
 * non-blocking dialog and fills its pages by finding SWT widgets in tree order. It then presses
 * Finish while a timer answers any message dialogs, and checks the created project, its files and,
 * for PostgreSQL, the row counts in the new database. The helpers share the dialog field and the
 * dialogs list, so open must run before page, finish or any widget lookup. Fields are picked by
 * index, so the tests depend on the order in which each page creates its controls.
 */
package org.dorsavo.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dorsavo.plugin.tools.DorsavoNature;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The New Project wizards as File > New > Project... opens them. The PostgreSQL cases need the
 * server that .ci/run starts: localhost:5432, user postgres, password "dorsavo".
 */
public class NewProjectWizardTest {
	/**
	 * Used both to fill the wizard's password field and to log in when counting rows.
	 */
	static final String PG_PASSWORD = "dorsavo";

	/** Message dialogs seen while finishing, as "title: message"; each is answered with its default button. */
	final List<String> dialogs = new ArrayList<String>();
	/**
	 * Set by open; after each test closeDialog closes it unless Finish already did.
	 */
	TestDialog dialog;

	/**
	 * Makes the protected finishPressed callable, so Finish can be pressed without locating its
	 * button.
	 */
	static class TestDialog extends WizardDialog {
		TestDialog(Shell shell, IWizard wizard) {
			super(shell, wizard);
		}

		void finish() {
			finishPressed();
		}
	}

	@AfterEach
	public void closeDialog() {
		// getShell is null once the window has closed, as after a successful finish, so this
		// avoids a second close.
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
	}

	@Test
	public void standardProjectOnDerby() throws Exception {
		IWizard wizard = open("org.dorsavo.plugin.editor.standardWizard");
		texts(page("basicNewProjectPage")).get(0).setText("derbyProject");
		// Derby has no settings page, so Next stays off.
		assertFalse(page("SelectDbSetting").canFlipToNextPage(), "Next is on for Derby");

		assertTrue(finish());

		IProject project = project("derbyProject");
		assertTrue(project.isOpen());
		assertTrue(project.hasNature(DorsavoNature.NATURE_ID));
		assertEquals("UTF-8", project.getDefaultCharset());
		assertTrue(read(project, "DORSAVO_HOME/dorsavo-config.xml").contains("jdbc:derby://localhost:1527/"));
		assertTrue(read(project, "doc/readme.txt").contains("standard project"));
		// Derby needs no database setup, so Finish raises no message dialog.
		assertEquals(List.of(), dialogs);
	}

	@Test
	public void canFinishFollowsTheChosenDatabase() throws Exception {
		IWizard wizard = open("org.dorsavo.plugin.editor.standardWizard");
		assertFalse(wizard.canFinish(), "Derby without a project name");
		texts(page("basicNewProjectPage")).get(0).setText("unfinished");
		assertTrue(wizard.canFinish(), "Derby with a project name");

		choosePostgreSQL();
		assertTrue(page("SelectDbSetting").canFlipToNextPage());
		// The PostgreSQL settings page starts with an empty password, which blocks Finish.
		assertFalse(wizard.canFinish(), "PostgreSQL settings with an empty password");
		assertFalse(page("PostgreSQLSetting").isPageComplete(), "PostgreSQL settings page with an empty password");
		// The first button on the settings page is the one that leaves PostgreSQL unconfigured;
		// selecting it lets Finish through.
		Button doNotConfigure = buttons(page("PostgreSQLSetting")).get(0);
		click(doNotConfigure, true);
		assertTrue(wizard.canFinish(), "PostgreSQL left unconfigured");
	}

	@Test
	public void postgresSettingsPageRefusesMistakes() throws Exception {
		IWizard wizard = open("org.dorsavo.plugin.editor.standardWizard");
		texts(page("basicNewProjectPage")).get(0).setText("refused");
		choosePostgreSQL();
		IWizardPage settings = page("PostgreSQLSetting");
		List<Text> fields = texts(settings);
		// Index 4 is the password and index 2 the database name, the same indexes openOnPostgreSQL
		// uses.
		fields.get(4).setText(PG_PASSWORD);
		assertTrue(wizard.canFinish());

		fields.get(2).setText("");
		assertEquals("Input the Database name.", settings.getErrorMessage());
		assertFalse(wizard.canFinish());
		assertFalse(settings.isPageComplete());

		// "Postgres" is refused with a message quoting "postgres", so the check ignores case.
		fields.get(2).setText("Postgres");
		assertEquals("Cannot use database \"postgres\".", settings.getErrorMessage());
		assertFalse(wizard.canFinish());
	}

	@Test
	public void wrongLoginIsRefused() throws Exception {
		openOnPostgreSQL("org.dorsavo.plugin.editor.standardWizard", "wrongLogin", "dorsavo", "not-the-password");

		// false because a failed setup leaves the wizard dialog open.
		assertFalse(finish());

		assertEquals(List.of("PostgreSQL setup error: Please check postgreSQL server."), dialogs);
		assertFalse(project("wrongLogin").exists());
	}

	@Test
	public void standardProjectOnPostgreSQL() throws Exception {
		openOnPostgreSQL("org.dorsavo.plugin.editor.standardWizard", "pgProject", "dorsavo_standard", PG_PASSWORD);

		assertTrue(finish());

		// The single confirmation the wizard shows; the timer in finish answered it with its
		// default button.
		assertEquals(List.of("About to setup PostgreSQL: Now about to setup database named dorsavo_standard."), dialogs);
		IProject project = project("pgProject");
		assertTrue(project.hasNature(DorsavoNature.NATURE_ID));
		assertTrue(read(project, "doc/readme.txt").contains("standard project"));
		String config = read(project, "DORSAVO_HOME/dorsavo-config.xml");
		assertTrue(config.contains("<uri>jdbc:postgresql://localhost:5432/dorsavo_standard</uri>"), config);
		assertTrue(config.contains("<user>postgres</user>") && config.contains("<password>" + PG_PASSWORD + "</password>"), config);
		// Rows the wizard seeded into the new database: 4 in SAMPLE_TABLE and 1 in AUTH_TABLE.
		assertEquals(4, count("dorsavo_standard", "SAMPLE_TABLE"));
		assertEquals(1, count("dorsavo_standard", "AUTH_TABLE"));
	}

	@Test
	public void fuseKakoProjectOnPostgreSQL() throws Exception {
		openOnPostgreSQL("org.dorsavo.plugin.editor.fuseKakoWizard", "fuseKako", "dorsavo_fusekako", PG_PASSWORD);

		assertTrue(finish());

		IProject project = project("fuseKako");
		assertTrue(read(project, "doc/readme.txt").contains("fuse kako"));
		assertTrue(read(project, "DORSAVO_HOME/dorsavo-config.xml").contains("dorsavo_fusekako"));
		assertEquals(2, count("dorsavo_fusekako", "nametable"));
	}

	@Test
	public void javaConnectorProjectBuilds() throws Exception {
		open("org.dorsavo.plugin.editor.javaConnectorWizard");
		texts(page("basicNewProjectPage")).get(0).setText("connector");

		assertTrue(finish());

		IProject project = project("connector");
		assertTrue(project.hasNature(DorsavoNature.NATURE_ID));
		assertTrue(project.hasNature(JavaCore.NATURE_ID));
		assertTrue(project.getFile("build.xml").exists());
		List<String> classpath = new ArrayList<String>();
		for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath()) {
			classpath.add(entry.getEntryKind() + " " + entry.getPath());
		}
		assertTrue(classpath.contains(IClasspathEntry.CPE_SOURCE + " /connector/src"), classpath.toString());
		assertTrue(classpath.contains(IClasspathEntry.CPE_LIBRARY + " /connector/DORSAVO_HOME/lib/alinousjc.jar"), classpath.toString());

		// A full build runs the Java builder over src; warnings pass, but any error marker fails.
		// A marker without a severity reads as 0 and passes.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		IMarker[] problems = project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
		for (IMarker problem : problems) {
			assertTrue(problem.getAttribute(IMarker.SEVERITY, 0) < IMarker.SEVERITY_ERROR, String.valueOf(problem.getAttribute(IMarker.MESSAGE)));
		}
		assertTrue(project.getFile("bin/sample/Sample.class").exists());
	}

	IWizard open(String wizardId) throws Exception {
		// Created from the registered descriptor and initialised with an empty selection, as File
		// > New does.
		IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(wizardId).createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		dialog = new TestDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Not blocking, so open returns and the test can drive the widgets on the UI thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return wizard;
	}

	IWizardPage page(String name) {
		// Looks pages up by name through the wizard, whichever page is showing.
		return dialog.getCurrentPage().getWizard().getPage(name);
	}

	void openOnPostgreSQL(String wizardId, String projectName, String database, String password) throws Exception {
		open(wizardId);
		texts(page("basicNewProjectPage")).get(0).setText(projectName);
		choosePostgreSQL();
		List<Text> fields = texts(page("PostgreSQLSetting"));
		fields.get(2).setText(database);
		fields.get(4).setText(password);
	}

	void choosePostgreSQL() {
		for (Button radio : buttons(page("SelectDbSetting"))) {
			// Clicks every radio button, selecting only PostgreSQL, so each button's listeners see
			// its new state.
			click(radio, radio.getText().equals("PostgreSQL"));
		}
	}

	/** Presses Finish, answering each message dialog it opens with its default button. */
	boolean finish() {
		// finishPressed runs synchronously, and modal message dialogs spin a nested event loop.
		// This timer fires inside that loop, records each visible MessageDialog and presses its
		// default button.
		Display display = Display.getCurrent();
		// One-element array so the anonymous Runnable can see the flag flip after finish returns.
		boolean[] finishing = { true };
		display.timerExec(100, new Runnable() {
			public void run() {
				if (!finishing[0]) {
					return;
				}
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof MessageDialog) {
						// Title, then the text of every Label in the shell, joined with no
						// separator.
						dialogs.add(shell.getText() + ": " + String.join("", labels(shell)));
						shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					}
				}
				// Reschedules itself every 100 ms; once finishing is false the next run returns
				// without rescheduling, ending the poll.
				display.timerExec(100, this);
			}
		});
		dialog.finish();
		finishing[0] = false;
		// The wizard dialog closes itself only when the finish succeeds, so a null shell means
		// success.
		return dialog.getShell() == null;
	}

	static void click(Button button, boolean selected) {
		button.setSelection(selected);
		// setSelection alone sends no event, so Selection is fired by hand to run the page's
		// listeners.
		button.notifyListeners(SWT.Selection, new Event());
	}

	static List<Text> texts(IWizardPage page) {
		return widgets((Composite) page.getControl(), Text.class);
	}

	static List<Button> buttons(IWizardPage page) {
		return widgets((Composite) page.getControl(), Button.class);
	}

	static List<String> labels(Composite parent) {
		List<String> texts = new ArrayList<String>();
		for (Label label : widgets(parent, Label.class)) {
			texts.add(label.getText());
		}
		return texts;
	}

	/**
	 * Depth-first, each control before its children, so indexes follow the order of the widget
	 * tree.
	 */
	static <T> List<T> widgets(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(widgets((Composite) child, type));
			}
		}
		return found;
	}

	static IProject project(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	static String read(IProject project, String path) throws Exception {
		// Reads the file straight from disk through the project's location, not through the
		// workspace API.
		return Files.readString(project.getLocation().append(path).toFile().toPath());
	}

	static int count(String database, String table) throws Exception {
		Properties login = new Properties();
		login.setProperty("user", "postgres");
		login.setProperty("password", PG_PASSWORD);
		try (Connection con = new org.postgresql.Driver().connect("jdbc:postgresql://localhost:5432/" + database, login);
				ResultSet rs = con.createStatement().executeQuery("SELECT count(*) FROM " + table)) {
			// count(*) always yields exactly one row, so one next() suffices.
			rs.next();
			return rs.getInt(1);
		}
	}
}
