/*
 * Tracks a video canvas's view of a call: which participant is shown now and who spoke last, each
 * as an id plus a display name resolved through fallbacks. A lazily built list holds one
 * VideoParticipant per participant, each with a hover business card and a LiveName context menu
 * built on a helper label. Entries are created on the first lookup and reused by equality. A right
 * click asks the call action toolbar for its video actions and pops up their menu at the pointer.
 * A plain dispose() is ignored; only forceDispose() releases the menus, cards and mouse listener
 * and disposes the widget.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.livenames.PersonSelection;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.internal.ui.HoverBusinessCard;
import com.ibm.collaboration.realtime.servicehub.ServiceException;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.extension.ICallActionControl;
import com.ibm.collaboration.realtime.telephony.ui.toolbar.ToolBarVideoActions;
import com.ibm.packetswitch.util.protocol.VideoLayout;
import com.ibm.rcp.jface.action.SActionContributionItem;
import com.ibm.rcp.realtime.livenames.LiveName;
import com.ibm.rcp.realtime.livenames.LiveNameContextMenu;
import com.ibm.rcp.realtime.livenames.LiveNameListener;
import com.ibm.rcp.realtime.livenames.LiveNameResolver;
import com.ibm.rcp.realtime.livenames.LiveNameService;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

public class CallParticipantVideoCanvas extends Canvas {
	private static final Logger _logger = Logger
			.getLogger(CallParticipantVideoCanvas.class.getName());
	// Used to hold the currently selected participant in a conference call to
	// display in the video canvas.
	private String _currentParticipantId = null;

	/**
	 * Display name paired with _currentParticipantId, filled by setCurrentParticipantNameAndId.
	 */
	private String _currentParticipantName = null;

	// Used to hold the last person who has spoken in the conference
	private String _lastKnownSpeakerId = null;
	/**
	 * Filled with the same fallbacks as the current participant name: display name, then the
	 * person's name, then the id.
	 */
	private String _lastKnownSpeakerName = null;

	// Participants shown in the canvas, each with its LiveName context menu
	// and business card.
	private LinkedList<VideoParticipant> _videoParticipants;
	/**
	 * Entry chosen by setCurrentParticipant; hiding the current participant clears only the id and
	 * name, not this field.
	 */
	private VideoParticipant _currentVideoParticipant = null;

	/**
	 * One entry per participant. Its menu and card are released in dispose(), and _hidden only
	 * records state for callers.
	 */
	private class VideoParticipant {
		private final ParticipantInternal _participant;
		private Menu _menu;
		private HoverBusinessCard _card;
		private boolean _hidden = false;
		/**
		 * Set by the resolver listener whenever the contact resolves; null until then.
		 */
		private LiveName _vpLiveName;
		/**
		 * Label created on the parent composite so the LiveName context menu has a control to
		 * register on and build its menu for.
		 */
		private Label _dummy;

		public VideoParticipant(ParticipantInternal participant) {
			_participant = participant;
			// The card is created whether or not the LiveName service can be reached.
			_card = new HoverBusinessCard(getShell(), participant.getPerson(),
					null/* conversationContext */);

			try {
				// A ServiceException anywhere in this block is logged and leaves _menu null, so
				// this participant then has no context menu.
				LiveNameService liveNameService = (LiveNameService) ServiceHub
						.getService(LiveNameService.SERVICE_TYPE);
				LiveNameResolver resolver = liveNameService.getLiveNameResolver();
				LiveNameContextMenu contextMenu = liveNameService
						.createLiveNameContextMenu();

				// Resolution can complete later, so the listener only stores the latest LiveName;
				// failures are ignored and the menu selection stays empty.
				resolver.addLiveNameListener(new LiveNameListener() {
					public void statusChanged(String uid, LiveName liveName) {
						_vpLiveName = liveName;
					}

					public void resolveFailed(String uid, String reason) {
					}
				});
				resolver.resolve(participant.getPerson().getContactId());

				_dummy = new Label(_parent, SWT.NONE);
				IMenuManager menuManager = contextMenu.registerContextMenu(_dummy,
						new ISelectionProvider() {

							public void setSelection(ISelection select) {
							}

							// Returns null until a LiveName arrives, so menu actions get no person
							// before then; the cast in getPerson assumes the resolved LiveName
							// also implements Person.
							public ISelection getSelection() {
								if (_vpLiveName != null) {
									return new StructuredSelection(new PersonSelection() {
										public Person getPerson() {
											return (Person) _vpLiveName;
										}

										public LiveName getLiveName() {
											return _vpLiveName;
										}

										public Object getAdapter(Class type) {
											return null;
										}
									});
								}

								return null;
							}

							public void removeSelectionChangedListener(
									ISelectionChangedListener listener) {
							}

							public void addSelectionChangedListener(
									ISelectionChangedListener listener) {
							}
						});

				// Only a MenuManager builds an SWT Menu here; other manager types leave _menu
				// null.
				if (menuManager instanceof MenuManager) {
					_menu = ((MenuManager) menuManager).createContextMenu(_dummy);
				}
			} catch (ServiceException e) {
				if (_logger.isLoggable(Level.WARNING)) {
					_logger.log(Level.WARNING, e.getMessage(), e);
				}
			}
		}

		public ParticipantInternal getParticipant() {
			return _participant;
		}

		public Menu getMenu() {
			return _menu;
		}

		public void setMenu(Menu x) {
			_menu = x;
		}

		public HoverBusinessCard getCard() {
			return _card;
		}

		public void setCard(HoverBusinessCard card) {
			_card = card;
		}

		public boolean isHidden() {
			return _hidden;
		}

		public void setHidden(boolean hidden) {
			_hidden = hidden;
		}

		/**
		 * Reads the canvas's current entry, not this one, so every VideoParticipant returns the
		 * same result.
		 */
		public String getCurrentVideoParticipantName() {
			if (_currentVideoParticipant != null
					&& _currentVideoParticipant.getParticipant() != null) {
				return _currentVideoParticipant.getParticipant().getDisplayName();
			} else {
				return null;
			}
		}

		public String getCurrentVideoParticipantId() {
			if (_currentVideoParticipant != null
					&& _currentVideoParticipant.getParticipant() != null) {
				return _currentVideoParticipant.getParticipant().getId();
			} else {
				return null;
			}
		}
	}

	// Variables for handling of mouse listening for the video canvas.
	private MouseAdapter _madptr;
	private MouseTrackListener _mtl;

	// Variables for the layout of the canvas
	private boolean _isConference = false;
	/**
	 * The canvas only stores this layout and returns it to callers.
	 */
	private VideoLayout _videoLayout = null;

	/**
	 * Kept so each VideoParticipant can create its helper label on the same composite as the
	 * canvas.
	 */
	private final Composite _parent;
	/**
	 * Stays false until forceDispose(), which makes plain dispose() calls a no-op.
	 */
	private boolean _dispose = false;

	public CallParticipantVideoCanvas(Composite parent, int style) {
		this(parent, style, null);
	}

	public CallParticipantVideoCanvas(Composite parent, int style,
			ICallActionControl baseControl) {
		super(parent, style);

		_parent = parent;

		// The adapter keeps the controller; with a null controller, right clicks do nothing.
		_madptr = new VideoCanvasMouseAdapter(baseControl);

		addMouseListener(_madptr);
	}

	public String getCurrentParticipantId() {
		return _currentParticipantId;
	}

	public String getCurrentParticipantName() {
		return _currentParticipantName;
	}

	public String getLastKnownSpeakerId() {
		return _lastKnownSpeakerId;
	}

	public String getLastKnownSpeakerName() {
		return _lastKnownSpeakerName;
	}

	/**
	 * Example: a participant whose display name equals its id "u1", and whose person has no
	 * display name, keeps "u1" as the name; a null display name with a named person takes the
	 * person's name. A repeat call for the same id changes nothing, even if the name has changed
	 * since.
	 */
	public void setLastKnownSpeaker(ParticipantInternal participant) {
		// Only update when a different participant becomes the last speaker.
		if ((participant != null)
				&& (!participant.getId().equals(_lastKnownSpeakerId))) {
			// last speaker in the room or participant has changed - reset the last
			// speaker
			_lastKnownSpeakerId = participant.getId();
			_lastKnownSpeakerName = participant.getDisplayName();
			if (_lastKnownSpeakerName == null
					|| _lastKnownSpeakerName.equals(_lastKnownSpeakerId)) {
				Person person = participant.getPerson();

				if (person != null && person.getDisplayName() != null) {
					_lastKnownSpeakerName = person.getDisplayName();
				} else {
					if (_lastKnownSpeakerName == null) {
						_lastKnownSpeakerName = _lastKnownSpeakerId;
					}
				}
			}

			if (_logger.isLoggable(Level.FINEST)) {
				_logger.finest("CallParticipantVideoCanvas: Setting lastKnownSpeakerName to "
						+ _lastKnownSpeakerName
						+ ", _lastKnownSpeakerId to "
						+ _lastKnownSpeakerId);
			}
		}
	}

	/**
	 * Searches linearly by equals; a miss creates and appends a new entry, card and menu included.
	 * So every call returns an entry, and looking up an unseen participant also registers it.
	 */
	private VideoParticipant getVideoParticipant(ParticipantInternal participant) {
		// lazy load the video participants list.
		if (_videoParticipants == null) {
			_videoParticipants = new LinkedList<VideoParticipant>();
		}

		if (!_videoParticipants.isEmpty()) {
			for (VideoParticipant videoParticipant : _videoParticipants) {
				if (videoParticipant.getParticipant().equals(participant))
					return videoParticipant;
			}
		}

		VideoParticipant vp = new VideoParticipant(participant);
		_videoParticipants.add(vp);
		return vp;
	}

	public void setVideoLayout(VideoLayout layout) {
		this._videoLayout = layout;
	}

	public VideoLayout getVideoLayout() {
		return _videoLayout;
	}

	public boolean isConference() {
		return _isConference;
	}

	public void setIsConference(boolean isConference) {
		_isConference = isConference;
	}

	@Override
	public void dispose() {
		// Returns at once unless forceDispose() set the flag, so the widget is only disposed
		// through that method.
		if (!_dispose) {
			return;
		}

		if (_videoParticipants != null && _videoParticipants.size() > 0) {
			// Each entry is taken off the list before its menu and card are disposed; afterwards
			// the list itself is dropped, so a later lookup would start a fresh one.
			while (!_videoParticipants.isEmpty()) {
				VideoParticipant vp = _videoParticipants.remove();
				if (vp.getMenu() != null && !vp.getMenu().isDisposed()) {
					vp.getMenu().dispose();
					vp.setMenu(null);
				}

				if (vp.getCard() != null && !vp.getCard().isDisposed()) {
					vp.getCard().dispose();
					vp.setCard(null);
				}
			}

			_videoParticipants = null;
		}

		if (_madptr != null)
			removeMouseListener(_madptr);
		_madptr = null;

		if (_mtl != null)
			removeMouseTrackListener(_mtl);
		_mtl = null;

		super.dispose();
	}

	public void forceDispose() {
		// dispose() alone is ignored; set the flag so that this call really
		// disposes the canvas.
		_dispose = true;

		dispose();
	}

	/**
	 * Null clears both the entry and the id and name. Otherwise the participant's entry is fetched
	 * or created and unhidden, and the id and name change only if the id differs.
	 */
	public void setCurrentParticipant(ParticipantInternal currentParticipant) {
		if (currentParticipant == null) {
			_currentVideoParticipant = null;
			setCurrentParticipantNameAndId(null);
		} else {
			_currentVideoParticipant = getVideoParticipant(currentParticipant);
			if (_currentVideoParticipant != null) {
				_currentVideoParticipant.setHidden(false);
				setCurrentParticipantNameAndId(_currentVideoParticipant.getParticipant());
			}
		}
	}

	public void setParticipantHidden(ParticipantInternal participant) {
		VideoParticipant videoParticipant = getVideoParticipant(participant);
		if (videoParticipant != null) {
			videoParticipant.setHidden(true);

			// Hiding the participant now shown clears the id and name, so readers see no current
			// participant.
			if (participant.getId().equals(_currentParticipantId)) {
				setCurrentParticipantNameAndId(null);
			}
		}
	}

	/**
	 * Uses the same name fallbacks as setLastKnownSpeaker; if the id is unchanged, the stored name
	 * is left as it is.
	 */
	private void setCurrentParticipantNameAndId(
			ParticipantInternal currentParticipant) {
		if (currentParticipant == null) {
			// Call participant has been removed
			_currentParticipantId = null;
			_currentParticipantName = null;
			if (_logger.isLoggable(Level.FINEST)) {
				_logger
				.finest("CallParticipantVideoCanvas: Removing currentParticipantName and currentParticipantId");
			}
		} else if (!currentParticipant.getId().equals(_currentParticipantId)) {
			// currentParticipant has changed
			_currentParticipantId = currentParticipant.getId();
			_currentParticipantName = currentParticipant.getDisplayName();
			if (_currentParticipantName == null
					|| _currentParticipantName.equals(_currentParticipantId)) {
				Person person = currentParticipant.getPerson();

				if (person != null && person.getDisplayName() != null) {
					_currentParticipantName = person.getDisplayName();
				} else {
					if (_currentParticipantName == null) {
						_currentParticipantName = _currentParticipantId;
					}
				}
			}
			if (_logger.isLoggable(Level.FINEST)) {
				_logger.finest("CallParticipantVideoCanvas: Setting currentParticipantName to "
						+ _currentParticipantName
						+ ", currentParticipantId to "
						+ _currentParticipantId);
			}
		}
	}

	/**
	 * Handles right clicks; the fallback ToolBarVideoActions is built once per adapter and reused.
	 */
	private class VideoCanvasMouseAdapter extends MouseAdapter {
		private ToolBarVideoActions _storedToolbarVideoMenu = null;
		private ICallActionControl _controller = null;

		public VideoCanvasMouseAdapter(ICallActionControl controller) {
			_controller = controller;
		}

		public void mouseDown(MouseEvent e) {
			// SWT numbers the right mouse button 3; other buttons are ignored.
			if (e.button == 3) {
				mouseRightClick(e);
			}
		}

		private void mouseRightClick(MouseEvent e) {

			// Without a controller or a live toolbar there is no call or shell to build the menu
			// from.
			if (_controller == null || _controller.getCallActionToolBar() == null
					|| _controller.getCallActionToolBar().isDisposed()) {
				return;
			}

			ToolBarVideoActions toolbarVideoMenu = null;
			SActionContributionItem videoActionItem = (SActionContributionItem) _controller
					.getCallActionToolBar()
					.getCallActionItem("com.ibm.collaboration.realtime.telephony.ui.toolbar.ToolBarVideoActions");

			// When the toolbar has no video item, the stored action is re-bound to the controller
			// and its current call on every click, so it always reflects the call at that moment.
			if (videoActionItem == null) {
				if (_storedToolbarVideoMenu == null) {
					_storedToolbarVideoMenu = new ToolBarVideoActions();
				}
				toolbarVideoMenu = _storedToolbarVideoMenu;
				toolbarVideoMenu.setControl(_controller);
				toolbarVideoMenu.setCall(_controller.getCall());
			} else {
				toolbarVideoMenu = (ToolBarVideoActions) videoActionItem.getAction();
			}

			// isEnabled(true) gates the menu. The menu is parented to the controller's shell and
			// placed in display coordinates taken from the click point on the clicked widget.
			if (toolbarVideoMenu != null && toolbarVideoMenu.isEnabled(true)) {
				Menu toolbarMenu = toolbarVideoMenu.getMenu(_controller.getControlShell());
				toolbarMenu.setLocation(((Control) e.widget).toDisplay(e.x, e.y));
				toolbarMenu.setVisible(true);
			}
		}
	}
}
