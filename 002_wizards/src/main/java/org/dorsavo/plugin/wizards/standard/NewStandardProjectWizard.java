/*
 * Builds a new workspace project from template zips bundled with the plug-in and, when PostgreSQL
 * is chosen, writes the connection settings into the project config and then drops, recreates and
 * seeds that database. The wizard shows a project creation page, a database selection page and a
 * PostgreSQL settings page, and getNextPage shows the settings page only after PostgreSQL is
 * picked. For PostgreSQL, performFinish may check the connection, asks for confirmation, then runs
 * this object's own run method in a progress dialog. run creates the project, extracts templates,
 * edits the config, refreshes and adds the nature, then resets and fills the database. Each step
 * reads the settings page again rather than caching its values.
 */
package org.dorsavo.plugin.wizards.standard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.zip.ZipException;

import org.dorsavo.datasrc.IDorsavoDataSource;
import org.dorsavo.datasrc.exception.DataSourceException;
import org.dorsavo.datasrc.types.DataTable;
import org.dorsavo.expections.DorsavoException;
import org.dorsavo.plugin.editor.Activator;
import org.dorsavo.plugin.postgres.PostgreSQLDataSource;
import org.dorsavo.plugin.tools.DorsavoDerbyConfigSetupper;
import org.dorsavo.plugin.tools.DorsavoPostgreSQLConfigSetupper;
import org.dorsavo.plugin.tools.NatureTool;
import org.dorsavo.plugin.tools.ZipExtractor;
import org.dorsavo.plugin.wizards.PostgresSettingWizardPage;
import org.dorsavo.plugin.wizards.SelectDbWizardPage;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * The wizard is its own IRunnableWithProgress, so performFinish hands itself to the progress
 * dialog and run does the actual project and database work.
 */
public class NewStandardProjectWizard extends BasicNewProjectResourceWizard implements INewWizard, IRunnableWithProgress {

	/**
	 * Both pages are built with the wizard, and the same instances are added in addPages and
	 * returned from getNextPage, so page navigation depends on these references.
	 */
	private PostgresSettingWizardPage postgresSettingPage = new PostgresSettingWizardPage();
	private SelectDbWizardPage selectDbPage = new SelectDbWizardPage();

	public NewStandardProjectWizard() {
		super();
	}

	@Override
	public boolean performFinish() {
		// Derby setup is handed off whole to DorsavoDerbyConfigSetupper; everything below this
		// branch is the PostgreSQL path.
		if(this.selectDbPage.getDatabase().equals(SelectDbWizardPage.DERBY)){
			return DorsavoDerbyConfigSetupper.performFinish(getShell(), this.getCreationPage(), this);
		}

		// The connection test runs only when the settings page asks for settings; otherwise the
		// flow goes straight to the confirmation with whatever values the page holds.
		if(this.postgresSettingPage.doSetting()){
			if(!checkDatabase()){
				MessageDialog.openError(this.getShell(), "PostgreSQL setup error", "Please check postgreSQL server.");
				return false;
			}
		}

		boolean confirm = MessageDialog.openConfirm(this.getShell(), "About to setup PostgreSQL",
				"Now about to setup database named " + this.postgresSettingPage.getDatabaseName() + ".");

		// Declining keeps the wizard open, because returning false from performFinish cancels the
		// finish.
		if(!confirm){
			return false;
		}

		ProgressMonitorDialog dlg = new ProgressMonitorDialog(getShell());

		try {
			// fork=false runs run on the UI thread, which lets run open an error dialog directly;
			// cancelable=false disables cancel. Most failures inside run are logged and swallowed,
			// so reaching the return below does not mean every step succeeded.
			dlg.run(false, false, this);
		} catch (InvocationTargetException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to create project", e);
			Activator.getDefault().getLog().log(status);

			return false;
		} catch (InterruptedException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to create project", e);
			Activator.getDefault().getLog().log(status);

			return false;
		}

		return true;
	}

	private boolean checkDatabase() {
		String serverAddr = this.postgresSettingPage.getServerAddress();
		String port = this.postgresSettingPage.getServerPort();
		// The URL ends at the server root with no database name, so this tests the server itself,
		// since the target database may not exist yet.
		String jdbcUrl = "jdbc:postgresql://" + serverAddr + ":" + port + "/";

		if(!canConnect(jdbcUrl)){
			return false;
		}

		return true;
	}

	private boolean canConnect(String jdbcUrl) {
		PostgreSQLDataSource src = new PostgreSQLDataSource();
		try {
			// A failure to initialise the data source is reported the same way as a failed
			// connection.
			src.init(null);
		} catch (DataSourceException e) {
			return false;
		}

		src.setUser(this.postgresSettingPage.getUserName());
		src.setPass(this.postgresSettingPage.getPassword());

		src.setUri(jdbcUrl);

		Object con = null;
		boolean connected = true;
		try {
			con = src.connect();
		} catch (DataSourceException e) {
			e.printStackTrace();
			connected = false;
		}finally {
			src.close(con);
		}

		return connected;
	}

	/**
	 * Connects to the server root, drops the target database, waits 200 ms, creates it again and
	 * waits another 200 ms. A failed drop, for example when the database does not exist, is
	 * ignored. A failed connect or create propagates to run, which reports it.
	 */
	private synchronized void resetDb() throws DataSourceException {
		String serverAddr = this.postgresSettingPage.getServerAddress();
		String port = this.postgresSettingPage.getServerPort();
		String databaseName = this.postgresSettingPage.getDatabaseName();
		String userName = this.postgresSettingPage.getUserName();
		String pass = this.postgresSettingPage.getPassword();
		String jdbcUrl = "jdbc:postgresql://" + serverAddr + ":" + port + "/";

		PostgreSQLDataSource src = new PostgreSQLDataSource();
		src.init(null);

		src.setUri(jdbcUrl);
		src.setUser(userName);
		src.setPass(pass);

		Object con = src.connect();

		try {
			src.dropDatabase(con, databaseName);
		} catch (DataSourceException e) {
			// do nothing
		}

		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		try{
			src.createDatabase(con, databaseName);
		}finally{
			// The connection is closed even when createDatabase throws, and the exception still
			// reaches the caller.
			src.close(con);
		}

		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	protected void initDatabase() throws DataSourceException {
		String serverAddr = this.postgresSettingPage.getServerAddress();
		String port = this.postgresSettingPage.getServerPort();
		String databaseName = this.postgresSettingPage.getDatabaseName();
		String userName = this.postgresSettingPage.getUserName();
		String pass = this.postgresSettingPage.getPassword();
		// Unlike the other URLs this one names the database, so it can only succeed after resetDb
		// has created it.
		String jdbcUrl = "jdbc:postgresql://" + serverAddr + ":" + port + "/" + databaseName;

		IDorsavoDataSource src = new PostgreSQLDataSource();
		src.init(null);

		src.setUri(jdbcUrl);
		src.setUser(userName);
		src.setPass(pass);

		Object con = null;

		try {
			con = src.connect();

			// The connection is owned here, passed to doInitDatabase, and closed in the finally
			// block whatever the outcome; a DataSourceException is rethrown unchanged to run.
			doInitDatabase(con, src);
		} catch (DataSourceException e) {
			throw e;
		}finally {
			src.close(con);
		}
	}

	/**
	 * Uses a connection and data source owned by the caller and closes neither. It creates
	 * SAMPLE_TABLE with three string columns and four rows, then AUTH_TABLE with one row. Any
	 * failing statement stops the sequence and leaves earlier tables and rows in place.
	 */
	public void doInitDatabase(Object con, IDorsavoDataSource src) throws DataSourceException {
		DataTable dataTable = new DataTable("SAMPLE_TABLE");
		dataTable.addField("NAME", "String", false, true);
		dataTable.addField("EMAIL", "String", false, true);
		dataTable.addField("COMMENT", "String", false, true);
		src.createTable(con, dataTable);


		src.executeUpdateSQL(con, "INSERT INTO SAMPLE_TABLE (NAME, EMAIL, COMMENT) VALUES('member0', 'member0@sample.example', 'Sample founder')", false);
		src.executeUpdateSQL(con, "INSERT INTO SAMPLE_TABLE (NAME, EMAIL, COMMENT) VALUES('user1', 'user1@sample.example', 'Test user')", false);
		src.executeUpdateSQL(con, "INSERT INTO SAMPLE_TABLE (NAME, EMAIL, COMMENT) VALUES('user2', 'user2@sample.example', 'Test user 2')", false);
		src.executeUpdateSQL(con, "INSERT INTO SAMPLE_TABLE (NAME, EMAIL, COMMENT) VALUES('admin', 'admin@sample.example', 'Administrator of dorsavo.')", false);

		// AUTH TABLE
		dataTable = new DataTable("AUTH_TABLE");
		dataTable.addField("USERS", "String", false, true);
		dataTable.addField("PASSWORDS", "String", false, true);
		dataTable.addField("ROLES", "String", false, true);
		src.createTable(con, dataTable);

		// AUTH_TABLE gets exactly one row, so the new project starts with a single login entry.
		src.executeUpdateSQL(con, "INSERT INTO AUTH_TABLE(USERS,PASSWORDS,ROLES) VALUES('admin','password','admin')", false);
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// The project name comes from the creation page, so this page must be present;
		// getCreationPage returns null when it is not.
		WizardNewProjectCreationPage creationPage = getCreationPage();
		String name = creationPage.getProjectName();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject newProject = workspace.getRoot().getProject(name);

		try {
			// On failure all later steps are skipped. The project is opened here, so that the
			// refresh in the config edit below reaches it.
			newProject.create(monitor);
			newProject.open(monitor);
		} catch (CoreException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to create project", e);
			Activator.getDefault().getLog().log(status);
			return;
		}

		try {
			// A setup failure is only logged and run carries on. extractZip logs its own errors
			// and does not throw, so a broken template usually shows up as missing files rather
			// than here.
			setupProject(newProject);
		} catch (CoreException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to setup project", e);
			Activator.getDefault().getLog().log(status);
		}

		try {
			// A failed config edit is logged and the remaining steps still run.
			editDorsavoConfig(newProject, monitor);
		} catch (DorsavoException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to setup dorsavo-config.xml", e);
			Activator.getDefault().getLog().log(status);
		}

		try {
			// After the template files are written straight to disk, this reopens the project,
			// adds the nature, refreshes the whole tree so the workspace sees those files, and
			// sets UTF-8 as the default charset.
			newProject.open(IResource.BACKGROUND_REFRESH, monitor);
			setupNature(newProject);
			newProject.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			newProject.setDefaultCharset("UTF-8", new NullProgressMonitor());
		} catch (CoreException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to reflesh project", e);
			Activator.getDefault().getLog().log(status);
			// Returning here skips the database steps, so a project that could not be refreshed
			// never touches the database.
			return;
		}

		try {
			// Order matters: resetDb creates the database that initDatabase then connects to by
			// name.
			resetDb();
			initDatabase();
		} catch (DataSourceException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to create project", e);
			Activator.getDefault().getLog().log(status);
			// Opening a dialog from run works because performFinish starts the dialog with
			// fork=false, which keeps run on the UI thread.
			MessageDialog.openError(this.getShell(), "PostgreSQL setup error", "Could not init database.");
			return;
		}
	}

	/**
	 * Refreshes first so the config setupper sees the files just extracted to disk. A
	 * CoreException is wrapped in a DorsavoException, which run logs.
	 */
	private void editDorsavoConfig(IProject project, IProgressMonitor monitor) throws DorsavoException {
		try {
			project.refreshLocal(IProject.DEPTH_INFINITE, monitor);
		} catch (CoreException e) {
			throw new DorsavoException(e, "");
		}

		DorsavoPostgreSQLConfigSetupper setupper = new DorsavoPostgreSQLConfigSetupper(project, "/DORSAVO_HOME");

		String serverAddress = this.postgresSettingPage.getServerAddress();
		String port = this.postgresSettingPage.getServerPort();
		String database = this.postgresSettingPage.getDatabaseName();
		String userName = this.postgresSettingPage.getUserName();
		String pass = this.postgresSettingPage.getPassword();

		setupper.setup(serverAddress, port, database, userName, pass);
	}

	/**
	 * Template locations are paths inside the plug-in bundle. setupProject skips any getter that
	 * returns null, so these public getters decide which archives are extracted.
	 */
	public String getProjectFilePath() {
		return "projects/standard/DORSAVO_HOME.zip";
	}

	public String getDocFilePath() {
		return "projects/standard/doc.zip";
	}

	/**
	 * null here means no source folder archive is extracted.
	 */
	public String getSourceFolderPath() {
		return null;
	}

	/**
	 * null here means no build file archive is extracted.
	 */
	public String getBuildXmlPath() {
		return null;
	}

	/**
	 * Archives are extracted in a fixed order: project template, docs, source folder, build file.
	 * Later archives can overwrite files written by earlier ones at the same paths.
	 */
	public void setupProject(IProject project) throws CoreException {
		Activator plugin = Activator.getDefault();
		URL url = plugin.getBundle().getResource(getProjectFilePath());

		extractZip(project, url);

		if(getDocFilePath() != null){
			url = plugin.getBundle().getResource(getDocFilePath());
			extractZip(project, url);
		}

		if(getSourceFolderPath() != null){
			url = plugin.getBundle().getResource(getSourceFolderPath());
			extractZip(project, url);
		}

		if(getBuildXmlPath() != null){
			url = plugin.getBundle().getResource(getBuildXmlPath());
			extractZip(project, url);
		}
	}

	/**
	 * Copies the resource at url into a single temp file in the plug-in state location, then
	 * unzips that file into the project's folder on disk. Every call deletes and reuses the same
	 * temp file, so calls must not overlap. Each failure is logged and the method returns without
	 * throwing.
	 */
	private void extractZip(IProject project, URL url) {
		Activator plugin = Activator.getDefault();
		IPath path = plugin.getStateLocation();
		path = path.append("tempzip.bin");
		File file = path.toFile();
		if(file.exists()){
			file.delete();
		}

		try {
			file.createNewFile();
		} catch (IOException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to create temp file.", e);
			Activator.getDefault().getLog().log(status);
			return;
		}

		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to open project template.", e);
			Activator.getDefault().getLog().log(status);
			return;
		}

		InputStream in = null;
		try {
			in = url.openStream();
		} catch (IOException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to open project template.", e);
			Activator.getDefault().getLog().log(status);

			// The output stream is closed by hand here because the finally block that normally
			// closes both streams comes later.
			try {
				outStream.close();
			} catch (IOException e1) {
			}

			return;
		}

		try {
			ZipExtractor.copyInputStream(in, outStream);
		} catch (IOException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to open project template.", e);
			Activator.getDefault().getLog().log(status);
			return;
		}finally{
			try {
				outStream.close();
			} catch (IOException e) {
			}

			try {
				in.close();
			} catch (IOException e) {
			}
		}

		ZipExtractor extractor = null;
		try {
			extractor = new ZipExtractor(file);
			// Extraction writes to the project's operating system path, outside the workspace API,
			// which is why run refreshes the project later.
			extractor.extract(project.getLocation().toOSString());
		} catch (ZipException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to extract project template.", e);
			Activator.getDefault().getLog().log(status);
			return;
		} catch (IOException e) {
			IStatus status = new Status(IStatus.ERROR, "org.dorsavo.plugin.editor", 1, "Failed to extract project template.", e);
			Activator.getDefault().getLog().log(status);
			return;
		}finally{
			// The extractor is null if its constructor threw, so dispose runs only for one that
			// was actually built.
			if(extractor != null){
				extractor.dispose();
			}
		}
	}

	/**
	 * Returns the first page that is a WizardNewProjectCreationPage, or null when there is none.
	 */
	private WizardNewProjectCreationPage getCreationPage() {
		IWizardPage[] pages = this.getPages();
		for(int i = 0; i < pages.length; i++){
			if(pages[i] instanceof WizardNewProjectCreationPage){
				return (WizardNewProjectCreationPage)pages[i];
			}
		}

		return null;
	}

	/**
	 * With Derby, finishing needs a non-empty project name and a creation page that allows moving
	 * on. With PostgreSQL, finishing is allowed when the settings page asks for no settings or its
	 * values validate. Any other selection value cannot finish.
	 */
	public boolean canFinish() {
		// derby
		if(this.selectDbPage.getDatabase().equals(SelectDbWizardPage.DERBY)){
			String projectName = this.getCreationPage().getProjectName();
			if(projectName == null || projectName.equals("")){
				return false;
			}

			if(!this.getCreationPage().canFlipToNextPage()){
				return false;
			}

			return true;
		}

		if(this.selectDbPage.getDatabase().equals(SelectDbWizardPage.POSTGRESQL)){
			if(!this.postgresSettingPage.doSetting()){
				return true;
			}else{
				if(this.postgresSettingPage.doValidate()){
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// The creation page always leads to database selection. The settings page follows only for
		// PostgreSQL, and other cases fall back to the default page order.
		if(page instanceof WizardNewProjectCreationPage){
			return this.selectDbPage;
		}else if(page instanceof SelectDbWizardPage){
			String database = ((SelectDbWizardPage)page).getDatabase();
			if(database.equals(SelectDbWizardPage.POSTGRESQL)){
				return this.postgresSettingPage;
			}
		}

		return super.getNextPage(page);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Only the selection is stored, in the field inherited from the base wizard; the workbench
		// argument is not kept.
		this.selection = selection;
	}

	@Override
	public void addPages() {
		// super.addPages adds the project creation page first, so the pages are ordered creation,
		// database selection, then PostgreSQL settings.
		super.addPages();
		addPage(this.selectDbPage);
		addPage(this.postgresSettingPage);
	}

	public void setupNature(IProject project) throws CoreException {
		// This is public and declares CoreException, so callers can reach this step directly, and
		// a failure reaches run's refresh block, which stops before the database steps.
		NatureTool.addDorsavoNature(project);
	}
}
