/*
 * Provides a preference page for viewing and editing the user's saved phone numbers and computers,
 * shown in a tree table with optional ring-no-answer seconds. The constructor copies endpoints
 * from EndpointManager into the page's own lists, and updateTable turns those lists into rows.
 * Choosing a row or the Add button calls modeChange, which fills and shows either the phone editor
 * or the computer editor in a stack. Key listeners check input as it is typed, and savePrefs
 * checks it again before writing additions, edits and pending removals back to EndpointManager and
 * saving. performOk and performApply both go through savePrefs; performApply also reloads the
 * lists and refreshes the call routing page.
 */
package com.ibm.collaboration.realtime.telephony.ui.preferences;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.EndpointDescriptor;
import com.ibm.collaboration.realtime.telephony.core.strings.Errors;
import com.ibm.collaboration.realtime.telephony.core.strings.LogMessages;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.internal.endpoint.EndpointDescriptorInternal;
import com.ibm.collaboration.realtime.telephony.internal.util.TelephonyCoreUtil;
import com.ibm.collaboration.realtime.telephony.ui.CommunityAdapter;
import com.ibm.collaboration.realtime.telephony.ui.ServiceProviderUtil;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointCondition;
import com.ibm.collaboration.realtime.telephony.ui.endpoint.EndpointManager;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.ui.widgets.ScrolledPage;
import com.ibm.icu.text.Normalizer;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

@SuppressWarnings({ "unchecked", "deprecation" })
public class PreferredNumbersPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private final static Logger logger = Logger.getLogger(PreferredNumbersPreferencePage.class.getPackage().getName());
    // Editor modes kept in current_mode: DEFAULT_MODE hides the editor, ADD_MODE opens an empty
    // phone editor, and EDIT_MODE loads the row at current_index.
    private final static int DEFAULT_MODE = 0;
    private final static int ADD_MODE = 1;
    private final static int EDIT_MODE = 2;
    // Inclusive bounds for ring-no-answer seconds. isValidSeconds accepts only whole numbers in
    // this range, the constructor lowers stored values above MAX_SECONDS, and the error messages
    // are built from both values.
    private final static int MIN_SECONDS = 1;
    private final static int MAX_SECONDS = 25;
    // Data key used on each tree item, and on editComp while editing, to hold the
    // EndpointDescriptor behind it. savePrefs reads the edited endpoint back from editComp under
    // this key.
    private final static String ENDPOINT_DATA_KEY = "EndpointDescriptor";

    /**
     * The tree item data key for the index of the row
     */
    private final static String ROW_INDEX = "row_index";

    private Tree numbersTable;
    private Button btnAdd;
    private Button btnRemove;
    // Mirrors the last value passed to setValid, including the calls made by the key listeners
    // through page. savePrefs reads it to decide whether the current input already failed
    // validation.
    private boolean isNumberValid = true;
    private Text phoneNumberText;
    private Group phoneGroup;
    private Text rnaPhone;
    private Button _videoSupportCheckBox;
    private Text _phoneTypeTextField;
    // True while the phone type field still shows the gray example text. The focus listener clears
    // the text and this flag on first focus, and ADD_MODE sets the flag again.
    boolean _isPhoneExample = true;

    // Warning icon, label and read-only text shown in the phone editor only when the edited
    // endpoint is flagged as a non-SUT endpoint. It stays hidden in add mode.
    private Composite _deviceNotSupportedComposite;
    private Text _deviceNotSupportText;

    // Computer group layout elements
    private Group computerGroup;
    private Composite editComp;
    private Text rnaComputer;
    // Chooses which of the two groups in editComp is shown. phoneGroup is used for adding and for
    // phone rows, and computerGroup is used for computer rows when ring-no-answer is supported.
    private StackLayout stackLayout;

    private int current_mode = DEFAULT_MODE;
    // Index of the selected table row, matching the ROW_INDEX data of that row, or -1 when no row
    // is selected. EDIT_MODE and the Remove button both call numbersTable.getItem with it, so it
    // must be a valid row index whenever they run.
    private int current_index = -1;

    // Working copies of the endpoints to display, split by isUserDefined. The table lists user
    // endpoints first, then system endpoints. removedEndpoints collects rows removed since the
    // last save, so savePrefs can remove them from the manager.
    private final Vector<EndpointDescriptor> userEndpoints = new Vector<EndpointDescriptor>();
    private final Vector<EndpointDescriptor> systemEndpoints = new Vector<EndpointDescriptor>();
    private final Vector<EndpointDescriptor> removedEndpoints = new Vector<EndpointDescriptor>();

    // Pending-change flags set during editing or by savePrefs. If any of them is set, savePrefs
    // saves the settings and then clears all three, together with removedEndpoints. rnaChanged is
    // only set by the constructor's clamping.
    private boolean endpointAdded = false;
    private boolean endpointRemoved = false;
    private boolean endpointChanged = false;
    private boolean rnaChanged = false;

    // Parameter types for the reflective lookup of setCurrentPageId(String) on the dialog that
    // contains the page.
    private static Class[] PARMS_1_STRING = new Class[] { String.class };
    // Self-reference used by the anonymous listeners, so page.setValid goes through the overriding
    // setValid and also updates isNumberValid.
    private PreferredNumbersPreferencePage page;
    private Link phoneNumberHelpLink;
    private Link sutHelpLink;

    /**
     * Loads the endpoints used by the page and limits the ring no answer seconds of user endpoints to the maximum.
     */
    public PreferredNumbersPreferencePage() {
        super();
        // Registers this instance so other pages, such as the call routing page, can reach it.
        // dispose clears the registration.
        PreferencesUtil.setPreferredNumbersPreferencePage(this);
        page = this;

        // Load computers and endpoints.
        EndpointManager.loadSettings();
        // Copies the manager's endpoints into userEndpoints and systemEndpoints. This must run
        // before the clamping loop below, which walks userEndpoints.
        refreshEndpoints();

        // Take care of any user endpoints that are > the max allowable.
        if (TelephonyUtil.isRnaSupported()) {
            // Any user endpoint whose seconds exceed MAX_SECONDS is lowered to it and written back
            // through addEndpoint. For example, a stored value of 40 becomes 25. Values below
            // MIN_SECONDS are left as they are.
            for (EndpointDescriptor endpoint : userEndpoints) {
                if (endpoint.getNoAnswerSeconds() > MAX_SECONDS) {
                    endpoint.setNoAnswerSeconds(MAX_SECONDS);
                    EndpointManager.addEndpoint(endpoint);
                    rnaChanged = true;
                }
            }
            if (rnaChanged) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "PreferredNumbersPreferencePage setNoAnswerSeconds");
                }
                // Saves once after the loop, and only when at least one endpoint was lowered, then
                // updates the preferred device control so it shows the new values.
                EndpointManager.saveSettings(true, 0);
                TelephonyUtil.updatePreferredDeviceControl();
            }
        }

    }

    @Override
    protected void contributeButtons(Composite parent) {
        // The following adds a "Apply" button
        Button applyButton = new Button(parent, SWT.PUSH);
        // Adds an Apply button of our own, because init calls noDefaultAndApplyButton and so
        // removes the page's standard Apply and Restore Defaults buttons. The width is the larger
        // of the standard dialog button width and the text's natural width.
        applyButton.setText(JFaceResources.getString("apply")); //$NON-NLS-1$
        Dialog.applyDialogFont(applyButton);
        int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        Point minButtonSize = applyButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.widthHint = Math.max(widthHint, minButtonSize.x);
        applyButton.setLayoutData(gd);

        applyButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                performApply();
            }
        });

        ((GridLayout) parent.getLayout()).numColumns += 2;
    }

    // Builds the page inside a ScrolledPage. From top to bottom it holds an optional link to the
    // call routing page, the numbers group with the table and buttons, and editComp, whose stack
    // holds the phone and computer editors. The method ends by filling the table and applying the
    // mode that applyData may have stored earlier.
    protected Control createContents(Composite parent) {
        ScrolledPage page = new ScrolledPage(parent);
        Composite outerContainer = page.getBody();

        GridLayout outerLayout = new GridLayout();
        outerLayout.marginHeight = 0;
        outerLayout.marginWidth = 0;
        outerContainer.setLayout(outerLayout);

        // Inner container
        Composite container = new Composite(outerContainer, SWT.NONE);
        container.setBackground(parent.getBackground());
        container.setLayout(new GridLayout());
        container.setLayoutData(new org.eclipse.swt.layout.GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH));

        // Only display call routing link if the corresponding preference page is not filtered.
        if (!WorkbenchAdapter.getInstance().isPreferencePageFiltered(PreferencesUtil.getCallRoutingPreferencePageId())) {
            Link link = new Link(container, SWT.WRAP);
            link.setLayoutData(new GridData());
            link.setText(Messages.link_routing_numbers);
            link.setLayoutData(new org.eclipse.swt.layout.GridData(GridData.FILL_HORIZONTAL));
            link.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // The page switch is deferred with asyncExec so it runs after the link's
                    // selection event has finished. The dialog's setCurrentPageId is called
                    // through reflection. Any failure, including a missing method, is caught and
                    // ignored, and the link then does nothing.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            // Switch the preference dialog to the call routing page through reflection.
                            IPreferencePageContainer containerObject = getContainer();
                            if (containerObject instanceof PreferenceDialog) {
                                Class preferenceDialogClass = containerObject.getClass();
                                try {
                                    Method method = preferenceDialogClass
                                            .getMethod("setCurrentPageId", PARMS_1_STRING); //$NON-NLS-1$
                                    if (method != null) {
                                        method.invoke(containerObject,
                                                PreferencesUtil.getCallRoutingPreferencePageId());
                                    }
                                } catch (Throwable t) {
                                    // Intentionally ignored
                                }
                            }
                        }
                    });
                }
            });
        }

        // Group: Preferred Numbers
        Group numbersGroup = new Group(container, SWT.NONE);
        numbersGroup.setText(Messages.saved_numbers);
        numbersGroup.setLayoutData(new org.eclipse.swt.layout.GridData(GridData.FILL_HORIZONTAL));
        GridLayout groupLayout = new GridLayout();
        groupLayout.marginHeight = 10;
        groupLayout.marginWidth = 10;
        groupLayout.numColumns = 2;
        numbersGroup.setLayout(groupLayout);

        // Table
        GridData tableGridData = new org.eclipse.swt.layout.GridData(GridData.FILL_HORIZONTAL);
        tableGridData.horizontalSpan = 2;
        tableGridData.heightHint = 120;

        // SWT.SINGLE means at most one row is selected, so the selection listener reads only
        // element 0.
        numbersTable = new Tree(numbersGroup, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
        numbersTable.setLayoutData(tableGridData);

        TreeColumn contactNameColumn = new TreeColumn(numbersTable, SWT.LEFT);
        contactNameColumn.setText(Messages.phone_type);
        contactNameColumn.setWidth(150);

        TreeColumn specificPhoneColumn = new TreeColumn(numbersTable, SWT.LEFT);
        specificPhoneColumn.setText(Messages.phone_number);
        specificPhoneColumn.setWidth(170);

        // The ring-no-answer column exists only when ring-no-answer is supported. Its text is
        // column index 2, which createTableItem, the accessibility name and EDIT_MODE all read.
        if (TelephonyUtil.isRnaSupported()) {
            TreeColumn rnaColumn = new TreeColumn(numbersTable, SWT.LEFT);
            rnaColumn.setText(Messages.ring_no_answer);
            rnaColumn.pack();
            rnaColumn.setWidth(150);
        }

        numbersTable.setHeaderVisible(true);

        numbersTable.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                TreeItem item = numbersTable.getSelection()[0];
                // The row index comes from the item's ROW_INDEX data rather than from its position
                // in the tree. updateTable assigns both the same way, so getItem(current_index) in
                // modeChange finds this same item.
                current_index = ((Integer) item.getData(ROW_INDEX)).intValue();
                modeChange(EDIT_MODE);
            }
        });

        GridData buttonGridData = new org.eclipse.swt.layout.GridData(GridData.FILL_HORIZONTAL);
        buttonGridData.horizontalSpan = 2;

        Composite buttonContainer = new Composite(numbersGroup, SWT.NONE);
        buttonContainer.setLayoutData(buttonGridData);
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.marginHeight = 10;
        buttonLayout.marginWidth = 0;
        buttonLayout.numColumns = 2;
        buttonContainer.setLayout(buttonLayout);

        // button 1 - Add
        btnAdd = new Button(buttonContainer, SWT.PUSH);
        btnAdd.setText(Messages.add_new_number);
        GridData addButtonGridData = new org.eclipse.swt.layout.GridData();
        btnAdd.setLayoutData(addButtonGridData);
        // Add is shown and enabled only when the community allows preferred number changes. Remove
        // is shown under the same rule but stays disabled until EDIT_MODE selects a user-defined
        // row.
        btnAdd.setVisible(CommunityAdapter.isAllowPreferredNumberChanges());
        btnAdd.setEnabled(CommunityAdapter.isAllowPreferredNumberChanges());

        btnAdd.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                modeChange(ADD_MODE);
                phoneNumberText.setFocus();
            }
        });

        // button 2 - Remove
        btnRemove = new Button(buttonContainer, SWT.PUSH);
        btnRemove.setText(Messages.remove_phone_number);
        btnRemove.setVisible(CommunityAdapter.isAllowPreferredNumberChanges());
        btnRemove.setEnabled(false);

        btnRemove.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                TreeItem item = numbersTable.getItem(current_index);
                EndpointDescriptor endpoint = (EndpointDescriptor) item.getData(ENDPOINT_DATA_KEY);

                // Check if this selected endpoint is being used by any of the rules
                List rules = EndpointManager.getConditions();
                Vector conditionsUsedInRules = new Vector();
                for (int i = 0; i < rules.size(); i++) {
                    EndpointCondition condition = (EndpointCondition) rules.get(i);
                    if (condition.isEndpointUsed(endpoint.getKey())) {
                        conditionsUsedInRules.add(Integer.valueOf(i + 1));
                    }
                }
                // If this selected endpoint is being used by rules, display a warning message
                if (conditionsUsedInRules.size() > 0) {
                    StringBuffer rulesList = new StringBuffer();
                    for (int i = 0; i < conditionsUsedInRules.size() - 1; i++) {
                        rulesList.append(((Integer) conditionsUsedInRules.get(i)).toString());
                        rulesList.append(", "); //$NON-NLS-1$
                    }
                    rulesList.append(((Integer) conditionsUsedInRules.lastElement()).toString());
                    MessageDialog.openWarning(null, Messages.remove_number,
                            NLS.bind(Messages.device_is_used_in_rules, rulesList.toString()));
                } else {
                    // Otherwise remove the contact from the list
                    removeCurrentContact();
                    endpointRemoved = true;
                    modeChange(DEFAULT_MODE);
                    btnAdd.setFocus();
                }
            }
        });

        GridData removeButtonGridData = new org.eclipse.swt.layout.GridData();
        btnRemove.setLayoutData(removeButtonGridData);

        // Add/Edit layout
        editComp = new Composite(container, SWT.NONE);
        GridData layoutData = new org.eclipse.swt.layout.GridData(GridData.FILL_HORIZONTAL);
        editComp.setLayoutData(layoutData);
        stackLayout = new StackLayout();
        // StackLayout shows only its topControl. modeChange sets topControl and calls
        // editComp.layout() to switch between phoneGroup and computerGroup.
        editComp.setLayout(stackLayout);

        // Group: Phone specific input -- when adding or editing a number
        phoneGroup = new Group(editComp, SWT.NONE);
        phoneGroup.setText(Messages.new_phone_number);
        GridLayout addEditGroupLayout = new GridLayout(4, false);
        addEditGroupLayout.marginHeight = 10;
        addEditGroupLayout.marginWidth = 10;
        phoneGroup.setLayout(addEditGroupLayout);

        // 1st row - Phone Type
        Label addPhoneLabelLeft = new Label(phoneGroup, SWT.WRAP);
        addPhoneLabelLeft.setText(Messages.phone_type_w_hotkey);
        GridData ghd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        addPhoneLabelLeft.setLayoutData(ghd);

        _phoneTypeTextField = new Text(phoneGroup, SWT.BORDER);
        ghd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
        ghd.widthHint = 240;
        _phoneTypeTextField.setLayoutData(ghd);
        // The field starts with gray example text. The focus listener clears it on the first focus
        // while _isPhoneExample is set, and isLabelValid rejects the example text if it is saved
        // unchanged.
        Color grayColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
        _phoneTypeTextField.setForeground(grayColor);
        _phoneTypeTextField.setText(Messages.example_phone_type);
        FocusListener focusListener = new FocusListener() {
            public void focusGained(FocusEvent event) {
                if (getIsPhoneTypeExample()) {
                    _phoneTypeTextField.setText(""); //$NON-NLS-1$
                    Color grayColor = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
                    _phoneTypeTextField.setForeground(grayColor);
                    _isPhoneExample = false;
                }
            }

            public void focusLost(FocusEvent event) {
                return;
            }
        };
        _phoneTypeTextField.addFocusListener(focusListener);

        // 2nd row - Phone number
        Label addPhoneLabelRight = new Label(phoneGroup, SWT.NONE);
        addPhoneLabelRight.setText(Messages.phone_number2);
        ghd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        addPhoneLabelRight.setLayoutData(ghd);

        phoneNumberText = new Text(phoneGroup, SWT.BORDER);
        ghd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        ghd.widthHint = 240;
        phoneNumberText.setLayoutData(ghd);
        phoneNumberText.addKeyListener(new KeyListener() {

            public void keyReleased(KeyEvent e) {
                // validate number pad entry
                String newNumber = phoneNumberText.getText();
                // This local isNumberValid hides the field of the same name. The field is changed
                // only through setValid below.
                boolean isNumberValid = TelephonyCoreUtil.isValidPreferredNumber(newNumber);

                // The help link is updated on each key release. Whenever it is shown, the
                // ring-no-answer field is disabled.
                displaySUTHelpLink(newNumber);

                boolean onloadValid = true;
                String onloadMessage = null;

                // The phone number is checked first, then the seconds field, so an invalid number
                // hides a seconds error. An empty number is not reported here, because savePrefs
                // rejects it with its own warning.
                if (!isNumberValid && !"".equals(newNumber)) { //$NON-NLS-1$
                    onloadMessage = Messages.number_is_invalid;
                    onloadMessage = SwtUtils.wrapLeftToRightEmbedding(onloadMessage);
                    onloadValid = false;
                } else if (TelephonyUtil.isRnaSupported() && !isValidSeconds(rnaPhone.getText())) {
                    onloadValid = false;
                    onloadMessage = NLS.bind(Messages.err_must_be_int, Integer.valueOf(MIN_SECONDS),
                            Integer.valueOf(MAX_SECONDS));
                    onloadMessage = SwtUtils.wrapLeftToRightEmbedding(onloadMessage);
                }
                // An error message of null clears any earlier message. Because page.setValid is
                // overridden, it also stores the result in isNumberValid for savePrefs.
                PreferredNumbersPreferencePage.this.page.setErrorMessage(onloadMessage);
                PreferredNumbersPreferencePage.this.page.setValid(onloadValid);
            }

            public void keyPressed(KeyEvent e) {
            }
        });

        // 3rd row - Help link relating to phone number format
        phoneNumberHelpLink = new Link(phoneGroup, SWT.NONE);
        phoneNumberHelpLink.setText(Messages.how_to_format_my_number_link);
        ghd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        phoneNumberHelpLink.setLayoutData(ghd);
        phoneNumberHelpLink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                MessageDialog.openInformation(phoneNumberHelpLink.getShell(), Messages.how_to_format_my_number_title,
                        Messages.how_to_format_my_number_message);
            }
        });

        if (TelephonyUtil.isRnaSupported()) {
            // 4th row - Ring No Answer
            Label rnaLabel = new Label(phoneGroup, SWT.NONE);
            rnaLabel.setText(Messages.ring_no_answer_lbl);
            ghd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
            rnaLabel.setLayoutData(ghd);

            rnaPhone = new Text(phoneGroup, SWT.BORDER);
            // The text limit of three characters bounds what can be typed, while isValidSeconds
            // bounds the accepted range to MIN_SECONDS through MAX_SECONDS.
            rnaPhone.setText(String.valueOf(TelephonyCoreUtil.getDefaultRingNoAnswerSeconds()));
            rnaPhone.setTextLimit(3);
            ghd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            if (SwtUtils.usingHighContrast()) {
                ghd.widthHint = 55;
            } else {
                ghd.widthHint = 20;
            }
            rnaPhone.setLayoutData(ghd);
            rnaPhone.addKeyListener(new KeyListener() {

                // Unlike the phone number listener, this one checks the seconds field first. The
                // message shown is therefore about the field being edited, and the number's error
                // shows only when the seconds are valid.
                public void keyReleased(KeyEvent e) {
                    String newNumber = phoneNumberText.getText();
                    boolean isNumberValid = TelephonyCoreUtil.isValidPreferredNumber(newNumber);

                    displaySUTHelpLink(newNumber);

                    boolean onloadValid = true;
                    String onloadMessage = null;

                    if (!isValidSeconds(rnaPhone.getText())) {
                        onloadValid = false;
                        onloadMessage = NLS.bind(Messages.err_must_be_int, Integer.valueOf(MIN_SECONDS),
                                Integer.valueOf(MAX_SECONDS));
                        onloadMessage = SwtUtils.wrapLeftToRightEmbedding(onloadMessage);
                    } else if (!isNumberValid && !"".equals(newNumber)) { //$NON-NLS-1$
                        onloadValid = false;
                        onloadMessage = Messages.number_is_invalid;
                        onloadMessage = SwtUtils.wrapLeftToRightEmbedding(onloadMessage);
                    }

                    PreferredNumbersPreferencePage.this.page.setErrorMessage(onloadMessage);
                    PreferredNumbersPreferencePage.this.page.setValid(onloadValid);
                }

                public void keyPressed(KeyEvent e) {
                }
            });
            Link rnaLink = new Link(phoneGroup, SWT.NONE);
            rnaLink.setText(Messages.rna_link);
            ghd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            rnaLink.setLayoutData(ghd);
            rnaLink.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    MessageDialog.openWarning(null, Messages.adjust_ring_time,
                            NLS.bind(Messages.ring_time_explanation, Integer.valueOf(MIN_SECONDS),
                                    Integer.valueOf(MAX_SECONDS)));
                }
            });
        }

        // Add 'Video' checkbox if it exists.
        if (ServiceProviderUtil.isThirdPartyVideoAllowed()) {
            _videoSupportCheckBox = new Button(phoneGroup, SWT.CHECK);
            _videoSupportCheckBox.setText(Messages.device_supports_video);
            ghd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);
            _videoSupportCheckBox.setLayoutData(ghd);
        }

        // Group: this results in the display of text indicating that the selected device is not supported.

        // All elements are hidden on init.
        // Composite
        _deviceNotSupportedComposite = new Composite(phoneGroup, SWT.NONE);
        FormLayout formLayout = new FormLayout();
        _deviceNotSupportedComposite.setLayout(formLayout);
        GridData layoutD = new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);
        _deviceNotSupportedComposite.setLayoutData(layoutD);

        // Icon label
        Label iconLabel = new Label(_deviceNotSupportedComposite, SWT.NONE);
        iconLabel.setImage(ImageCache.getImage(TelephonyUIPlugin.getDefault(), "images/Warning_12x12.png"));
        FormData fd = new FormData();
        fd.top = new FormAttachment(0, 2);
        fd.left = new FormAttachment(0, 0);
        iconLabel.setLayoutData(fd);

        // "Not supported" label
        Label notSupportedLabel = new Label(_deviceNotSupportedComposite, SWT.WRAP);
        notSupportedLabel.setText(Messages.device_not_supported_by_service_providers);
        fd = new FormData();
        fd.top = new FormAttachment(0, 0);
        fd.left = new FormAttachment(0, 16);
        notSupportedLabel.setLayoutData(fd);

        // Text
        _deviceNotSupportText = new Text(_deviceNotSupportedComposite, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP
                | SWT.BORDER | SWT.V_SCROLL);
        _deviceNotSupportText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        fd = new FormData();
        fd.top = new FormAttachment(notSupportedLabel, 5);
        fd.left = new FormAttachment(0, 16);
        fd.width = 420;
        fd.height = 32;
        _deviceNotSupportText.setLayoutData(fd);

        _deviceNotSupportedComposite.setVisible(false);
        // End group: display of text indicating that the selected device is not supported.

        // Add click-able warning to be displayed for endpoints not supported by SUT.
        if (CommunityAdapter.isSUTEnabled()
                && !(WorkbenchAdapter.getInstance().isPreferencePageFiltered(PreferencesUtil
                        .getCallRoutingPreferencePageId()))) {
            sutHelpLink = new Link(phoneGroup, SWT.WRAP);
            layoutD = new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);
            layoutD.widthHint = 512;
            sutHelpLink.setLayoutData(layoutD);
            sutHelpLink.setText(Messages.device_not_supported_by_sut_message);
            sutHelpLink.setVisible(false);
            sutHelpLink.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // Same deferred, reflective page switch as the routing link near the top of
                    // the page. Any failure is ignored.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            IPreferencePageContainer containerObject = getContainer();
                            if (containerObject instanceof PreferenceDialog) {
                                Class preferenceDialogClass = containerObject.getClass();
                                try {
                                    Method method = preferenceDialogClass
                                            .getMethod("setCurrentPageId", PARMS_1_STRING); //$NON-NLS-1$
                                    if (method != null) {
                                        method.invoke(containerObject, PreferencesUtil
                                                .getCallRoutingPreferencePageId());
                                    }
                                } catch (Throwable t) {
                                    // Intentionally ignored
                                }
                            }
                        }
                    });
                }
            });
        }

        // Group: Computer specific input -- displayed when user selects a computer (to edit)
        computerGroup = new Group(editComp, SWT.NONE);
        computerGroup.setText(SwtUtils.removeMnemonic(Messages.edit));
        GridData compEditGridData = new org.eclipse.swt.layout.GridData(GridData.FILL_HORIZONTAL);
        computerGroup.setLayoutData(compEditGridData);
        GridLayout computerGroupLayout = new GridLayout(2, false);
        computerGroupLayout.marginHeight = 10;
        computerGroupLayout.marginWidth = 10;
        computerGroup.setLayout(computerGroupLayout);
        Label rnaLabelC = new Label(computerGroup, SWT.WRAP);
        rnaLabelC.setText(Messages.lbl_computer_rna);
        rnaLabelC.setLayoutData(new GridData());
        rnaComputer = new Text(computerGroup, SWT.BORDER);
        // This starting value is replaced by the endpoint's stored seconds when EDIT_MODE opens a
        // computer row.
        rnaComputer.setText("30"); //$NON-NLS-1$
        rnaComputer.setTextLimit(3);
        GridData compGridData = new GridData();
        if (SwtUtils.usingHighContrast()) {
            compGridData.widthHint = 55;
        } else {
            compGridData.widthHint = 20;
        }
        rnaComputer.setLayoutData(compGridData);
        rnaComputer.addKeyListener(new KeyListener() {

            public void keyReleased(KeyEvent e) {
                // Checks only the computer seconds field and sets both the page's error message
                // and its validity, which also updates isNumberValid.
                if (!isValidSeconds(rnaComputer.getText())) {
                    String onloadMessage = NLS.bind(Messages.err_must_be_int, Integer.valueOf(MIN_SECONDS),
                            Integer.valueOf(MAX_SECONDS));
                    onloadMessage = SwtUtils.wrapLeftToRightEmbedding(onloadMessage);
                    PreferredNumbersPreferencePage.this.page.setErrorMessage(onloadMessage);
                    PreferredNumbersPreferencePage.this.page.setValid(false);
                } else {
                    PreferredNumbersPreferencePage.this.page.setErrorMessage(null);
                    PreferredNumbersPreferencePage.this.page.setValid(true);
                }
            }

            public void keyPressed(KeyEvent e) {
            }
        });

        // Make sure that tree table entries contain enough information to be readable by text reading software.
        numbersTable.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            // ACC.CHILDID_SELF asks for the tree's own name. Any other childID is resolved to its
            // TreeItem, whose columns are formatted into one spoken description. The description
            // includes column 2 only when ring-no-answer is supported, matching the columns
            // created above.
            public void getName(AccessibleEvent e) {
                if (e.childID == ACC.CHILDID_SELF) {
                    e.result = Messages.saved_numbers;
                } else {
                    TreeItem item = (TreeItem) Display.getCurrent().findWidget(numbersTable, e.childID);
                    if (item != null) {
                        String name = item.getText(0);
                        String number = item.getText(1);
                        String format = null;
                        Object[] args = null;
                        if (TelephonyUtil.isRnaSupported()) {
                            format = Messages.preferred_number_desc_sut;
                            args = new Object[] { name, number, item.getText(2) };
                        } else {
                            format = Messages.preferred_number_desc;
                            args = new Object[] { name, number };
                        }
                        e.result = MessageFormat.format(format, args);
                    }
                }
            }
        });

        // applyData may have set current_mode before the contents were created; this applies that
        // mode to the fresh widgets, using DEFAULT_MODE when EDIT_MODE has no selected row.
        updateTable();

        modeChange((current_mode == EDIT_MODE && current_index < 0) ? DEFAULT_MODE : current_mode);

        return page;
    }

    // Removes the page's standard Restore Defaults and Apply buttons. contributeButtons supplies
    // the Apply button instead.
    public void init(IWorkbench workbench) {
        noDefaultAndApplyButton();
    }

    // A failed save leaves the editor open with its input and focus unchanged. After a successful
    // save, the lists are reloaded from the manager, the table is rebuilt and the editor is
    // hidden.
    public void performApply() {
        // Only refresh the table when the save succeeded.
        if (savePrefs()) {
            refreshEndpoints();
            updateTable();
            current_mode = DEFAULT_MODE;
            editComp.setVisible(false);
            btnRemove.setEnabled(false);
        }

        // Force 'Routing Numbers' preference page refresh regardless of if user
        // re-selected Preferred Numbers preference page.
        CallRoutingPreferencePage _callRoutingPrefPage = PreferencesUtil.getCallRoutingPreferencePage();
        if (_callRoutingPrefPage != null) {
            _callRoutingPrefPage.refreshPage();
        }
    }

    /* (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.PreferencePage#performCancel() */
    public boolean performCancel() {
        return true;
    }

    /* (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.PreferencePage#performDefaults() */
    public void performDefaults() {
        modeChange(DEFAULT_MODE);
    }

    /* (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.IPreferencePage#performOk() */
    public boolean performOk() {
        if (savePrefs()) {
            return true;
        }
        return false;
    }

    // Expects current_index to be a valid row. Rows without an endpoint are left untouched. The
    // disposed item is then rebuilt away by updateTable, which also renumbers ROW_INDEX for the
    // remaining rows.
    private void removeCurrentContact() {
        TreeItem item = numbersTable.getItem(current_index);
        EndpointDescriptor endpoint = (EndpointDescriptor) item.getData(ENDPOINT_DATA_KEY);
        if (endpoint == null) {
            return;
        }
        // Only the page's lists and the table change here. The manager is updated on the next save
        // through the endpointRemoved flag.
        userEndpoints.remove(endpoint);
        removedEndpoints.add(endpoint);
        item.dispose();
        numbersTable.setFocus();
        updateTable();
    }

    /**
     * Validates the input and saves added, changed or removed endpoints.
     * 
     * @return false if validation failed, true otherwise
     */
    private boolean savePrefs() {
        EndpointDescriptor endpoint = null;
        // Checked before the computer branch. With StackLayout only the top control is visible, so
        // at most one of the two branches applies.
        if (phoneGroup != null && phoneGroup.isVisible()) {
            String phoneType = _phoneTypeTextField.getText().trim();
            String phoneNumber = phoneNumberText.getText().trim();
            String rna = null;
            // isNumberValid holds the last setValid result, which may come from the number check
            // or from the seconds check. The seconds are tested again first, to pick which error
            // to show and which field to focus.
            if (!isNumberValid) {
                if (TelephonyUtil.isRnaSupported() && !isValidSeconds(rnaPhone.getText())) {
                    MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.preferred_numbers,
                            NLS.bind(Messages.err_must_be_int, Integer.valueOf(MIN_SECONDS),
                                    Integer.valueOf(MAX_SECONDS)));
                    rnaPhone.setFocus();
                    return false;
                }
                MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.preferred_numbers,
                        Messages.number_is_invalid);
                phoneNumberText.setFocus();
                return false;
            } else if (phoneNumber.equals("")) { //$NON-NLS-1$
                MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Messages.preferred_numbers,
                        Messages.must_nonempty);
                phoneNumberText.setFocus();
                return false;
            }

            // Throw message if service is not available and the user is attempting to enter a number that is not a
            // sip uri.
            if (TelephonyCoreUtil.isSipUri(phoneNumber) == false
                    && CommunityAdapter.isTelephonyServiceAvailable() == false) {
                MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.error_saving_preferred_numbers,
                        Messages.service_unavailable_unable_save);
                setValid(false);
                return false;
            }

            // save new number
            if (current_mode == ADD_MODE) {

                // The label is validated only in ADD_MODE and when an edit changes it. An
                // unchanged label in EDIT_MODE is therefore not reported as a duplicate of itself.
                if (!isLabelValid(phoneType)) { // Display error message and set focus on label field.
                    _phoneTypeTextField.setFocus();
                    return false;
                }

                // create a new EndpointDescriptor
                endpoint = CallFactory.getInstance().createEndpointDescriptor();

                // The endpoint's URI is converted from the number as typed, while the typed number
                // is kept as the display value. The endpoint counts as a telephone when that URI
                // is a tel or H.323 URI.
                String uri = getAddressUri(phoneNumber);
                String displayValue = phoneNumber;
                endpoint.setAddressUri(uri);
                endpoint.setDisplayValue(displayValue);
                endpoint.setLabel(phoneType);
                endpoint.setIsTelephone(TelephonyCoreUtil.isTelUri(uri) || TelephonyCoreUtil.isH323Uri(uri));
                endpoint.setIsUserDefined(true);
                // The video checkbox only exists when third party video is allowed.
                if (_videoSupportCheckBox != null) {
                    endpoint.setIsVideoDevice(_videoSupportCheckBox.getSelection());
                }

                // Seconds are read only when the new URI supports ring-no-answer. If the SUT link
                // disabled the seconds field, displaySUTHelpLink has already reset it to a valid
                // default, so parsing succeeds.
                if (TelephonyUtil.isRnaSupported(endpoint.getAddressUri())) { // Only check rna if available for device.
                    rna = rnaPhone.getText();
                    endpoint.setNoAnswerSeconds((new Integer(rna)).intValue());
                }

                // The new endpoint goes into the page's list now, but reaches the manager only in
                // the save block below, through endpointAdded.
                userEndpoints.add(endpoint);
                endpointAdded = true;
            } else if (current_mode == EDIT_MODE) {
                // modeChange stored the edited endpoint on editComp. Each changed attribute is
                // written through EndpointManager, and each change sets endpointChanged, so one
                // save covers all of them.
                endpoint = (EndpointDescriptor) editComp.getData(ENDPOINT_DATA_KEY);
                if (endpoint != null) {
                    String phoneLabel = endpoint.getLabel();
                    String address = endpoint.getDisplayValue();

                    // update phone type
                    if ((phoneType == null && phoneLabel != null) || (phoneType != null && !phoneType.equals(phoneLabel))) {
                        if (!isLabelValid(phoneType)) { // Display error message and set focus on label field.
                            _phoneTypeTextField.setFocus();
                            return false;
                        }
                        EndpointManager.updateEndpointLabel(endpoint, phoneType);
                        endpointChanged = true;
                    }

                    // update phone number
                    if ((phoneNumber == null && address != null)
                            || (phoneNumber != null && !phoneNumber.equals(address))) {

                        EndpointManager.updateEndpointNumber(endpoint, phoneNumber);

                        // If the phone number is changed for a non-SUT endpoint, clear the non-SUT endpoint status from
                        // the changed endpoint.
                        if (endpoint instanceof EndpointDescriptorInternal
                                && ((EndpointDescriptorInternal) endpoint).isNonSutEndpoint()) {
                            ((EndpointDescriptorInternal) endpoint).setIsNonSutEndpoint(false);
                        }

                        endpointChanged = true;
                    }
                    // If device supports ring no answer, update the seconds.
                    if (TelephonyUtil.isRnaSupported(endpoint.getAddressUri())) {
                        rna = rnaPhone.getText();
                        int rnaSeconds = (new Integer(rna)).intValue();
                        if (rnaSeconds != endpoint.getNoAnswerSeconds()) {
                            endpoint.setNoAnswerSeconds(rnaSeconds);
                            EndpointManager.addEndpoint(endpoint);
                            endpointChanged = true;
                        }
                    }
                    // The video checkbox only exists when third party video is allowed.
                    if (_videoSupportCheckBox != null) {
                        if (endpoint.isVideoDevice() != _videoSupportCheckBox.getSelection()) {
                            endpoint.setIsVideoDevice(_videoSupportCheckBox.getSelection());
                            EndpointManager.addEndpoint(endpoint);
                            endpointChanged = true;
                        }
                    }
                }
            }
            if (endpointAdded || endpointChanged) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, NLS.bind(LogMessages.preferred_number_is_saved, phoneType, phoneNumber));
                }
            }
        } else if (computerGroup != null && computerGroup.isVisible()) {
            // The computer editor changes only the ring-no-answer seconds, and only when
            // ring-no-answer is supported. The value is checked again here because nothing else in
            // this method checks rnaComputer before it is parsed.
            endpoint = (EndpointDescriptor) editComp.getData(ENDPOINT_DATA_KEY);
            // update computer rna value
            if (TelephonyUtil.isRnaSupported()) {

                String rna = rnaComputer.getText();
                if (!isValidSeconds(rna)) {
                    MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.preferred_numbers,
                            NLS.bind(Messages.err_must_be_int, Integer.valueOf(MIN_SECONDS),
                                    Integer.valueOf(MAX_SECONDS)));
                    rnaComputer.setFocus();
                    return false;
                }
                int rnaSeconds = (new Integer(rna)).intValue();
                if (rnaSeconds != endpoint.getNoAnswerSeconds()) {
                    endpoint.setNoAnswerSeconds(rnaSeconds);
                    endpointChanged = true;
                }
            }
        }
        // Removals are reconciled only here. Every user-defined endpoint the manager still holds
        // that appears in removedEndpoints is removed, which covers all rows removed since the
        // last save. After saving, the flags and removedEndpoints are cleared, so a second save
        // with no new edits writes nothing.
        if (endpointAdded || endpointChanged || endpointRemoved) {
            if (endpointAdded) {
                EndpointManager.addEndpoint(endpoint);
            }
            // Removals are only reconciled here. Every user-defined endpoint the manager still
            // holds that was removed from the table is removed, covering all rows removed since
            // the last save.
            if (endpointRemoved) {
                List<EndpointDescriptor> endpointList = (List<EndpointDescriptor>) EndpointManager.getEndpoints();
                Iterator<EndpointDescriptor> iterator = endpointList.iterator();

                while (iterator.hasNext()) {
                    EndpointDescriptor endpointItem = iterator.next();
                    if (endpointItem.isUserDefined() && removedEndpoints.contains(endpointItem)) {
                        EndpointManager.removeEndpoint(endpointItem.getKey());
                    }
                }
            }
            EndpointManager.saveSettings(true, 0);
            TelephonyUtil.updatePreferredDeviceControl();
            endpointAdded = false;
            endpointChanged = false;
            endpointRemoved = false;
            removedEndpoints.clear();

            // Posts a preferred-number-list request through the MessageProcessor after each save
            // that changed something, so listeners of that event see the new list.
            MessageEvent event = new MessageEvent(MessageEventConstants.ImVoicePreferredNumberListRequest);
            MessageProcessor.getInstance().postMessageEvent(event);
        }

        return true;
    }

    // Rebuilds every row: user endpoints first, then system endpoints. tableRow counts only the
    // items actually created, so each ROW_INDEX equals the item's position in the tree. For
    // example, if the second of three endpoints is skipped, the rows get indexes 0 and 1, not 0
    // and 2.
    public void updateTable() {
        // Remove any existing rows and populate the table with the available connected devices.
        numbersTable.removeAll();
        int tableRow = 0;
        Iterator<EndpointDescriptor> iterator = userEndpoints.iterator();
        while (iterator.hasNext()) {
            EndpointDescriptor endpoint = iterator.next();
            TreeItem item = createTableItem(endpoint, tableRow);
            if (item != null) {
                tableRow++;
            }
        }

        iterator = systemEndpoints.iterator();
        while (iterator.hasNext()) {
            EndpointDescriptor endpoint = iterator.next();
            TreeItem item = createTableItem(endpoint, tableRow);
            if (item != null) {
                tableRow++;
            }
        }
    }

    // Returns null, creating no row, for voicemail devices and for endpoints whose label and
    // display value are both null. A null label or number in a created row is shown as an empty
    // string.
    private TreeItem createTableItem(EndpointDescriptor endpoint, int tableRow) {
        String label = endpoint.getLabel();
        String number = endpoint.getDisplayValue();

        if ((label != null || number != null) && !endpoint.isVoicemailDevice()) {
            String displayedNumber = number;

            // On right-to-left UIs a phone number is prefixed with U+200E, the Unicode
            // left-to-right mark, so its digits keep their order. The stored display value is left
            // unchanged.
            if (TelephonyUtil.isPhoneNumber(number)) {
                if (SwtUtils.isRunningBidiUI()) {
                    // Ensure phone number won't be flipped on right-to-left systems.
                    displayedNumber = "\u200e" + number; //$NON-NLS-1$
                }
            }

            TreeItem item = new TreeItem(numbersTable, SWT.NONE);
            item.setText(0, (label == null) ? "" : label); //$NON-NLS-1$
            item.setText(1, (displayedNumber == null) ? "" : displayedNumber); //$NON-NLS-1$
            item.setData(ENDPOINT_DATA_KEY, endpoint);
            item.setData(ROW_INDEX, tableRow);

            if (TelephonyUtil.isRnaSupported()) {
                item.setText(2, Integer.valueOf(endpoint.getNoAnswerSeconds()).toString());
            }

            // When SUT is enabled, any endpoint whose address is not a tel URI shows the
            // not-applicable text in column 2, replacing the seconds written just above.
            if (CommunityAdapter.isSUTEnabled() && !TelephonyCoreUtil.isTelUri(endpoint.getAddressUri())) {
                item.setText(2, Messages.not_applicable);
            }

            // Add warning icon to mark non-SUT endpoints.
            if (endpoint instanceof EndpointDescriptorInternal
                    && ((EndpointDescriptorInternal) endpoint).isNonSutEndpoint()) {
                item.setImage(ImageCache.getImage(TelephonyUIPlugin.getDefault(), "images/Warning_12x12.png"));
            }

            return item;
        }

        return null;
    }

    /**
     * @param phoneNumber
     * @return the address uri for the phone number
     */
    private String getAddressUri(String phoneNumber) {
        return TelephonyCoreUtil.convertPhoneNumberToAddressUri(phoneNumber);
    }

    /**
     * @param seconds
     * @return true if the value is a whole number between MIN_SECONDS and MAX_SECONDS
     */
    private boolean isValidSeconds(String seconds) {
        boolean valid = false;

        String normalizedSeconds = Normalizer.normalize(seconds, Normalizer.NFKC);
        if (normalizedSeconds.matches("\\d+") && new Integer(normalizedSeconds) >= MIN_SECONDS //$NON-NLS-1$
                && new Integer(normalizedSeconds) <= MAX_SECONDS) {
            valid = true;
        }

        return valid;
    }

    // Stores only the requested mode. The widgets may not exist yet, so createContents applies the
    // mode later. Any value whose text is neither "ADD_MODE" nor "EDIT_MODE" selects DEFAULT_MODE.
    public void applyData(Object data) {
        if (data.toString().equals("ADD_MODE")) { //$NON-NLS-1$
            current_mode = ADD_MODE;
        } else if (data.toString().equals("EDIT_MODE")) { //$NON-NLS-1$
            current_mode = EDIT_MODE;
        } else {
            current_mode = DEFAULT_MODE;
        }
    }

    // Every branch resets the error message and validity, except EDIT_MODE when the row has no
    // endpoint. All branches set current_mode, and EDIT_MODE reads current_index, so a caller must
    // set current_index before asking for EDIT_MODE.
    private void modeChange(int mode) {
        current_mode = mode;
        switch (mode) {
        case ADD_MODE:
            // Set mode to 'ADD' state. Provide user with optional input values.
            page.setErrorMessage(null);
            page.setValid(true);
            numbersTable.deselectAll();
            current_index = -1;
            Color grayColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
            _phoneTypeTextField.setForeground(grayColor);
            _isPhoneExample = true;
            _phoneTypeTextField.setText(Messages.example_phone_type);
            phoneNumberText.setText(""); //$NON-NLS-1$
            phoneNumberText.setEnabled(true);
            stackLayout.topControl = phoneGroup;
            phoneGroup.setText(Messages.new_phone_number);
            editComp.layout();
            editComp.setVisible(true);
            btnRemove.setEnabled(false);
            // Default to false when adding a number.
            displaySUTHelpLink(false);

            if (TelephonyUtil.isRnaSupported()) {
                rnaPhone.setText(String.valueOf(TelephonyCoreUtil.getDefaultRingNoAnswerSeconds()));
            }
            if (_videoSupportCheckBox != null) {
                _videoSupportCheckBox.setSelection(false);
            }

            // Set not supported user message group visibility to false on add/edit.
            _deviceNotSupportedComposite.setVisible(false);
            _deviceNotSupportText.setText(""); //$NON-NLS-1$
            break;
        case EDIT_MODE:
            // Set mode to 'edit' state.
            TreeItem item = numbersTable.getItem(current_index);

            EndpointDescriptor endpoint = (EndpointDescriptor) item.getData(ENDPOINT_DATA_KEY);
            if (endpoint == null) {
                editComp.setVisible(false);
                btnRemove.setEnabled(false);
                return;
            }
            current_mode = EDIT_MODE;
            page.setErrorMessage(null);
            page.setValid(true);
            // The label comes from the row's column 0, which createTableItem set from the
            // endpoint's label, or to an empty string for a null label.
            String label = item.getText(0);
            grayColor = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
            _phoneTypeTextField.setForeground(grayColor);
            _phoneTypeTextField.setText(label);
            _isPhoneExample = false;
            phoneNumberText.setText((endpoint.getDisplayValue() == null) ? "" : endpoint.getDisplayValue()); //$NON-NLS-1$
            phoneNumberText.setEnabled(CommunityAdapter.isAllowPreferredNumberChanges());
            phoneGroup.setText(Messages.edit_number);

            // Without ring-no-answer support, system rows open no editor, because their only
            // editable fields would be the label and the number.
            if (TelephonyUtil.isRnaSupported()) {
                editComp.setVisible(true);
            } else {
                // RNA is NOT available - cannot edit 'system' phone numbers. Only edit user defined numbers.
                editComp.setVisible(endpoint.isUserDefined());
            }

            // Set stack layout to display either the device creation/edit 'stack' or the computer edit 'stack'.
            stackLayout.topControl = phoneGroup;

            // User phone rows are fully editable. System phone rows get a disabled number field
            // but keep the label and seconds fields. Computer rows switch the stack to
            // computerGroup and show their stored seconds.
            if (TelephonyUtil.isRnaSupported()) {
                if (endpoint.isUserDefined() && !endpoint.isComputer()) { // editable phone number
                    // The seconds are copied from column 2. This can be the not-applicable text
                    // for SUT rows, in which case displaySUTHelpLink below disables the field and
                    // resets it to the default.
                    rnaPhone.setText(item.getText(2));
                } else if (!endpoint.isUserDefined() && !endpoint.isComputer()) { // read only
                    rnaPhone.setText(item.getText(2));
                    phoneNumberText.setEnabled(false); // phone, not computer
                } else if (endpoint.isComputer()) { // computer - only change ring no answer seconds
                    rnaComputer.setText(String.valueOf(endpoint.getNoAnswerSeconds()));
                    stackLayout.topControl = computerGroup;
                }
            }

            // The video checkbox only exists when third party video is allowed.
            if (_videoSupportCheckBox != null) {
                _videoSupportCheckBox.setSelection(endpoint.isVideoDevice());
            }

            // Determine if 'not supported' text display for currently selected endpoint.
            // Hide element by default.
            _deviceNotSupportedComposite.setVisible(false);
            _deviceNotSupportText.setText(""); //$NON-NLS-1$

            if (endpoint instanceof EndpointDescriptorInternal
                    && ((EndpointDescriptorInternal) endpoint).isNonSutEndpoint()) {
                // Display warning/indicator & text.
                _deviceNotSupportedComposite.setVisible(true);
                _deviceNotSupportText.setText("Sametime Unified Telephony"); //$NON-NLS-1$
            }

            // Shows the SUT link for endpoints whose address is not a tel URI when SUT is enabled.
            // Showing the link disables and, if needed, resets the seconds field.
            displaySUTHelpLink(endpoint);

            // Refresh the layout of the Edit composite.
            editComp.layout();

            // Save off the endpoint descriptor so that it can be used upon 'apply'.
            editComp.setData(ENDPOINT_DATA_KEY, endpoint);

            // Enable the remove button only if it is user defined.
            btnRemove.setEnabled(endpoint.isUserDefined());
            break;
        // Any unknown mode value falls through to the default state: no selection, hidden editor
        // and Remove disabled.
        case DEFAULT_MODE:
        default:
            // Set mode to 'default' state.
            page.setErrorMessage(null);
            page.setValid(true);
            numbersTable.deselectAll();
            current_index = -1;
            editComp.setVisible(false);
            btnRemove.setEnabled(false);
            break;
        }
    }

    // Rebuilds both lists from the manager's displayable endpoints. Telephone endpoints are kept
    // if they are system-defined, or if the community allows preferred number changes. Other
    // endpoints are kept only when voice chat is allowed. Each kept endpoint goes to userEndpoints
    // or systemEndpoints by isUserDefined.
    public void refreshEndpoints() {
        userEndpoints.clear();
        systemEndpoints.clear();

        List<EndpointDescriptor> endpointsToDisplay = EndpointManager.getEndpointsToDisplay();
        Iterator<EndpointDescriptor> endpoints = endpointsToDisplay.iterator();

        while (endpoints.hasNext()) {
            EndpointDescriptor endpoint = endpoints.next();
            if (((endpoint.isTelephone() && (!endpoint.isUserDefined() || CommunityAdapter
                    .isAllowPreferredNumberChanges())) || (!endpoint.isTelephone() && CommunityAdapter
                    .isAllowVoiceChat()))) {
                if (endpoint.isUserDefined()) {
                    userEndpoints.add(endpoint);
                } else {
                    systemEndpoints.add(endpoint);
                }
            }
        }
    }

    /**
     * Validates the specified endpoint label. Validation includes a check to ensure that the label is not empty, not the
     * example value, and is not already being used as a label.
     * 
     * @param endpointLabel
     *            - The endpoint label to validate.
     * @return true if the label passes validation, false if it fails.
     */
    private boolean isLabelValid(String endpointLabel) {
        if (endpointLabel == null || endpointLabel.trim().equals("") //$NON-NLS-1$
                || endpointLabel.equals(Messages.example_phone_type)) {
            displayEmptyLabelDialog();
            return false;
        }

        // Both lists are searched, so a new label may not reuse the label of any system endpoint
        // either.
        if (isLabelUsed(endpointLabel, userEndpoints) || isLabelUsed(endpointLabel, systemEndpoints)) {
            return false;
        }

        return true; // Label is valid.
    }

    /**
     * Finds the supplied label in the collection of supplied endpoints.
     * 
     * @param endpointLabel
     *            - The label to find in the collection of endpoints.
     * @param endpoints
     *            - List of endpoint descriptors to search.
     * @return true if the label is in the collection of endpoints. false otherwise.
     */
    private boolean isLabelUsed(String endpointLabel, List endpoints) {
        String label = endpointLabel.trim();

        for (Iterator<EndpointDescriptor> iterator = endpoints.iterator(); iterator.hasNext();) {
            EndpointDescriptor endpoint = iterator.next();
            String endpointLabelCandidate = endpoint.getLabel();
            if (endpointLabelCandidate != null && label.equals(endpointLabelCandidate.trim())) {
                displayDuplicateLabelDialog(label);
                return true;
            }
        }
        return false;
    }

    /** Display the Empty Label Dialog */
    public void displayEmptyLabelDialog() {
        MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Errors.phone_name_required,
                Errors.please_enter_phone_name);
    }

    /**
     * Display the Duplicate Label Dialog
     * 
     * @param label
     */
    public void displayDuplicateLabelDialog(String label) {
        String msg = NLS.bind(Errors.name_already_used_please_enter_phone_name, label);
        MessageDialog.openWarning(Display.getCurrent().getActiveShell(), Errors.unique_name_required, msg);
    }

    /**
     * @return true if the phone type field still shows the example text
     */
    public boolean getIsPhoneTypeExample() {
        return _isPhoneExample;
    }

    /* (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.PreferencePage#setValid(boolean) */
    public void setValid(boolean isValid) {
        super.setValid(isValid);
        isNumberValid = isValid;
    }

    /***************************************
     * SUT Start
     ***************************************/
    /**
     * Display or hide the SUT help link accordingly.
     * 
     * @param displayLink
     *            true to display the link, false otherwise
     */
    private final void displaySUTHelpLink(boolean displayLink) {
        if (CommunityAdapter.isSUTEnabled() && sutHelpLink != null) {
            sutHelpLink.setVisible(displayLink);
        }

        if (rnaPhone != null) {
            // Make sure the rna uses a valid default while the link is displayed.
            if (displayLink && !isValidSeconds(rnaPhone.getText())) {
                rnaPhone.setText(String.valueOf(TelephonyCoreUtil.getDefaultRingNoAnswerSeconds()));
            }
            rnaPhone.setEnabled(!displayLink);
        }
    }

    /**
     * Determine if the SUT help link should be displayed for proposed number or uri. If community is SUT enabled and
     * the address is neither a tel uri nor made of valid phone characters, display link.
     * 
     * @param addressUriOrNumber
     */
    private final void displaySUTHelpLink(String addressUriOrNumber) {
        if (addressUriOrNumber != null) {
            displaySUTHelpLink(CommunityAdapter.isSUTEnabled() && !"".equals(addressUriOrNumber) //$NON-NLS-1$
                    && !TelephonyCoreUtil.isTelUri(addressUriOrNumber)
                    && !TelephonyCoreUtil.containsValidPhoneCharacters(addressUriOrNumber));
        }
    }

    /**
     * Determine if SUT help link should be displayed for currently selected device. If community is SUT enabled and
     * the device address is not a tel uri, display link.
     * 
     * @param endpoint
     *            Currently selected device.
     */
    private final void displaySUTHelpLink(EndpointDescriptor endpoint) {
        // A null endpoint or address leaves the link and the seconds field unchanged. Otherwise
        // the link's visibility depends only on SUT being enabled and the address not being a tel
        // URI.
        if (endpoint != null && endpoint.getAddressUri() != null) {
            displaySUTHelpLink(
            // Display link if SUT enabled and is not a tel uri
                    CommunityAdapter.isSUTEnabled() && !(TelephonyCoreUtil.isTelUri(endpoint.getAddressUri())));
        }

    }

    // **************************
    // End SUT
    // **************************

    public void dispose() {
        // Clears the registration made in the constructor, so other pages no longer reach this
        // disposed instance.
        PreferencesUtil.setPreferredNumbersPreferencePage(null);
        super.dispose();
    }
}
