/*
 * Base for drop-down tool bar actions. init registers the instance with ImHub under its runtime
 * class name, and that name is the id callers pass to ImHub's update methods. runWithEvent records
 * the bounds of the clicked ToolItem in display coordinates before calling run, so a subclass's
 * run can place a menu under the item. update fires text, image and enablement changes so that the
 * places showing the action refresh.
 */
package com.ibm.collaboration.realtime.imhub.actions;

import com.ibm.collaboration.realtime.imhub.ImHub;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Base of the actions of the main window's status tool bar. Once initialised it is known to the
 * ImHub under its class name; it remembers the tool item it was last run from, so that it can
 * open a menu below it.
 */
public abstract class StatusChangeAction extends Action {

	private Rectangle _toolItemBounds;

	public StatusChangeAction() {
		// No text. AS_DROP_DOWN_MENU gives the action the drop-down style in tool bars.
		super(null, IAction.AS_DROP_DOWN_MENU);
	}

	/** Initialises the action for the place it shows in (the type of place): registers it. */
	public void init(int type) {
		ImHub.getDefault().addAction(getClass().getName(), this);
	}

	/** Whether the action is shown; it is by default. */
	public boolean isVisible() {
		return true;
	}

	public void runWithEvent(Event event) {
		if (event != null && event.widget instanceof ToolItem) {
			ToolItem item = (ToolItem) event.widget;
			Rectangle bounds = item.getBounds();
			// map with a null target converts the bounds from the tool bar's coordinates to
			// display coordinates.
			_toolItemBounds = item.getDisplay().map(item.getParent(), null, bounds);
		}
		run();
	}

	/** The display bounds of the tool item the action was last run from, null before that. */
	public Rectangle getToolItemBounds() {
		return _toolItemBounds;
	}

	/** Has the places that show the action read its text, image and enablement again. */
	public void update() {
		firePropertyChange(IAction.TEXT, null, getText());
		// The image event carries no value, only the property name.
		firePropertyChange(IAction.IMAGE, null, null);
		firePropertyChange(IAction.ENABLED, null, Boolean.valueOf(isEnabled()));
	}
}
