/*
 * Base class for the tool bar actions of a call window. The window sets the call, the control and
 * the tool bar manager after creating the action, and the default enablement and the
 * screen-position lookup read those fields, so they give nothing until then. Subclasses override
 * getShowsFor, isVisible and doEnablement to narrow when the action appears and when it is
 * enabled.
 */
package com.ibm.collaboration.realtime.telephony.ui.extension;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.rcp.jface.action.SToolBarManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;

/**
 * An action of the call window's tool bar, contributed at the telephony UI's callActions extension
 * point. It knows the call and the window (control) it acts on, and for which calls it shows:
 * single (two-party) calls, multi-party (conference) calls or both.
 */
public abstract class CallAction extends Action implements ICallUIExtension {
    public static final int ENABLES_SINGLE = 1;
    public static final int ENABLES_MULTI = 2;
    /**
     * These are bit flags: BOTH is 1 | 2 = 3, so a test with & ENABLES_SINGLE or & ENABLES_MULTI
     * is also true for BOTH.
     */
    public static final int ENABLES_BOTH = ENABLES_SINGLE | ENABLES_MULTI;

    /** Adds menu items to a menu-enabled action's menu, after the action's own. */
    public interface ActionModifyDelegate {
        public void addMenuItems(CallAction action, Menu menu);
    }

    private Call _call;
    private ICallActionControl _control;
    private SToolBarManager _toolBarManager;
    private ActionModifyDelegate _actionModifyDelegate;

    public CallAction() {
        super();
    }
    public CallAction(int style) {
        // Sets no text, only the style, such as a push, check-box or drop-down action.
        super(null, style);
    }
    public Call getCall() {
        return _call;
    }
    public void setCall(Call call) {
        _call = call;
    }
    public ICallActionControl getControl() {
        return _control;
    }
    public void setControl(ICallActionControl control) {
        _control = control;
    }
    public void setSToolBarManager(SToolBarManager manager) {
        _toolBarManager = manager;
    }
    public ActionModifyDelegate getActionModifyDelegate() {
        return _actionModifyDelegate;
    }
    public void setActionModifyDelegate(ActionModifyDelegate delegate) {
        _actionModifyDelegate = delegate;
    }
    /** ENABLES_SINGLE, ENABLES_MULTI or ENABLES_BOTH (the default). */
    public int getShowsFor() {
        return ENABLES_BOTH;
    }
    /** Whether the action shows for the current call; loading is true when the tool bar is built. */
    public boolean isVisible(boolean loading) {
        return true;
    }
    /** Sets the enablement from the call and the control. */
    public void doEnablement() {
        // The action is enabled exactly while a call is set; the control isn't consulted here.
        setEnabled(_call != null);
    }
    public Shell getControlShell() {
        // Null until setControl has been called.
        return _control == null ? null : _control.getControlShell();
    }
    /** The display bounds of the tool item that shows this action, or null. */
    public Rectangle getToolItemBounds() {
        // Without a tool bar manager, there is no tool item to measure.
        if (_toolBarManager == null) {
            return null;
        }
        for (IContributionItem item : _toolBarManager.getItems()) {
            // Identity comparison finds the contribution item that holds this very action.
            if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() == this) {
                // A manager whose control hasn't been created has no tool items, so nothing is
                // found and null is returned.
                ToolItem[] tools = _toolBarManager.getControl() == null ? new ToolItem[0] : _toolBarManager.getControl().getItems();
                for (ToolItem tool : tools) {
                    // ActionContributionItem stores itself as its tool item's data when it fills a
                    // tool bar, which is what links the item to the widget.
                    if (tool.getData() == item) {
                        Rectangle b = tool.getBounds();
                        // Tool item bounds are relative to the tool bar; mapping to a null target
                        // converts them to display coordinates, for example to place a popup under
                        // the button.
                        return tool.getDisplay().map(tool.getParent(), null, b);
                    }
                }
            }
        }
        return null;
    }
}
