/*
 * Checkbox action in a chat window that shows or hides join messages in the transcript browser,
 * backed by the plugin preference showjoinevents. The checked state is read from that preference
 * on each call. Running the action injects a style script into the transcript page and then saves
 * the inverted preference. A preference store listener refreshes the checkbox. A progress listener
 * on the transcript browser applies the style again after each page load, so reloaded content
 * keeps the current setting.
 */
package com.ibm.collaboration.realtime.persistentchat.actions;

import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.collaboration.realtime.browser.ProgressEvent;
import com.ibm.collaboration.realtime.browser.ProgressListener;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.persistentchat.ExtPersistentChatPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;

/**
 * Responds to a chatwindow button push to show or hide join events
 */
public class ShowHideJoinLeaveAction extends ChatWindowAction {
	
	public ShowHideJoinLeaveAction() {
        // AS_CHECK_BOX makes the action a toggle whose state comes from isChecked.
        super(IAction.AS_CHECK_BOX);
        ExtPersistentChatPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(listener);
	}
	
    private IPropertyChangeListener listener = new IPropertyChangeListener() {
        
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Only the showjoinevents key matters, and other preference changes leave the checkbox
            // alone.
            if("showjoinevents".equals(event.getProperty())) {
                firePropertyChange(CHECKED, null, null);
            }
            
        }
    };
    
    private ProgressListener progressListener = new ProgressListener() {
        
        @Override
        public void completed(ProgressEvent paramProgressEvent) {
            // The script runs later on the UI thread through asyncExec, after the load
            // notification returns.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    // The negation maps the preference to applyShowHide's argument. For example,
                    // showjoinevents true passes false, which writes display:block, so join
                    // messages stay visible.
                    applyShowHide(!isChecked());
                }
            });
        }
        
        @Override
        public void changed(ProgressEvent paramProgressEvent) { }
    };
    
    @Override
    public void setChatWindowHandler(ChatWindowHandler chatWindowHandler) {
        super.setChatWindowHandler(chatWindowHandler);
        
        // The progress listener is removed when the browser is disposed, so it does not outlive
        // the transcript.
        getChatWindowHandlerInternal().getTranscriptArea().getBrowser().addProgressListener(progressListener);
        getChatWindowHandlerInternal().getTranscriptArea().getBrowser().addDisposeListener(new DisposeListener() {
            
            @Override
            public void widgetDisposed(DisposeEvent paramDisposeEvent) {
                Browser b = (Browser)paramDisposeEvent.getSource();
                if(b != null) {
                    b.removeProgressListener(progressListener);
                }
            }
        });
    }

	@Override
	public void run() {
	    // isChecked reads the stored value before it changes. If join messages were shown (true),
	    // applyShowHide(true) writes display:none, and false is then saved.
	    boolean isChecked = isChecked();
        applyShowHide(isChecked);
	    ExtPersistentChatPlugin.getDefault().getPluginPreferences().setValue("showjoinevents", !isChecked);  //$NON-NLS-1$
	    ExtPersistentChatPlugin.getDefault().savePluginPreferences();
	}

    @Override
    public boolean isChecked() {
        boolean isChecked = ExtPersistentChatPlugin.getDefault().getPluginPreferences().getBoolean("showjoinevents"); //$NON-NLS-1$
        return isChecked;
    }
    
    public void dispose() {
        ExtPersistentChatPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(listener);
        super.dispose();
    }

    private void applyShowHide(boolean isChecked) {
        // The guards skip everything when the transcript area or its browser is missing or already
        // disposed.
        if(getChatWindowHandlerInternal() != null && getChatWindowHandlerInternal().getTranscriptArea() != null) {
            Browser b = getChatWindowHandlerInternal().getTranscriptArea().getBrowser();
            if(b != null && !b.isDisposed()) {
                StringBuffer sb = new StringBuffer();
                // Any earlier joinstyle element is removed before a new one is appended, so
                // repeated calls leave exactly one join-message rule in the head.
                sb.append("var style = document.getElementById('joinstyle'); "); //$NON-NLS-1$
                sb.append("if (style) { document.getElementsByTagName('head')[0].removeChild(style); }"); //$NON-NLS-1$
                sb.append("style = document.createElement('style'); "); //$NON-NLS-1$
                sb.append("style.setAttribute('id', 'joinstyle'); "); //$NON-NLS-1$
                sb.append("style.setAttribute('type', 'text/css');"); //$NON-NLS-1$
                sb.append("style.innerHTML = '.messageBlock[username=\"system_msg_userjoin\"] { display:"); //$NON-NLS-1$
                if(isChecked) {
                    sb.append("none"); //$NON-NLS-1$
                } else {
                    sb.append("block");  //$NON-NLS-1$
                }
                sb.append("; }'; ");  //$NON-NLS-1$
                sb.append("document.getElementsByTagName('head')[0].appendChild(style); "); //$NON-NLS-1$
                // The script ends by calling the page's own resize function after the visibility
                // change.
                sb.append("resize();");  //$NON-NLS-1$
                
                b.execute(sb.toString());
            }
        }
    }

}
