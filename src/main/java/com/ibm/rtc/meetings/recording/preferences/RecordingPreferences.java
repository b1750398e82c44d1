/*
 * A workbench preference page for recording options: a read-only notice, a checkbox for the
 * libUrlsNotRecorded flag, a resolution chooser with four fixed presets plus a custom width and
 * height, and a folder for saved recordings with a prompt-for-location checkbox. createContents
 * builds the widgets, lays them out with FormLayout, loads their values from the Activator's
 * preference store, then attaches listeners that gate and clamp the custom fields. performApply
 * validates the folder, maps the dropdown choice to a width and height and writes five keys back
 * to the store, which is also handed to RecordingPreferenceUtil and saved. The dropdown's item
 * order must match the indexes used by setRecResolutionSelection.
 */
package com.ibm.rtc.meetings.recording.preferences;

import com.ibm.collaboration.realtime.ui.widgets.ScrolledPage;
import com.ibm.rtc.meetings.recording.Activator;
import com.ibm.rtc.meetings.recording.strings.Errors;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.MeetingsUIPlugin;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Widgets are kept in fields because creation, layout, loading, listeners and saving run in
 * separate methods and at different times, and all of them reach the same controls.
 */
public class RecordingPreferences extends PreferencePage implements IWorkbenchPreferencePage {

  /**
   * Used only by performApply, to record any exception raised while saving at WARNING level.
   */
  private static final Logger logger = Logger.getLogger(RecordingPreferences.class.getName());
  /** Community preference controls */
  private Text lblCommNote;
  private Group grpOptions;
  private Text lblCommIntro;
  private Button btnUrlNotify;
  /** Recording Resolution preference controls */
  private Group grpDimensions;
  private Label lblRecDemensions;
  private Combo dropdownRecDimensions;
  private Label lblRecWidth;
  private Text txtBoxRecWidth;
  private Label lblRecHeight;
  private Text txtBoxRecHeight;
  private Text lblRecDimensionsNote;
  /** Recording Location preference controls */
  private Group grpLocation;
  private Text txtFileLocation;
  private Label lblFileName;
  private Button btnBrowseFile;
  private Button btnLocationDialog;
  /**
   * Serves both as the width hint of the content composite and as the denominator when sizing the
   * dropdown, so changing it alters both.
   */
  private int pageWidth = 480;

  /**
   * Nothing to prepare here; the preference store is fetched from Activator when the contents are
   * built.
   */
  public void init(IWorkbench workbench) {
    // NOOP
  }

  @Override
  protected Control createContents(Composite parent) {
    // The scrolled page is what gets returned as the page control; all widgets live inside its
    // body.
    ScrolledPage scrolledComposite = new ScrolledPage(parent);

    Composite pageComposite = scrolledComposite.getBody();
    pageComposite.setLayout(new GridLayout(1, false));
    pageComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

    Composite composite = new Composite(pageComposite, SWT.None);
    GridData gridData = new GridData(GridData.FILL_BOTH);
    // Fixing the preferred width gives the wrapping read-only texts a width to wrap at.
    gridData.widthHint = pageWidth;
    composite.setLayoutData(gridData);

    // The order matters: layoutPage sets layout data on the fields createWidgets fills, and
    // initialiseWidgets may select the custom entry and write into the width and height boxes,
    // which must already exist.
    createWidgets(composite);
    layoutPage(composite);
    initialiseWidgets(composite.getShell());

    // add listeners to controls
    dropdownRecDimensions.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The match is on the displayed text, so it relies on the custom item being the same
        // Messages string added in createWidgets; choosing it enables the boxes and fills any
        // empty one with 1024 or 768, any other choice disables them.
        if(dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_Custom)) {

          setCustomDimensionsEnabled(true);
        } else {
          setCustomDimensionsEnabled(false);
        }
      }
    });

    // e.text holds only the text being inserted, so one non-digit rejects the whole insertion
    // (pasting "12a" inserts nothing) while deletions, whose text is empty, always pass.
    txtBoxRecWidth.addListener(SWT.Verify, new Listener() {
      @Override
      public void handleEvent(Event e) {
        char chars[] = e.text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
          if (chars[i] < '0' || chars[i] > '9') {
            e.doit = false;
            return;
          }
        }
      }
    });
    // On leaving the box the value is clamped to 144..2000: "50" becomes 144, "2500" becomes 2000
    // and an empty box becomes 144. The four-character limit keeps parseInt within int range.
    txtBoxRecWidth.addListener(SWT.FocusOut, new Listener() {
      @Override
      public void handleEvent(Event event) {
        if(!txtBoxRecWidth.getText().equals("")) {
          if (Integer.parseInt(txtBoxRecWidth.getText()) < 144) {
            txtBoxRecWidth.setText(String.valueOf(144));
          }
          // The text is parsed again because the first check may already have replaced it with
          // 144.
          if (Integer.parseInt(txtBoxRecWidth.getText()) > 2000) {
            txtBoxRecWidth.setText(String.valueOf(2000));
          }
        } else {
          txtBoxRecWidth.setText(String.valueOf(144));
        }

      }
    });
    // Same digit-only filter as the width box.
    txtBoxRecHeight.addListener(SWT.Verify, new Listener() {
      @Override
      public void handleEvent(Event e) {
        char chars[] = e.text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
          if (chars[i] < '0' || chars[i] > '9') {
            e.doit = false;
            return;
          }
        }
      }
    });

    // Same 144..2000 clamp as the width box, with an empty box again reset to 144.
    txtBoxRecHeight.addListener(SWT.FocusOut, new Listener() {
      @Override
      public void handleEvent(Event event) {
        if(!txtBoxRecHeight.getText().equals("")) {
          if (Integer.parseInt(txtBoxRecHeight.getText()) < 144) {
            txtBoxRecHeight.setText(String.valueOf(144));
          }
          if (Integer.parseInt(txtBoxRecHeight.getText()) > 2000) {
            txtBoxRecHeight.setText(String.valueOf(2000));
          }
        } else {
          txtBoxRecHeight.setText(String.valueOf(144));
        }
      }
    });

    // Packing sizes the scrolled page to the laid-out body before it is returned.
    scrolledComposite.pack();

    return scrolledComposite;
  }

  /*
   * Create the preference page widgets
   */
  private void createWidgets(Composite composite) {

    // Text note for user
    lblCommNote = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
    lblCommNote.setText(Messages.recordingPref_Note);
    // Matching the parent background makes the read-only text look like a label while still
    // wrapping.
    lblCommNote.setBackground(composite.getBackground());

    // Options group
    grpOptions = new Group(composite, SWT.None);
    grpOptions.setText(Messages.recordingPref_grpOptions);

    // Introduction text
    lblCommIntro = new Text(grpOptions, SWT.READ_ONLY | SWT.WRAP);
    lblCommIntro.setText(Messages.recordingPref_Title);
    lblCommIntro.setBackground(composite.getBackground());

    // URL notify on/off button
    btnUrlNotify = new Button(grpOptions, SWT.CHECK);
    btnUrlNotify.setText(Messages.recordingPref_UrlRecording);


    // Recording Resolution group
    grpDimensions = new Group(composite, SWT.None);
    grpDimensions.setText(Messages.recordingPref_grpDimensions);

    lblRecDemensions = new Label(grpDimensions, SWT.NONE);
    lblRecDemensions.setText(Messages.recordingPref_RecDimensions_Label);

    // Being read-only, the combo's text is always one of the five added entries, or empty when
    // nothing is selected.
    dropdownRecDimensions = new Combo(grpDimensions, SWT.DROP_DOWN |SWT.READ_ONLY);

    // The items are added in the order 600, 1024, 1280, 1600, custom, giving indexes 0 to 4;
    // setRecResolutionSelection selects by those indexes, so the two must be reordered together.
    Label lbl600 = new Label(dropdownRecDimensions, SWT.NONE);
    lbl600.setText(Messages.recordingPref_RecDimensions_600);
    dropdownRecDimensions.add(lbl600.getText());

    Label lbl1024 = new Label(dropdownRecDimensions, SWT.NONE);
    lbl1024.setText(Messages.recordingPref_RecDimensions_1024);
    dropdownRecDimensions.add(lbl1024.getText());

    Label lbl1280 = new Label(dropdownRecDimensions, SWT.NONE);
    lbl1280.setText(Messages.recordingPref_RecDimensions_1280);
    dropdownRecDimensions.add(lbl1280.getText());

    Label lbl1600 = new Label(dropdownRecDimensions, SWT.NONE);
    lbl1600.setText(Messages.recordingPref_RecDimensions_1600);
    dropdownRecDimensions.add(lbl1600.getText());

    Label lblCustom = new Label(dropdownRecDimensions, SWT.NONE);
    lblCustom.setText(Messages.recordingPref_RecDimensions_Custom);
    dropdownRecDimensions.add(lblCustom.getText());

    lblRecWidth = new Label(grpDimensions, SWT.WRAP);
    lblRecWidth.setText(Messages.recordingPref_RecWidth);
    // The custom width and height controls start disabled; setRecResolutionSelection enables them
    // when the stored size matches no preset.
    lblRecWidth.setEnabled(false);
    txtBoxRecWidth = new Text(grpDimensions, SWT.BORDER);
    // Four digits cap typed values at 9999, which keeps the later Integer.parseInt calls in range.
    txtBoxRecWidth.setTextLimit(4);
    txtBoxRecWidth.setEnabled(false);

    lblRecHeight = new Label(grpDimensions, SWT.WRAP);
    lblRecHeight.setText(Messages.recordingPref_RecHeight);
    lblRecHeight.setEnabled(false);
    txtBoxRecHeight = new Text(grpDimensions, SWT.BORDER);
    txtBoxRecHeight.setTextLimit(4);
    txtBoxRecHeight.setEnabled(false);

    lblRecDimensionsNote = new Text(grpDimensions, SWT.READ_ONLY | SWT.WRAP);
    lblRecDimensionsNote.setText(Messages.recordingPref_RecDimensions_Note);
    lblRecDimensionsNote.setBackground(grpDimensions.getBackground());


    // Recording Location group
    grpLocation = new Group(composite, SWT.None);
    grpLocation.setText(Messages.recordingPref_grpLocation);

    lblFileName = new Label(grpLocation, SWT.WRAP);
    lblFileName.setText(Messages.prefRecLabelSavedTo);
    txtFileLocation = new Text(grpLocation, SWT.BORDER);
    // Prefilled from RecordingPreferenceUtil; performApply writes the trimmed text back under
    // localRecordingLocation.
    txtFileLocation.setText(RecordingPreferenceUtil.getRecLocalFileLocation());
    btnBrowseFile = new Button(grpLocation, SWT.PUSH);
    btnBrowseFile.setText(Messages.prefRecButtonBrowse);
    btnLocationDialog = new Button(grpLocation, SWT.CHECK);
    btnLocationDialog.setText(Messages.prefRecLabelPromptToChooseLoc);
    // Read from the same key performApply writes, so the checkbox shows the last saved choice.
    btnLocationDialog.setSelection(Activator
        .getDefault()
        .getPreferenceStore()
        .getBoolean(
            "chooseRecLocationDialog")); //$NON-NLS-1$

  }

  private void layoutPage(Composite parent) {

    // One FormLayout instance is set on the page composite and on all three groups, so each gets
    // the same 8-pixel margins.
    FormLayout pageLayout = new FormLayout();
    pageLayout.marginWidth = 8;
    pageLayout.marginHeight = 8;
    parent.setLayout(pageLayout);

    // assemble header text section
    FormData lblNote = new FormData();
    lblNote.width = 100;
    lblNote.left = new FormAttachment(0, 0);
    lblNote.top = new FormAttachment(0,0);
    lblNote.right = new FormAttachment(100, 0);
    lblCommNote.setLayoutData(lblNote);

    // assemble header "options" group
    FormData optionsGroup = new FormData();
    optionsGroup.left = new FormAttachment(0, 0);
    // Each group is attached 10 pixels below the control above it, stacking note, options,
    // resolution and location vertically.
    optionsGroup.top = new FormAttachment(lblCommNote, 10);
    optionsGroup.right = new FormAttachment(100, 0);
    grpOptions.setLayoutData(optionsGroup);
    grpOptions.setLayout(pageLayout);

    // assemble "intro" sub-section
    FormData introData = new FormData();
    introData.left = new FormAttachment(0, 0);
    introData.top = new FormAttachment(grpOptions, 0);
    introData.right = new FormAttachment(100, 0);
    lblCommIntro.setLayoutData(introData);

    // URL notification check box
    FormData chkData = new FormData();
    chkData.left = new FormAttachment(0, 0);
    chkData.top = new FormAttachment(lblCommIntro, 15);
    btnUrlNotify.setLayoutData(chkData);


    // Recording Resolution group
    FormData dimensionsGroup = new FormData();
    dimensionsGroup.left = new FormAttachment(0,0);
    dimensionsGroup.top = new FormAttachment(grpOptions, 10);
    dimensionsGroup.right = new FormAttachment(100, 0);
    grpDimensions.setLayoutData(dimensionsGroup);
    grpDimensions.setLayout(pageLayout);

    FormData LabelDimensions = new FormData();
    LabelDimensions.top = new FormAttachment(grpDimensions, 3);
    LabelDimensions.left = new FormAttachment(0,0);
    LabelDimensions.right = new FormAttachment(70,0);
    lblRecDemensions.setLayoutData(LabelDimensions);

    FormData txtDimensions = new FormData();
    txtDimensions.left = new FormAttachment(0,0);
    txtDimensions.top = new FormAttachment(grpDimensions, 30);
    // With a three-argument FormAttachment the right edge sits at numerator/denominator of the
    // group width. Example: a longest entry of 12 characters and a font height of 9 give 12*2*9 =
    // 216, so the edge falls at 216/480, about 45% of the width.
    txtDimensions.right = new FormAttachment(
        /* length of the longest entry */
        getMaxLenghtFromStrings(new String[] {Messages.recordingPref_RecDimensions_Custom,
                                              Messages.recordingPref_RecDimensions_600,
                                              Messages.recordingPref_RecDimensions_1600,
                                              Messages.recordingPref_RecDimensions_1280,
                                              Messages.recordingPref_RecDimensions_1024})
                                        *
                                        /* times twice the system font height */
                                        2*Display.getDefault().getSystemFont().
                                        getFontData()[0].getHeight(),
                                        /* relative to the page width */
                                pageWidth,0);
    dropdownRecDimensions.setLayoutData(txtDimensions);

    // Recording Resolution - Width
    FormData lblWidth = new FormData();
    lblWidth.left = new FormAttachment(0,0);
    lblWidth.top = new FormAttachment(lblRecDemensions, 45);
    lblRecWidth.setLayoutData(lblWidth);
    FormData txtWidth = new FormData();
    txtWidth.left = new FormAttachment(lblRecWidth, 13);
    txtWidth.top = new FormAttachment(lblRecDemensions, 45);
    // The two-argument FormAttachment uses a denominator of 100, so the box ends at a percentage
    // equal to five font heights; a font height of 9 puts its right edge at 45% of the group
    // width.
    txtWidth.right = new FormAttachment(
        /* five times the system font height */
        5* Display.getDefault().getSystemFont().
        getFontData()[0].getHeight(),0);
    txtBoxRecWidth.setLayoutData(txtWidth);

    // Recording Resolution - Height
    FormData lblHeight = new FormData();
    lblHeight.left = new FormAttachment(0,0);
    // The height row sits 80 pixels below the dimensions label against 45 for the width row,
    // placing the rows 35 pixels apart.
    lblHeight.top = new FormAttachment(lblRecDemensions, 80);
    lblRecHeight.setLayoutData(lblHeight);
    FormData txtHeight = new FormData();
    txtHeight.left = new FormAttachment(lblRecHeight, 10);
    txtHeight.top = new FormAttachment(lblRecDemensions, 80);
    txtHeight.right = new FormAttachment(
        /* five times the system font height */
        5* Display.getDefault().getSystemFont().
        getFontData()[0].getHeight(),0);
    txtBoxRecHeight.setLayoutData(txtHeight);


    FormData lblDimensionsNote = new FormData();
    lblDimensionsNote.left = new FormAttachment(0,0);
    // The note hangs 50 pixels below the width label, clearing the height row placed beneath it.
    lblDimensionsNote.top = new FormAttachment(lblRecWidth, 50);
    lblDimensionsNote.right = new FormAttachment(100, 0);
    lblRecDimensionsNote.setLayoutData(lblDimensionsNote);


    // Recording Location group
    FormData locationGroup = new FormData();
    locationGroup.left = new FormAttachment(0,0);
    locationGroup.top = new FormAttachment(grpDimensions, 10);
    locationGroup.right = new FormAttachment(100, 0);
    grpLocation.setLayoutData(locationGroup);
    grpLocation.setLayout(pageLayout);

    FormData LabelLocation = new FormData();
    LabelLocation.left = new FormAttachment(0,0);
    LabelLocation.top = new FormAttachment(grpLocation, 0);
    LabelLocation.right = new FormAttachment(100,0);
    lblFileName.setLayoutData(LabelLocation);

    FormData txtLocation = new FormData();
    txtLocation.left = new FormAttachment(0,0);
    txtLocation.top = new FormAttachment(lblFileName, 5);
    txtLocation.right = new FormAttachment(70,0);
    txtFileLocation.setLayoutData(txtLocation);

    FormData btnbrowse = new FormData();
    btnbrowse.left = new FormAttachment(txtFileLocation, 10);
    // Aligning the button's top to the field's top, shifted up one pixel, keeps the two on one
    // line.
    btnbrowse.top = new FormAttachment(txtFileLocation, -1, SWT.TOP);
    btnbrowse.right = new FormAttachment(100, 0);
    btnBrowseFile.setLayoutData(btnbrowse);

    //Label and button for location dialog
    FormData lblLocationDialog = new FormData();
    lblLocationDialog.top = new FormAttachment(txtFileLocation, 8);
    lblLocationDialog.left = new FormAttachment(0, 0);
    btnLocationDialog.setLayoutData(lblLocationDialog);


    // Packing computes the composite's size from the FormData set above.
    parent.pack();
  }

  /*
   * set up widget relationships, event handling, etc ...
   */
  private void initialiseWidgets(Shell parent) {

    // get the plugin's preference store
    IPreferenceStore pref = Activator.getDefault().getPreferenceStore();

    // initialise controls' display values
    btnUrlNotify.setSelection(pref.getBoolean("libUrlsNotRecorded")); //$NON-NLS-1$

    // A stored value of 0 in either key leaves the dropdown unselected; performApply then finds no
    // matching text and saves 144 by 144 unless the user picks an entry.
    setRecResolutionSelection(pref.getInt("recordingWidth"), //$NON-NLS-1$
                              pref.getInt("recordingHeight")); //$NON-NLS-1$

    // The directory dialog opens at the current field text; cancelling returns null, which leaves
    // the field unchanged.
    btnBrowseFile.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        DirectoryDialog dialog = new DirectoryDialog(btnBrowseFile.getShell());
        dialog.setFilterPath(txtFileLocation.getText());
        String dir = dialog.open();
        if (dir != null) {
          txtFileLocation.setText(dir);
        }
      }});

    // hand the preference store to the shared utility
    RecordingPreferenceUtil.setPreferences(pref);
  }

  /*
   * Set default control settings
   */
  @Override
  protected void performDefaults(){

    // The URL checkbox default is fixed here as checked, while the location-prompt default is the
    // store's own default value.
    btnUrlNotify.setSelection(true);
    // The fields are disabled first and re-enabled only if no preset matches: a 1920x1080 monitor
    // selects the custom entry with 1920 and 1080, a 2560x1440 one becomes 2000 by 1440, and a
    // 1024x768 one selects index 1 and leaves the fields disabled.
    setCustomDimensionsEnabled(false);
    // The default resolution is the primary monitor's size, limited to 2000 in each dimension. A
    // preset is chosen only when the monitor matches one exactly.
    setRecResolutionSelection(Math.min(2000, Display.getCurrent().getPrimaryMonitor().getBounds().width),
                              Math.min(2000, Display.getCurrent().getPrimaryMonitor().getBounds().height));
    txtFileLocation.setText(RecordingPreferenceUtil.getDefaultRecFileLocation());
    btnLocationDialog.setSelection(Activator.getDefault().getPreferenceStore().getDefaultBoolean("chooseRecLocationDialog")); //$NON-NLS-1$
    // Nothing is written to the store here; the restored values reach it only through
    // performApply.
    super.performDefaults();
  }


  /**
   * Validates the folder, derives the width and height from the dropdown, stores all values, hands
   * the store to RecordingPreferenceUtil and saves; performOk calls it after its own validation.
   */
  public void performApply() {

    try {
      IPreferenceStore pref = Activator.getDefault().getPreferenceStore();

      // A rejected path stops the whole apply, so none of the keys are written, including the
      // unrelated checkboxes; the validator has already shown its dialog.
      if (!validateRecordingPath(txtFileLocation)) {
        return;
      }

      //Get the resolution dimensions
      int width = 144, height = 144;
      // Width and height start at 144 and stay there when the custom boxes are empty or when the
      // combo text matches no entry, such as when nothing is selected.
      if(dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_Custom)) {

        // Only the 2000 upper bound is applied here; the 144 floor comes from the focus-out
        // listeners.
        if(txtBoxRecWidth.getText() != null && !txtBoxRecWidth.getText().isEmpty())
        width = Math.min(2000, Integer.parseInt(txtBoxRecWidth.getText()));

        if(txtBoxRecHeight.getText() != null && !txtBoxRecHeight.getText().isEmpty())
        height = Math.min(2000, Integer.parseInt(txtBoxRecHeight.getText()));

      } else if (dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_600)) {
        width = 600;
        height= 480;
      } else if (dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_1024)) {
        width = 1024;
        height= 768;
      } else if (dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_1280)) {
        width = 1280;
        height= 1024;
      } else if (dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_1600)) {
        width = 1600;
        height= 1200;
      }

      // These keys match the ones read in createWidgets and initialiseWidgets, so reopening the
      // page shows what was stored here.
      pref.setValue("libUrlsNotRecorded", btnUrlNotify.getSelection()); //$NON-NLS-1$
      pref.setValue("recordingWidth", width); //$NON-NLS-1$
      pref.setValue("recordingHeight", height); //$NON-NLS-1$
      pref.setValue("localRecordingLocation", txtFileLocation.getText().trim()); //$NON-NLS-1$
      pref.setValue("chooseRecLocationDialog", btnLocationDialog.getSelection()); //$NON-NLS-1$

      // hand the preference store to the shared utility
      RecordingPreferenceUtil.setPreferences(pref);

      //Save the preferences
      Activator.getDefault().savePluginPreferences();

    } catch (Exception e) {
      // Any exception, a parse failure included, is only logged; performApply returns nothing, so
      // performOk still closes the page afterwards.
      if (logger.isLoggable(Level.WARNING)) {
        logger.log(Level.WARNING, "", e); //$NON-NLS-1$
      }
    }
  }

  @Override
  public boolean performOk() {

    // Without a store the page closes with no validation or saving.
    if(Activator.getDefault().getPreferenceStore() == null)
      return super.performOk();

    // A failed check returns false so the dialog stays open; on success performApply validates the
    // same path once more.
    if (!validateRecordingPath(txtFileLocation)) {
      return false;
    }

    performApply();

    return super.performOk();
  }

  /**
   * Returns false and shows one warning dialog when the path has no usable root, cannot be created
   * or is not writable; a missing folder under a usable root is created with all its parents.
   */
  private boolean validateRecordingPath(Text recordingPath) {
    boolean validPath = true;
    // whether the path has a usable root
    boolean createUserDir = false;

    String recordingPathText = recordingPath.getText();
    String trimmedLocationPath = ""; //$NON-NLS-1$
    // On Windows the root is the text before the first separator: "C:\rec" yields "C:", which must
    // exist. A path with no separator yields all but its last character.
    String osName = System.getProperty( "os.name" ); //$NON-NLS-1$ 
    if ((osName !=null) && (osName.toLowerCase().startsWith( "windows" ))){ //$NON-NLS-1$
      for (int i = 0; i < recordingPathText.length(); i++) {
        trimmedLocationPath = recordingPathText.substring(0, i);
        if (recordingPathText.charAt(i) == File.separatorChar) {
          break;
        }
      }
      if ( ( new File(trimmedLocationPath).exists() )) {
        createUserDir = true;
      }
    }
    else if (recordingPathText.length() > 0)
    {
      // Elsewhere only an absolute path is accepted: "/home/u/rec" passes, "rec" does not, and an
      // empty text leaves createUserDir false, so it is rejected.
      char firstCharInPath = recordingPathText.substring((0), 1).charAt(0);
      if (firstCharInPath == File.separatorChar) {
        createUserDir = true;
      }
    }

    // make sure valid location
    if (createUserDir) {
      // Only reached when the root was accepted; the full path is then checked, created or tested
      // for write access.
      File file = new File(recordingPathText);

      if (!file.exists()) {
        // directory does not exist so try to create it
        if (!file.mkdirs()) {
          validPath = false;
          MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(),
                                                   Errors.err_saveLocationDialogErr_Header,
                                                   MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"), //$NON-NLS-1$
                                                   Errors.err_dirNotExist,
                                                   MessageDialog.WARNING,
                                                   new String[] { Messages.button_OK },
                                                   0);
          dialog.open();
          // Focus goes back to the path field so the user can correct it straight away.
          recordingPath.setFocus();
        }
      } else if (!file.canWrite()) {
        validPath = false;
        MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(),
                                                 Errors.err_saveLocationDialogErr_Header,
                                                 MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"), //$NON-NLS-1$
                                                 Errors.err_dirNoPermission,
                                                 MessageDialog.WARNING,
                                                 new String[] { Messages.button_OK },
                                                 0);
        dialog.open();
        recordingPath.setFocus();
      }
    } else {
      // Reached when the root check failed, including for an empty path on systems other than
      // Windows.
      validPath = false;
      MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(),
                                               Errors.err_saveLocationDialogErr_Header,
                                               MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"), //$NON-NLS-1$
                                               Errors.err_savePathNotValid,
                                               MessageDialog.WARNING,
                                               new String[] { Messages.button_OK },
                                               0);
      dialog.open();
      recordingPath.setFocus();
    }

    return validPath;
  }

  /**
   * Toggles the four custom controls together. Disabling keeps their text, so earlier custom
   * values reappear when the custom entry is chosen again; enabling fills only empty boxes, with
   * 1024 and 768.
   */
  private void setCustomDimensionsEnabled(boolean enable) {

    lblRecWidth.setEnabled(enable);
    txtBoxRecWidth.setEnabled(enable);
    lblRecHeight.setEnabled(enable);
    txtBoxRecHeight.setEnabled(enable);

    if(enable) {
      if(txtBoxRecWidth.getText() == null || txtBoxRecWidth.getText().isEmpty()) {
        //Default Width
        txtBoxRecWidth.setText(Integer.valueOf(1024).toString());
      }

      if(txtBoxRecHeight.getText() == null || txtBoxRecHeight.getText().isEmpty()) {
        //Default Height
        txtBoxRecHeight.setText(Integer.valueOf(768).toString());
      }
    }
  }

  /**
   * Returns the longest string length, starting from the first element, so the array must hold at
   * least one string; for "600x480" and "Custom" it returns 7.
   */
  private int getMaxLenghtFromStrings(String[] labels) {

    int maxStringLenght = labels[0].length();

    for(String label : labels) {
      if(label.length() > maxStringLenght) {
        maxStringLenght = label.length();
      }
    }

    return maxStringLenght;
  }

  /*
   * Selects the dropdown entry matching the given width and height
   */
  private void setRecResolutionSelection(int width, int height) {


    // Preset sizes select indexes 0 to 3 and must match exactly: 1024 by 768 selects index 1,
    // while 1024 by 769 falls through to the custom entry.
    if (width == 600 && height == 480) {
      dropdownRecDimensions.select(0);
    } else if (width == 1024 && height == 768) {
      dropdownRecDimensions.select(1);
    } else if (width == 1280 && height == 1024) {
      dropdownRecDimensions.select(2);
    } else if (width == 1600 && height == 1200) {
      dropdownRecDimensions.select(3);
    } else if (width != 0 && height != 0) {
      dropdownRecDimensions.select(4);
      setCustomDimensionsEnabled(true);
      //set custom values
      txtBoxRecWidth.setText(String.valueOf(width));
      txtBoxRecHeight.setText(String.valueOf(height));
    }
  }
}
