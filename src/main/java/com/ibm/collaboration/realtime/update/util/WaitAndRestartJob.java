/*
 * Reminds the user to restart the client after updates, running as a job that reschedules itself.
 * The first pass reads the restart action preference and waits for the first-time delay. Later
 * passes show RestartNeededDialog on the UI thread and, from the button pressed and the action,
 * either end the cycle or schedule another reminder. When the stop flag is set, the next pass
 * restarts the client unless the action is restart.on.next.login. The stop and firstRun fields
 * carry state from one pass to the next.
 */
package com.ibm.collaboration.realtime.update.util;

import com.ibm.collaboration.realtime.ui.DisplayLoop;
import com.ibm.collaboration.realtime.ui.util.EclipseRestartUtil;
import com.ibm.collaboration.realtime.update.UpdatePluginActivator;
import com.ibm.collaboration.realtime.update.strings.LogMessages;
import com.ibm.collaboration.realtime.update.strings.Messages;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * This job keeps waking up every time and checking to see if the user has to be reminded
 * of a restart or not
 *
 */
public class WaitAndRestartJob extends Job {
    /**
     * Auto-unboxed at the start of run; a true value makes that pass act on the restart instead of
     * prompting.
     */
    private Boolean stop=Boolean.FALSE; //act when stop=true
    private List _updates;
    private static final Logger logger = Logger.getLogger(WaitAndRestartJob.class.getPackage().getName());
	private boolean _useFeatures = false;
	private String _title;
	private String _message;
	private boolean _showFeatures;

	/**
	 * Every constructor funnels into the five-argument init; missing values default to the
	 * Messages title and message and to true for both feature flags.
	 */
	public WaitAndRestartJob(String family, List updates) {
		super(family);
		init(updates);
    }
	
	public WaitAndRestartJob(String family, List updates, boolean useFeatures) {
		super(family);
		init(updates, useFeatures);
	}
	
	public WaitAndRestartJob(String family, String title, String message, List updates, boolean useFeatures, boolean showFeatures) {
		super(family);
		init(title, message, updates, useFeatures, showFeatures);
	}
	
	public WaitAndRestartJob(String family, String title, String message, List updates) {
		super(family);
		init(title, message, updates);
	}
	
	private void init(List updates) {
		init(updates, true);
	}
	
	private void init(List updates, boolean useFeatures) {
		init(Messages.ibmLotusSametimeConnect, Messages.restartDialoMesage, updates, useFeatures, true);
	}
	
	private void init(String title, String message, List updates) {
		init(title, message, updates, true, true);
	}

	private void init(String title, String message, List updates, boolean useFeatures, boolean showFeatures) {
		_title = title;
		_message = message;
        _updates = updates;
		_useFeatures = useFeatures;
		_showFeatures = showFeatures;
	}

	/**
	 * Separates the initial delay pass from later reminder passes that show the dialog.
	 */
	private boolean firstRun = true;
	protected IStatus run(IProgressMonitor monitor) {
        if( stop ) {
        	// A stopped job always returns OK, so it is not scheduled again from this branch.
        	if(!"restart.on.next.login".equals(UpdatePluginActivator.getDefault().getRestartAction())) { //$NON-NLS-1$
        		//the user wanted to restart immediately
        		EclipseRestartUtil.restartClient();        		
        	}
            return Status.OK_STATUS;
        } 
        
        if(firstRun ) {
			String action = UpdatePluginActivator.getDefault().getRestartAction();
			if("restart.now.no.prompt".equals(action)) { //$NON-NLS-1$
				// Sets stop so the pass after the delay restarts without ever showing the dialog.
				stop=true;
			}
	        // Holds seconds, not milliseconds: a preference of 2 gives 120, and schedule then
	        // receives 120000 ms.
	        int delayMillis = UpdatePluginActivator.getDefault().getPrefAsInt("firstTimeRestartDelayMinutes")*60; //$NON-NLS-1$
	        if(logger.isLoggable(Level.FINE)) {
	        	if("restart.now.no.prompt".equals(action)) //$NON-NLS-1$
	        		logger.fine(NLS.bind(LogMessages.restartWithoutPrompt,new Integer(delayMillis)));
	        	else
	        		logger.fine(NLS.bind(LogMessages.remindRestart,new Integer(delayMillis)));
	        }
	        firstRun = false;
	        schedule(delayMillis*1000);
        } else {
			// syncExec blocks the job thread until the dialog closes, so stop and the new schedule
			// are set before run returns.
			DisplayLoop.getDisplay().syncExec(new Runnable() {
				public void run() {
					int value = RestartNeededDialog.openQuestion(DisplayLoop.getDisplay().getActiveShell(), _updates, _title, _message, _useFeatures, _showFeatures);
					String action = UpdatePluginActivator.getDefault().getRestartAction();
					// Button 0, or an action of restart.now or restart.on.next.login, leads to the
					// stop branch of the next pass.
					if(value==0 ||
							"restart.now".equals(action) || //$NON-NLS-1$
							"restart.on.next.login".equals(action)) { //$NON-NLS-1$
						stop = true;
						schedule(0);  //run again immediately to act on the stop flag
					} else {
						// Button 1 with restart.or.do.not.restart sets stop but schedules nothing,
						// so the job ends without restarting.
						if(value == 1 && "restart.or.do.not.restart".equals(action)) { //$NON-NLS-1$
							//do not reschedule
							stop=true;
						} else {
				        	//reschedule after the correct delay
				            int delayMinutes = UpdatePluginActivator.getDefault().getPrefAsInt("restartRemindDelayMinutes"); //$NON-NLS-1$
				            if(logger.isLoggable(Level.FINE)) {
				            	logger.fine(NLS.bind(LogMessages.remindRestartAgain,new Integer(delayMinutes)));
				            }
				            // Converts minutes to milliseconds, e.g. 5 gives 300000.
				            schedule(delayMinutes*60*1000);
						}
					}
				}
        		
        	});
        }
		return Status.OK_STATUS;
	}

}
