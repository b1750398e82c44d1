/*
 * Tools-menu action that runs the optional-feature update search at once, on the caller's thread
 * and without progress reporting; enablement is managed by the PluginUpdateAction base.
 */
package com.ibm.collaboration.realtime.update.actions;

import com.ibm.collaboration.realtime.update.scheduler.OptionalUpdateSearchJob;
import com.ibm.collaboration.realtime.update.strings.LogMessages;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;

public class FindOptionalFeaturesAction extends PluginUpdateAction {
	static final Logger logger = Logger.getLogger(FindOptionalFeaturesAction.class.getName());
     
   @Override
	public void run( IAction action ) {     
       if(logger.isLoggable(Level.FINER)) {
          logger.finer(LogMessages.runningOptionalUpdateJobFromToolsMenu);
       }
       // Calling run instead of schedule keeps the search on the calling thread, so this returns
       // only after the search finishes; the NullProgressMonitor discards progress reports.
       new OptionalUpdateSearchJob("OptionalUpdateToolsMenuSearch", false).run(new NullProgressMonitor());
    } // end of run
   
	/**
	 * Ignores the event and behaves exactly like run.
	 */
	public void runWithEvent(IAction action, Event event) {
		run(action);
	}
} // end of FindOptionalFeaturesAction class
