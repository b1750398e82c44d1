/*
 * Wraps a filter instance so that PostConstruct and PreDestroy methods on the filter run around
 * the base class's init and destroy, but only when a WebAppConfiguration was supplied. With the
 * event-source constructor appConfig stays null, so both annotation steps are skipped. Annotation
 * failures are logged and swallowed, so the filter is still initialized and destroyed by the base
 * class.
 */
package com.ibm.pvc.internal.webcontainer.servlet;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.AnnotationHandler;
import com.ibm.pvc.internal.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.webcontainer.filter.FilterInstanceWrapper;
import com.ibm.ws.webcontainer.webapp.WebAppEventSource;
import com.ibm.wsspi.webcontainer.filter.IFilterConfig;

import javax.servlet.Filter;

/**
 * Wrapper associated with a Filter instance. Unless the web application's
 * metadata is complete, PostConstruct and PreDestroy annotations on the
 * filter are processed on init and destroy.
 */
public class ServletFilterWrapper extends FilterInstanceWrapper {
	protected static TraceComponent tc = Tr.register(ServletFilterWrapper.class, "Web Container", "com.ibm.pvc.webcontainer.resources.messages");

    private Filter filterInstance;
    private IFilterConfig filterConfig;
	/**
	 * Null when the wrapper is built with the event-source constructor; a null value disables
	 * annotation processing.
	 */
	private WebAppConfiguration appConfig;
	
    
    public ServletFilterWrapper(String name, Filter instance, WebAppEventSource wappEventSource){
        super(name, instance, wappEventSource);
        filterInstance = instance;
    }
    
    /**
     * Passes a null event source to the base wrapper, so no web-app event source is attached in
     * this form.
     */
    public ServletFilterWrapper(String name, Filter instance, WebAppConfiguration appConfig){
        super(name, instance, null);
        filterInstance = instance;
        this.appConfig = appConfig;
    }
    /**
     * Processes PostConstruct annotations and initializes the filter.
     */  
    public void init(IFilterConfig config) throws javax.servlet.ServletException{
    	filterConfig = config;
    	// A PostConstruct failure is logged and swallowed, so super.init still runs on the filter.
    	try{
    		if(appConfig != null && !appConfig.isMetadataComplete())
    			handlePostConstruct();
    	}catch(com.ibm.ws.webcontainer.exception.WebContainerException e){
    		Tr.error(this.tc, "ERROR_PROCESSING_POSTCONSTRUCT", e.getMessage());
    	}
        super.init(config);
    }
    
    /**
     * Processes PreDestroy annotations and calls the destroy method on the filter.
     */
    public void destroy() throws javax.servlet.ServletException{
    	// PreDestroy methods run before super.destroy. A failure is logged, and the base destroy
    	// still proceeds.
    	try{
    		if(appConfig != null && !appConfig.isMetadataComplete())
    			handlePreDestroy();
    	}catch(com.ibm.ws.webcontainer.exception.WebContainerException e){
    		Tr.error(this.tc, "ERROR_PROCESSING_POSTCONSTRUCT", e.getMessage());
    	}
    	super.destroy();
    }
    
    /**
     * Returns without doing anything when appConfig is null. Otherwise it runs the filter's
     * PostConstruct methods through a new AnnotationHandler, logs any Throwable, and rethrows it
     * as WebContainerException, which init catches.
     */
    private void handlePostConstruct() throws com.ibm.ws.webcontainer.exception.WebContainerException{
        if(appConfig == null)
        	return;
        try{
	    	AnnotationHandler handler = new AnnotationHandler();
	    	handler.processAnnotation(filterInstance, javax.annotation.PostConstruct.class);
        }catch(Throwable e){
        	Tr.error(this.tc, "ERROR_PROCESSING_POSTCONSTRUCT", e);
        	throw new com.ibm.ws.webcontainer.exception.WebContainerException(e);
        }
    }
    
    /**
     * Works like handlePostConstruct but for PreDestroy; a failure is logged here and logged again
     * by destroy after the rethrow.
     */
    private void handlePreDestroy() throws com.ibm.ws.webcontainer.exception.WebContainerException{
        if(appConfig == null)
        	return;
        try{
	    	AnnotationHandler handler = new AnnotationHandler();
	    	handler.processAnnotation(filterInstance, javax.annotation.PreDestroy.class);
        }catch(Throwable e){
        	Tr.error(this.tc, "ERROR_PROCESSING_POSTCONSTRUCT", e);
        	throw new com.ibm.ws.webcontainer.exception.WebContainerException(e);
        }
    }

}
