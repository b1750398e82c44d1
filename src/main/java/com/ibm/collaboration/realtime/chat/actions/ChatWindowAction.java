/*
 * Base for the tool bar actions of a chat window. The window calls setChatWindowHandler when it
 * adds the action, and subclasses reach the window through the getters. getToolItemBounds finds
 * the button showing this action, and dispose is called when the window goes away.
 */
package com.ibm.collaboration.realtime.chat.actions;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * An action of a chat window's tool bar, working on the window it is given.
 */
public abstract class ChatWindowAction extends Action {

	private ChatWindowHandler chatWindowHandler;

	public ChatWindowAction() {
	}

	public ChatWindowAction(int style) {
		super(null, style);
	}

	public ChatWindowHandler getChatWindowHandler() {
		return chatWindowHandler;
	}

	public void setChatWindowHandler(ChatWindowHandler chatWindowHandler) {
		this.chatWindowHandler = chatWindowHandler;
	}

	/** The window as a chat window, or null when it is none. */
	public ImChatWindowHandler getChatWindowHandlerInternal() {
		return chatWindowHandler instanceof ImChatWindowHandler ? (ImChatWindowHandler) chatWindowHandler : null;
	}

	/** The bounds of this action's tool bar button in display coordinates; empty when it has none. */
	public Rectangle getToolItemBounds() {
		ImChatWindowHandler handler = getChatWindowHandlerInternal();
		ToolBar toolBar = handler == null ? null : handler.getToolBar();
		if (toolBar != null) {
			for (ToolItem item : toolBar.getItems()) {
				// A tool item belongs to this action when its data is the contribution item
				// wrapping this exact action instance.
				if (item.getData() instanceof ActionContributionItem && ((ActionContributionItem) item.getData()).getAction() == this) {
					Rectangle bounds = item.getBounds();
					// Maps the item's bounds from tool bar coordinates to display coordinates; a
					// null target control means the display itself.
					return toolBar.getDisplay().map(toolBar, null, bounds);
				}
			}
		}
		return new Rectangle(0, 0, 0, 0);
	}

	public void dispose() {
	}
}
