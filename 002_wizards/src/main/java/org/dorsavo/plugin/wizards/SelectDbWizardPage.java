/*
 * Offers a choice between Derby and PostgreSQL as two radio buttons and records it as one of two
 * string constants in database, starting as DERBY. The page is marked complete on any selection,
 * while canFlipToNextPage allows Next only when PostgreSQL is chosen.
 */
package org.dorsavo.plugin.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SelectDbWizardPage extends WizardPage {
	public static final String WIZARD_PAGE_NAME = "SelectDbSetting";
	public static final String WIZARD_PAGE_TITLE = "Select Database";
	public static final String WIZARD_PAGE_DESC = "Please select database to use.";
	
	public static final String POSTGRESQL = "POSTGRESQL";
	public static final String DERBY = "DERBY";
	
	
	private String database;
	
	private Button postgreSQLBtn;
	private Button derbyBtn;
	
	
	public SelectDbWizardPage() {
		super(WIZARD_PAGE_NAME);
		this.setTitle(WIZARD_PAGE_TITLE);
		this.setDescription(WIZARD_PAGE_DESC);
		// Matches the Derby radio being selected initially, so getDatabase is consistent before
		// any click.
		this.database = DERBY;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout topLayout = new GridLayout(4, true);
		composite.setLayout(topLayout);
		
		this.createLabel(composite, "Please select database.", 4);
		this.derbyBtn = this.createRadio(composite, "Apache Derby (default embeded database)", 4, true);
		this.postgreSQLBtn = this.createRadio(composite, "PostgreSQL", 4, false);
		
		this.derbyBtn.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT sends selection events to the radio being deselected as well, so only the
				// button now selected writes its value; otherwise clicking PostgreSQL could be
				// overwritten with DERBY.
				if(SelectDbWizardPage.this.derbyBtn.getSelection()){
					SelectDbWizardPage.this.database = DERBY;
				}
				// setPageComplete makes the wizard refresh its buttons, which re-evaluates
				// canFlipToNextPage for the new choice.
				SelectDbWizardPage.this.setPageComplete(true);
			}
		});

		this.postgreSQLBtn.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				if(SelectDbWizardPage.this.postgreSQLBtn.getSelection()){
					SelectDbWizardPage.this.database = POSTGRESQL;
				}
				SelectDbWizardPage.this.setPageComplete(true);
			}
		});

		setControl(composite);
	}
	
	private Button createRadio(Composite parent, String text, int cols, boolean checked){
		Button btn = new Button(parent, SWT.RADIO);
		btn.setText(text);
		
		GridData gd = new GridData(SWT.NONE);
		gd.horizontalSpan = cols;
		btn.setLayoutData(gd);
		
		btn.setSelection(checked);
		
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
	
	public String getDatabase() {
		return database;
	}

	/**
	 * Changes only the stored value; the radio buttons are not updated to match.
	 */
	public void setDatabase(String database) {
		this.database = database;
	}

	@Override
	public boolean canFlipToNextPage() {
		// Next is enabled only for the POSTGRESQL constant; with DERBY the page returns false
		// here.
		return this.database.equals(POSTGRESQL);
	}
	
}
