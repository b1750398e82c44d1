/*
 * A dialog for starting a call with people or phone numbers typed into one comma-separated field.
 * The setters must be called before open, since configureShell and createDialogArea read them
 * while the shell is built; setPersons fills the field in advance with the chosen people's contact
 * ids. On OK the field is split and each entry is looked up in the community. okPressed then
 * closes the dialog and starts the call: a video call, a voice chat or an audio call for the
 * people found, or a dial of the number when one number is the only thing entered.
 */
package com.ibm.collaboration.realtime.telephony.ui.dialogs;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.core.strings.Messages;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Invites people to a voice, video or telephone call: the people already chosen and a field for
 * more names (user ids of the community) or phone numbers, separated by commas. The connect
 * button starts the call: a voice chat through the computer, a video call, or a call through the
 * preferred number (a single phone number is dialled as it is).
 */
public class TelephonyInviteDialog extends Dialog {

    /**
     * Never null, because setPersons replaces null with an empty array, so createDialogArea can
     * loop without a check.
     */
    private Person[] _persons = new Person[0];
    private boolean _videoCall;
    private boolean _voiceChat;
    private String _communityId;
    private String _buttonText;
    private String _header;
    private Text _names;

    public TelephonyInviteDialog(Shell parent, int style) {
        super(parent);
        // The caller's style bits, such as modality, are added to the default shell style.
        setShellStyle(getShellStyle() | style);
    }

    public void setPersons(Person[] persons) {
        _persons = persons == null ? new Person[0] : persons;
    }

    public void setIsVideoCall(boolean videoCall) {
        _videoCall = videoCall;
    }

    public void setVoiceChat(boolean voiceChat) {
        _voiceChat = voiceChat;
    }

    public void setCommunity(String communityId) {
        _communityId = communityId;
    }

    /** The connect button's text; null keeps the default. */
    public void setText(String text) {
        _buttonText = text;
    }

    public void setHeaderMessage(String header) {
        _header = header;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // The title depends on _videoCall, so setIsVideoCall has an effect only if it is called
        // before open.
        shell.setText(_videoCall ? Messages.video_call : Messages.voice_call);
    }

    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // The header label appears only when setHeaderMessage gave non-null text.
        if (_header != null) {
            new Label(area, SWT.WRAP).setText(_header);
        }
        new Label(area, SWT.NONE).setText(Messages.invite_names_hint);
        _names = new Text(area, SWT.BORDER | SWT.MULTI | SWT.WRAP);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = 360;
        gd.heightHint = 60;
        _names.setLayoutData(gd);
        StringBuilder names = new StringBuilder();
        for (Person p : _persons) {
            // The separator goes only between entries, so two people give "id1, id2".
            names.append(names.length() == 0 ? "" : ", ").append(p.getContactId()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        _names.setText(names.toString());
        return area;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, _buttonText == null ? Messages.call : _buttonText, true);
        createButton(parent, IDialogConstants.CANCEL_ID, Messages.cancel, false);
    }

    protected void okPressed() {
        // Without setCommunity, names are looked up in the default community.
        String community = _communityId != null ? _communityId : CommunityUtil.getDefaultCommunityId();
        List<Person> persons = new ArrayList<Person>();
        List<String> numbers = new ArrayList<String>();
        // A trailing or doubled comma gives empty entries, which are skipped below.
        for (String entry : _names.getText().split(",")) { //$NON-NLS-1$
            String name = entry.trim();
            if (name.length() == 0) {
                continue;
            }
            Person person = PeopleUtil.getPerson(name, community);
            // An entry counts as a person only when the lookup finds one and the entry isn't made
            // up only of digits, spaces, plus signs, parentheses and hyphens. So "+44 (20) 123" is
            // always treated as a number, and names that aren't found are also treated as numbers.
            if (person != null && !name.matches("[+0-9 ()-]+")) { //$NON-NLS-1$
                persons.add(person);
            } else {
                numbers.add(name);
            }
        }
        // The field is read above, while the widget still exists; the dialog is then closed before
        // any call starts.
        super.okPressed();
        Person[] callees = persons.toArray(new Person[persons.size()]);
        // A number is dialled only when it is the sole entry and no person was found; when there
        // are people, any numbers are left out, and two or more numbers alone start nothing.
        if (callees.length == 0 && numbers.size() == 1) {
            if (!TelephonyUtil.displayEmergencyNumberWarning(numbers.get(0))) {
                TelephonyUtil.startAudioCall(numbers.get(0));
            }
        } else if (callees.length > 0) {
            // Video takes precedence over voice chat when both flags are set; with neither set,
            // the people get an audio call.
            if (_videoCall) {
                TelephonyUtil.startVideoCall(callees);
            } else if (_voiceChat) {
                TelephonyUtil.startSTAudio(callees);
            } else {
                TelephonyUtil.startAudioCall(callees);
            }
        }
    }
}
