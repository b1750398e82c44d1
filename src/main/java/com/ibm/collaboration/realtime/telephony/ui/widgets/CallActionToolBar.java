package com.ibm.collaboration.realtime.telephony.ui.widgets;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUtil;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallActionDescriptor;
import com.ibm.collaboration.realtime.telephony.ui.extension.ICallActionControl;
import com.ibm.collaboration.realtime.telephony.ui.utils.FontColorUtils;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.rcp.jface.action.SToolBarManager;
import com.ibm.rcp.swt.swidgets.SToolBar;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A call action toolbar
 */
public class CallActionToolBar extends Composite {

    // Action toolbar group names
    public static final String GROUP_CALL = "call";
    /**
     * Descriptor toolbar paths. The two "Parent" paths map to the GROUP_VIDEO and GROUP_EXTRAS
     * markers. GROUP_BEFORE_CALL has no marker of its own; its items go in front of the GROUP_CALL
     * marker.
     */
    public static final String GROUP_VIDEO_PARENT = "videoParent";
    public static final String GROUP_EXTRAS_PARENT = "extrasParent";
    public static final String GROUP_VIDEO = "video";
    public static final String GROUP_EXTRAS = "extras";
    protected static final String GROUP_BEFORE_CALL = "beforeCall";

    private Composite _parent = null;
    private SToolBarManager _manager;
    private SToolBar _toolbar;
    private List<String> _globalKeyHandlerIds = new ArrayList<String>();
    private ICallActionControl _control = null;
    /**
     * Number of group markers in the manager. computeSize treats a toolbar with no more items than
     * this as empty.
     */
    private int _groupMarkerCount = 1;

    /**
     * The constructor
     * 
     * @param parent The parent composite 
     * @param control Call control will be used for accessing call info
     */
    public CallActionToolBar(final Composite parent, final ICallActionControl control) {
        super(parent, SWT.NONE);

        FontColorUtils.populateAllCaches(); // Make sure the colors are all initialized
        setBackground(ColorCache.getCachedColor("ACTION_BAR_BACKGROUND"));

        _parent = parent;
        _control = control;

        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayout(layout);

        setBackground(_parent.getBackground());

        _toolbar = new SToolBar(this, SWT.FLAT | SWT.RIGHT);
        _manager = new SToolBarManager(_toolbar);

        // Add group markers for call, video, extras
        _manager.add(new GroupMarker(GROUP_CALL));
        _manager.add(new GroupMarker(GROUP_VIDEO));
        _manager.add(new GroupMarker(GROUP_EXTRAS));

        // Must match the number of markers added above, or computeSize misjudges when the toolbar
        // is empty.
        _groupMarkerCount = 3;
        // The manager's control is created on the parent composite, not on this one. layoutToolBar
        // recreates it if it is missing.
        _manager.createControl2(_parent);
        _manager.getControl2().setData("class", "callToolBar");

        loadCallActions();
    }

    /**
     * Compute and return the preferred size of the toolbar
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {

        // With only markers present, a fixed 5x25 size keeps the empty toolbar from taking space.
        if (_manager.getItems().length <= _groupMarkerCount) {
            // Only group markers present, so return a minimal size
            return new Point(5, 25);
        } else {
            return super.computeSize(wHint, hHint, changed);
        }
    }

    /**
     * Update the toolbar manager and lay out the parent
     */
    public void layoutToolBar() {
        if (_manager.getControl2() == null) {
            _manager.createControl2(_parent);
        }
        _manager.update(true);
        _parent.layout();
    }

    /**
     * Load call actions into the toolbar
     */
    public void loadCallActions() {
        try {
            // An exception from any descriptor ends the loop, so the remaining descriptors are
            // skipped. Enablement and layout below still run. Descriptors with any other toolbar
            // path are ignored.
            ArrayList callActions = TelephonyUIPlugin.getDefault().getCallActions();
            for (int i = 0; i < callActions.size(); i++) {
                final CallActionDescriptor descriptor = (CallActionDescriptor) callActions.get(i);
                if (descriptor.getToolbarPath().equals(GROUP_CALL)) {
                    processCallActionDescriptor(descriptor, GROUP_CALL);
                } else if (descriptor.getToolbarPath().equals(GROUP_VIDEO_PARENT)) {
                    processCallActionDescriptor(descriptor, GROUP_VIDEO);
                } else if (descriptor.getToolbarPath().equals(GROUP_EXTRAS_PARENT)) {
                    processCallActionDescriptor(descriptor, GROUP_EXTRAS);
                } else if (descriptor.getToolbarPath().equals(GROUP_BEFORE_CALL)) {
                    processCallActionDescriptor(descriptor, GROUP_BEFORE_CALL);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // execute call action enablement
        updateAllCallActions(null);
        layoutToolBar();
    }

    /**
     * Update call actions in the action bar
     * 
     * @param groupName The group name that is needed to create the call actions
     */
    private void processCallActionDescriptor(CallActionDescriptor descriptor, String groupName) {
        String pluginId = null;
        Call call = null;
        final boolean beforeCallInsertion = GROUP_BEFORE_CALL.equals(groupName) ? true : false;

        if (_control != null) {
            pluginId = _control.getPluginId();
            call = _control.getCall();
        }

        // An existing item is removed and re-added in the target group, so reloading moves it
        // rather than duplicating it. The showsFor and visibility checks are not repeated here.
        // Hidden items are dropped later by updateAllCallActions.
        final IContributionItem ci = _manager.find(descriptor.getId());
        if (ci != null) { // Found an action contribution item to re-use
            if (beforeCallInsertion) {
                _manager.insertBefore(GROUP_CALL, _manager.remove(ci));
            } else {
                _manager.appendToGroup(groupName, _manager.remove(ci));
            }
            // Assumes any item found under a descriptor id wraps a CallAction. Otherwise the cast
            // throws, which loadCallActions catches.
            CallAction action = (CallAction) ((ActionContributionItem) ci).getAction();
            if (action.getCall() != call) {
                action.setCall(call);
            }
        } else {
            final CallAction action = descriptor.getAction(pluginId);
            int showsFor = action.getShowsFor();
            boolean isConferenceCall = false;

            if (call != null) {
                isConferenceCall = call.isConferenceCall();
            }

            // ENABLES_BOTH always shows. A conference call takes only ENABLES_MULTI, any other
            // call only ENABLES_SINGLE. With no call, the action is treated as for a
            // non-conference call.
            if (showsFor != CallAction.ENABLES_BOTH) {
                if (isConferenceCall && (showsFor != CallAction.ENABLES_MULTI)) {
                    //No non-Conference CA's for Conference Call
                    return;
                }
                if (!isConferenceCall && (showsFor != CallAction.ENABLES_SINGLE)) {
                    //No conference CA's for non-Conference Call
                    return;
                }
            }

            // Set before isVisible and doEnablement so both run against the current call and
            // control.
            action.setCall(call); // Set the call
            action.setControl(_control); // Set the control
            // Actions that are invisible at load time are never added.
            if (action.isVisible(true)) {
                action.setSToolBarManager(_manager);
                action.doEnablement();
                if (beforeCallInsertion) {
                    _manager.insertBefore(GROUP_CALL, action);
                } else {
                    _manager.appendToGroup(groupName, action);
                }
            }
        }
    }
    
    /**
     * Update all the call actions in the toolbar
     * 
     * @param propertyId The property ID to update
     */
    public void updateAllCallActions(String propertyId) {

        IContributionItem[] items = _manager.getItems();
        for (int i = 0; i < items.length; i++) {
            IContributionItem ci = items[i];
            if (ci != null) {
                updateCallAction(ci.getId(), propertyId);
            }
        }
    }

    /**
     * Update the call action matching the given item ID
     * 
     * @param pluginId The item ID to match
     * @param propertyId The property ID to update 
     */
    public void updateCallAction(String pluginId, String propertyId) {
        // The pluginId argument is matched against contribution item ids.
        IContributionItem ci = getCallActionItem(pluginId);
        if (ci != null) {
            updateOrRemoveItem(_manager, ci, propertyId);
            return;
        }
    }

    /**
     * Update or remove a contribution item
     * 
     * @param manager The toolbar manager
     * @param ci The contribution item
     * @param propertyId The property ID to update
     */
    public void updateOrRemoveItem(SToolBarManager manager, IContributionItem ci, String propertyId) {
        // Items that do not wrap a CallAction, such as group markers, are left untouched.
        if (ci instanceof ActionContributionItem) {
            final IAction action = ((ActionContributionItem) ci).getAction();
            if (action instanceof CallAction) {
                if (_control != null) {
                    Call call = _control.getCall();
                    if (((CallAction) action).getCall() != call) {
                        ((CallAction) action).setCall(call);
                    }
                }
                // Invisible actions are removed, and the manager is refreshed at once. Visible
                // ones are only updated for the given property.
                if (!((CallAction) action).isVisible(true)) {
                    manager.remove(ci);
                    manager.update(true);
                } else {
                    ci.update(propertyId);
                }
            }
        }
    }

    /**
     * Return the contribution item matching the given item ID
     * 
     * @param pluginId The item ID to match
     * @return The contribution item for the given item ID
     */
    public IContributionItem getCallActionItem(String pluginId) {
        IContributionItem ci = _manager.find(pluginId);
        if (ci != null) {
            return ci;
        } else {
            return null;
        }
    }

    /**
     * Return the toolbar manager
     * 
     * @return The toolbar manager
     */
    public SToolBarManager getToolBarManager() {
        return _manager;
    }

    /**
     * Return the toolbar
     * 
     * @return The toolbar
     */
    public SToolBar getToolBar() {
        return _toolbar;
    }

    /**
     * Add a global key handler
     * 
     * @param action The CallAction to be added
     * @param keyCode The given key code
     */
    public void addGlobalKeyHandler(CallAction action, int keyCode) {
        if (_globalKeyHandlerIds == null) {
            _globalKeyHandlerIds = new ArrayList<String>();
        }
        // The returned handler id is kept so dispose can remove the handler. The key is always
        // bound with CTRL.
        _globalKeyHandlerIds.add(TelephonyUtil.addGlobalKeyHandler(action, SWT.CTRL, keyCode));
    }

    /**
     * Dispose the object
     */
    @Override
    public void dispose() {
        // After dispose the manager is null, so any later call that uses it throws
        // NullPointerException.
        super.dispose();
        if (!_globalKeyHandlerIds.isEmpty()) {
            for (int i = 0; i < _globalKeyHandlerIds.size(); i++) {
                TelephonyUtil.removeGlobalKeyHandler(_globalKeyHandlerIds.get(i));
            }
            _globalKeyHandlerIds.clear();
        }
        _manager = null;
    }
}
