/*
 * Collects PostgreSQL connection settings (server, port, database name, user, password) on one
 * wizard page, plus a checkbox that opts out of configuring them. Each text edit and each checkbox
 * toggle reruns doValidate, which sets the page's error message and its complete flag together.
 * Ticking the checkbox makes doSetting false, disables the five fields and makes validation pass
 * whatever they contain. The getters read live widget text, so they need createControl to have run
 * first.
 */
package org.dorsavo.plugin.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PostgresSettingWizardPage extends WizardPage {

	public static final String WIZARD_PAGE_NAME = "PostgreSQLSetting";
	public static final String WIZARD_PAGE_TITLE = "PostgreSQL Setting";
	public static final String WIZARD_PAGE_DESC = "Setup PostgreSQL database in order to run this sample program."
			+ "\nAfter creating a new project, you can configure by editing \"dorsavo-config.xml\".";
	
	private Text serverAddressText;
	private Text serverPortText;
	
	private Text dbNameText;
	private Text userNameText;
	private Text passwordText;
	
	private Button doSettingCheck;

	
	public PostgresSettingWizardPage() {
		super(WIZARD_PAGE_NAME);
		this.setTitle(WIZARD_PAGE_TITLE);
		this.setDescription(WIZARD_PAGE_DESC);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		// Four equal columns: each label takes one and its text field spans three, so every pair
		// fills exactly one row; the checkbox spans all four.
		GridLayout topLayout = new GridLayout(4, true);
		composite.setLayout(topLayout);
		
		this.createLabel(composite, "Server address", 1);
		this.serverAddressText = this.createText(composite, "localhost", 3, 250);
		this.serverAddressText.addModifyListener(new ModifytextListner());
		
		this.createLabel(composite, "Server port", 1);
		// The port stays plain text, and validation only checks that it is non-empty.
		this.serverPortText = this.createText(composite, "5432", 3, 100);
		this.serverPortText.addModifyListener(new ModifytextListner());

		this.createLabel(composite, "Database name", 1);
		this.dbNameText = this.createText(composite, "dorsavo", 3, 200);
		this.dbNameText.addModifyListener(new ModifytextListner());

		this.createLabel(composite, "User Name", 1);
		this.userNameText = this.createText(composite, "postgres", 3, 200);
		this.userNameText.addModifyListener(new ModifytextListner());

		this.createLabel(composite, "Password", 1);
		this.passwordText = this.createText(composite, "", 3, 200);
		this.passwordText.addModifyListener(new ModifytextListner());

		// setting option
		this.doSettingCheck = this.createCheckBox(composite, "Do not configure PostgreSQL setting.", 4);
		// Toggling the checkbox both enables or disables the fields and revalidates, because a
		// ticked box makes any field contents acceptable.
		this.doSettingCheck.addSelectionListener(new DoSettingSelectionListner());
		
		// Shows the error message for the default values. The empty default password fails this
		// check, so the page starts incomplete.
		this.setPageComplete(this.doValidate());
		
		setControl(composite);
	}
	
	/**
	 * Each text field gets its own instance, and every edit recomputes the page-complete flag from
	 * the full validation rather than from the changed field alone.
	 */
	class ModifytextListner implements ModifyListener{
		@Override
		public void modifyText(ModifyEvent e) {
			if(PostgresSettingWizardPage.this.doValidate()){
				PostgresSettingWizardPage.this.setPageComplete(true);
			}
			else {
				PostgresSettingWizardPage.this.setPageComplete(false);
			}
		}
	}
	
	class DoSettingSelectionListner implements SelectionListener{

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// doSetting is true when the box is unticked, so the fields are editable exactly when
			// the settings will be used.
			if(doSetting()){
				PostgresSettingWizardPage.this.serverAddressText.setEnabled(true);
				PostgresSettingWizardPage.this.serverPortText.setEnabled(true);
				PostgresSettingWizardPage.this.dbNameText.setEnabled(true);
				PostgresSettingWizardPage.this.userNameText.setEnabled(true);
				PostgresSettingWizardPage.this.passwordText.setEnabled(true);
			}
			else {
				PostgresSettingWizardPage.this.serverAddressText.setEnabled(false);
				PostgresSettingWizardPage.this.serverPortText.setEnabled(false);
				PostgresSettingWizardPage.this.dbNameText.setEnabled(false);
				PostgresSettingWizardPage.this.userNameText.setEnabled(false);
				PostgresSettingWizardPage.this.passwordText.setEnabled(false);
			}
			
			if(PostgresSettingWizardPage.this.doValidate()){
				PostgresSettingWizardPage.this.setPageComplete(true);
			}
			else {
				PostgresSettingWizardPage.this.setPageComplete(false);
			}
		}
	}
	
	private Button createCheckBox(Composite parent, String text, int cols){
		Button btn = new Button(parent, SWT.CHECK);
		btn.setText(text);
		
		// SWT.NONE sets no fill or grab flags, so the checkbox keeps its preferred size inside its
		// span.
		GridData gd = new GridData(SWT.NONE);
		gd.horizontalSpan = cols;
		btn.setLayoutData(gd);
		
		return btn;
	}
	
	private Label createLabel(Composite parent, String text, int cols){
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		
		GridData gd = new GridData(SWT.NONE);
		gd.horizontalSpan = cols;
		label.setLayoutData(gd);
		
		return label;
	}
	
	private Text createText(Composite parent, String text, int cols, int whint){
		Text tx = new Text(parent, SWT.BORDER);
		tx.setText(text);
		
		GridData gd = new GridData(SWT.NONE);
		gd.horizontalSpan = cols;
		// The width hint fixes the field's preferred width in pixels, e.g. 100 for the port versus
		// 250 for the server address.
		gd.widthHint = whint;
		tx.setLayoutData(gd);
		
		return tx;
	}

	/**
	 * Checks fields in a fixed order and reports only the first failure, e.g. empty address and
	 * empty password show just the address message; a passing result always clears the error
	 * message.
	 */
	public boolean doValidate(){
		// Also true before createControl, since doSetting returns false while the checkbox does
		// not yet exist.
		if(!this.doSetting()){
			this.setErrorMessage(null);
			return true;
		}
		
		if(this.serverAddressText.getText().equals("")){
			this.setErrorMessage("Input the Server address.");
			return false;
		}

		if(this.serverPortText.getText().equals("")){
			this.setErrorMessage("Input the Server port.");
			return false;
		}

		if(this.dbNameText.getText().equals("")){
			this.setErrorMessage("Input the Database name.");
			return false;
		}
		
		// Case-insensitive, so "Postgres" or "POSTGRES" is rejected as well as "postgres".
		if(this.dbNameText.getText().toUpperCase().equals("POSTGRES")){
			this.setErrorMessage("Cannot use database \"postgres\".");
			return false;
		}

		if(this.userNameText.getText().equals("")){
			this.setErrorMessage("Input the User name.");
			return false;
		}

		if(this.passwordText.getText().equals("")){
			this.setErrorMessage("Input the password.");
			return false;
		}
		
		this.setErrorMessage(null);
		
		return true;
	}

	//---------- Getter and Setter and utility methods
	public String getServerAddress() {
		return serverAddressText.getText();
	}

	public String getServerPort() {
		return serverPortText.getText();
	}

	public String getDatabaseName() {
		return this.dbNameText.getText();
	}
	
	/**
	 * The null check lets doValidate run before the checkbox is created without failing.
	 */
	public boolean doSetting(){
		if(this.doSettingCheck == null){
			return false;
		}
		// Inverted: a ticked box means the user chose not to configure PostgreSQL.
		return !this.doSettingCheck.getSelection();
	}

	public String getUserName() {
		return this.userNameText.getText();
	}

	public String getPassword() {
		return this.passwordText.getText();
	}

}
