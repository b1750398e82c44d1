/*
 * Makes a call action its own IMenuCreator. The menu is built under either a Control or a Menu
 * parent, filled first by the subclass's addMenuItems and then by any action modify delegate, and
 * shown by run just below the tool item. Each getMenu call disposes the previous menu, so the
 * action holds one menu at a time. A single listener, created once and reused, refills the items
 * whenever the menu is shown as a submenu.
 */
package com.ibm.collaboration.realtime.telephony.ui.extension;

import com.ibm.collaboration.realtime.util.OSUtils;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * A base class implementation for CallAction actions
 */
public abstract class MenuEnabledCallAction extends CallAction implements
		IMenuCreator {

	public Menu _menu = null;

	public MenuListener _menuListener = null;

	/**
	 * @see com.ibm.collaboration.realtime.telephony.ui.extension.CallAction#CallAction(int)
	 */
	public MenuEnabledCallAction(int style) {
		super(style);
	}

	/**
	 * @see com.ibm.collaboration.realtime.telephony.ui.extension.CallAction#CallAction()
	 */
	public MenuEnabledCallAction() {
		super();
	}

	public IMenuCreator getMenuCreator() {
		return this;
	}

	public Menu getMenu(Control parent) {
		return createMenu((Object) parent);
	}

	public Menu getMenu(Menu parent) {
		return createMenu((Object) parent);
	}

	private Menu createMenu(Object parent) {

		// The old menu is disposed first so the action keeps one live menu, and the listener is
		// removed before dispose so it is not left registered.
		if (_menu != null) {
			_menu.removeMenuListener(_menuListener);
			_menu.dispose();
			_menu = null;
		}

		// A parent of any other type leaves _menu null, internalAddMenuItems then returns at once,
		// and null is returned.
		if (parent instanceof Control)
			_menu = new Menu((Control) parent);
		else if (parent instanceof Menu)
			_menu = new Menu((Menu) parent);

		if (_menu != null) {
			if (_menuListener == null) {
				_menuListener = new MenuListener() {
					public void menuHidden(MenuEvent e) {
					}

					public void menuShown(MenuEvent e) {
						// Only a menu that has a parent menu, that is a cascading submenu, is
						// cleared and refilled on each show; a top-level menu keeps the items
						// added when it was created.
						if ((e.getSource() instanceof Menu)
								&& (((Menu) e.getSource()).getParentMenu() != null)) {
							MenuItem[] items = _menu.getItems();
							if (items != null) {

								for (int i = 0; i < items.length; i++) {
									items[i].dispose();
								}
							}
							internalAddMenuItems();
						}
					}

				};
			}
			_menu.addMenuListener(_menuListener);
		}

		internalAddMenuItems();

		return _menu;
	}

	private void internalAddMenuItems() {
		if (_menu == null) {
			return;
		}

		addMenuItems(_menu);

		if (getActionModifyDelegate() != null) {
			getActionModifyDelegate().addMenuItems(this, _menu);
		}
	}

	/**
	 * This should be implemented to add any special menu items.
	 * 
	 * @param menu
	 */
	abstract public void addMenuItems(Menu menu);

	/**
	 * This shows the menu.
	 */
	public void run() {
		Rectangle toolBarBounds = getToolItemBounds();
		Shell windowShell = getControlShell();
		Menu menu = getMenu(windowShell);
		if (toolBarBounds != null && menu != null) {
			int x = toolBarBounds.x;
			int y = toolBarBounds.y + toolBarBounds.height;
			// Example: bounds x=0, y=20, height=24 give the point (1, 44); if y+140 exceeds the
			// display client height, the menu moves right by the item's width.
			if (x < 1) {
				x = 1;
			}
			if (OSUtils.isMac()) {
				y = toolBarBounds.y + 4;
			}
			if ((y + 140) > windowShell.getDisplay().getClientArea().height) {
				x = x + toolBarBounds.width;
			}
			menu.setLocation(x, y);
			menu.setVisible(true);
		}
	}

	public void dispose() {
		if ((_menu != null) && (!_menu.isDisposed())) {
			if (_menuListener != null) {
				_menu.removeMenuListener(_menuListener);
			}
			_menu.dispose();
		}
	}

}
