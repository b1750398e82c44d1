/*
 * Extends the base servlet wrapper for servlets hosted in a BundleWebApp. It adds security checks
 * around each request, PostConstruct and PreDestroy handling when the web app's metadata is not
 * complete, and on-demand JSP compilation. loadServlet calls isModified to decide whether a cached
 * target can be reused or its source must be recompiled, then instantiates the servlet class with
 * the target class loader installed as the thread context loader. When the class cannot be found,
 * loadServlet compiles the servlet's resource with the IJspCompiler and calls itself again.
 * destroy and setUninitialized both leave state at -1, which destroy checks in order to skip a
 * second destroy.
 */
package com.ibm.pvc.internal.webcontainer.servlet;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.internal.webcontainer.AnnotationHandler;
import com.ibm.pvc.internal.webcontainer.Message;
import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.internal.webcontainer.WebContainerUtil;
import com.ibm.pvc.internal.webcontainer.security.SecurityViolationException;
import com.ibm.pvc.internal.webcontainer.security.WebAppSecurityCollaborator;
import com.ibm.pvc.internal.webcontainer.webapp.BundleWebApp;
import com.ibm.pvc.internal.webcontainer.webapp.BundleWebAppClassLoader;
import com.ibm.pvc.internal.webcontainer.webapp.WebAppConfiguration;
import com.ibm.pvc.webcontainer.provider.IJspCompiler;
import com.ibm.ws.security.util.AccessController;
import com.ibm.ws.webcontainer.exception.WebContainerException;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.wsspi.webcontainer.servlet.IServletConfig;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.util.ThreadContextHelper;

import java.beans.Beans;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletWrapper extends com.ibm.ws.webcontainer.servlet.ServletWrapper {
    private static final long serialVersionUID = -3454778271827672974L;

    protected static TraceComponent tc = Tr.register(ServletWrapper.class, "Web Container", "com.ibm.pvc.webcontainer.resources.messages");

    private WebAppSecurityCollaborator secColl;

    private IJspCompiler compiler;

    private WebAppConfiguration webAppConfig;
    private ClassLoader clsLoader;
    
    /**
     * The context must be a BundleWebApp, or these casts throw ClassCastException; the
     * collaborator, JSP compiler, configuration and loader are captured once here.
     */
    public ServletWrapper(IServletContext context) {
        super(context);
        secColl = ((BundleWebApp)context).getSecurityCollaborator();
        compiler = WebContainer.getJspCompiler();
        webAppConfig = ((BundleWebApp)context).getWebAppConfig();
        clsLoader = ((BundleWebApp)context).getClassLoader();
    }

    /**
     * postInvoke runs once the request is served, whether or not it throws. A SecurityViolationException is
     * answered through the response, and other exceptions propagate.
     */
    public void handleRequest(ServletRequest req, ServletResponse rsp, WebAppDispatcherContext cntxt) throws Exception {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) rsp;

        try {
            // If preInvoke throws, the inner try is never entered, so postInvoke is not called,
            // and a SecurityViolationException is passed to processException below.
            if (cntxt.isEnforceSecurity())
                secColl.preInvoke(request, response);
            
            try {
                super.handleRequest(req, rsp, cntxt);
            } finally {
                if (cntxt.isEnforceSecurity())
                    secColl.postInvoke();
            }
        }
        catch (SecurityViolationException ex) {
            ex.processException(request, response);
        }
    }

    /*
     * @see com.ibm.ws.webcontainer.servlet.ServletWrapper#destroy()
     */
    public void destroy() {
        try {
            // Skips the destroy work when state is -1 (set below or by setUninitialized) or 2, so
            // a repeated destroy only clears the dispatcher cache. A PreDestroy failure skips
            // doDestroy; every Throwable is reported to FFDC and swallowed, and state is still
            // reset to -1.
            if (state != -1 && state != 2) {
                try {
                    if(!webAppConfig.isMetadataComplete())
                		handlePreDestroy();
                	
                	doDestroy();
                }catch (Throwable t) {
                    com.ibm.ws.ffdc.FFDCFilter.processException(t, "com.ibm.ws.webcontainer.servlet.ServletWrapper",
                                                "1152", this);
                }
                finally {
                    state = -1;
                }
            }
        }
        finally {
            // must remove all cached servlet request dispatchers
            invalidateCacheWrappers();
        }
    }
    
    /**
     * Runs PreDestroy methods on the target servlet, logging any Throwable and rethrowing it as
     * WebContainerException, which destroy catches.
     */
    private void handlePreDestroy() throws WebContainerException{
        try{
	    	AnnotationHandler handler = new AnnotationHandler();
	    	handler.processAnnotation(target, PreDestroy.class);
        }catch(Throwable e){
        	Tr.error(this.tc, "ERROR_PROCESSING_POSTCONSTRUCT", e);
        	throw new WebContainerException(e);
        }
    }
    
    /**
     * Runs PostConstruct methods on the target. Inside loadServlet's privileged action, the
     * WebContainerException thrown here falls to the generic Throwable handler and becomes an
     * UnavailableException with the invalid-class message.
     */
    private void handlePostConstruct() throws WebContainerException{
    	try{
	    	AnnotationHandler handler = new AnnotationHandler();
	    	handler.processAnnotation(target, PostConstruct.class);
        }catch(Throwable e){
        	Tr.error(this.tc, "ERROR_PROCESSING_POSTCONSTRUCT", e);
        	throw new WebContainerException(e);
        }
    }

    /**
     * Intentionally empty: no MBean is registered.
     */
    protected void registerMBean() {
    }

    /**
     * Intentionally empty: no MBean is registered.
     */
    protected void deregisterMBean() {
    }

    /**
     * Does nothing, so state is left as it was.
     */
    protected void setUnavailable() {
    }

    /**
     * Sets the state value that destroy skips on.
     */
    protected void setUninitialized() {
        state = -1;
    }
    
    /**
     * This method will load a servlet class for this servlet.
     * @throws Exception
     */
    protected synchronized Servlet loadServlet() throws Exception {
        if (tc.isEntryEnabled()) 
            Tr.entry(tc,"loadServlet, className-->[" + servletConfig.getClassName()+
            "], servletName[" + servletConfig.getServletName()+"]");
       
        final String className = servletConfig.getClassName(); 
        final String servletName = servletConfig.getServletName();
        
        // The cached target is reused unless the compiler reports the source newer than its class;
        // without a compiler, isModified returns false.
        if (target != null && !isModified(servletName, className))
            return target;
        
        if (compiler != null) {
            if (isModified(servletName, className)) {
                // isModified only returns true when this resource was found, so url is non-null
                // here. After compiling, the web app's loader is set back on the context, told
                // about the new class, and made the target loader, so the fresh class is used
                // below.
                URL url = getWebApp().getResource(servletName);
                 
                String location = ((BundleWebApp)getWebApp()).getLocation();
                 
                if (!compiler.isInitialized()) {
                    compiler.init();
                }
                
                compiler.compile(location, url.getPath());
                // Re-register the web app's class loader and the newly compiled class
                ClassLoader cl = ((BundleWebApp)context).getClassLoader();
                ((BundleWebApp)context).setClassLoader(cl);
                ((BundleWebAppClassLoader)cl).addDynamicClass(className);
                setTargetClassLoader(cl);
            }
        }
        
        ClassLoader previousCL = null;
        try {
           ClassLoader cl = null;
           previousCL = ThreadContextHelper.getContextClassLoader();

           // With no target loader yet, the context's loader is used and recorded for later loads.
           if (targetLoader == null) {
               cl = context.getClassLoader();
               setTargetClassLoader(cl);
           }
           else {
               cl = targetLoader;           
           }
           
           // The context loader is switched only when it differs; otherwise previousCL is cleared
           // so the finally block does not reset it.
           if (cl != previousCL) { 
             ThreadContextHelper.setClassLoader(cl);
           }
           else {
               previousCL = null;
           }
           
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws ServletException {
           
           try {
               // Beans.instantiate uses the loader just installed on the thread, so the class
               // comes from the target loader.
               Servlet servlet = (Servlet) Beans.instantiate(ThreadContextHelper.getContextClassLoader(), className);
               createTarget(servlet);
               if(!webAppConfig.isMetadataComplete())
               		handlePostConstruct();
               if (target.getServletConfig() == null)
                   setUninitialized();
               return null;
           }
           catch (ClassNotFoundException ex) {
                // Fallback for classes not yet compiled. The source is looked up by servlet name,
                // then by the file name in the servlet's configuration. If neither exists, or no
                // compiler is available, an UnavailableException is thrown, and the catch at the
                // end rewraps it with the same message.
                try {
                    URL servletFile = getWebApp().getResource(servletName);
                    if (servletFile == null) {
                        IServletConfig servletInfo = getWebApp().getConfiguration().getServletInfo(servletName);
                        if (servletInfo != null)
                            servletFile = getWebApp().getResource(servletInfo.getFileName());   
                        if (servletFile == null) {
                            String errMsg = MessageFormat.format(Message.getString("ERROR_MISSING_SERVLET_CLASS"), className);
                            throw new UnavailableException(errMsg);
                        }   
                    }
                    String jspFileName = servletFile.getPath();

                    if (jspFileName == null) {
                        return null;
                    }

                    if (compiler == null) { 
                        String errMsg = MessageFormat.format(Message.getString("ERROR_NO_COMPILER"), servletName);
                        throw new UnavailableException(errMsg);
                    }

                    String location = ((BundleWebApp)context).getLocation();
                    
                    if (!compiler.isInitialized()) {
                        compiler.init();
                    }

                    // A successful compile with a known bundle location reloads through a
                    // recursive loadServlet, which can take the synchronized lock again on this
                    // thread. A failed compile or a null location returns null and leaves target
                    // unchanged.
                    if (location != null && compiler.compile(location, jspFileName)) {

                        ClassLoader cl = ((BundleWebApp)context).getClassLoader();
                        ((BundleWebApp)context).setClassLoader(cl);
                        ((BundleWebAppClassLoader)cl).addDynamicClass(className);
                        setTargetClassLoader(cl);
                        loadServlet();
                        return target;
                    }
                    return null;
                }
                catch (Throwable t) {
                    throw new UnavailableException(t.getMessage());
                }
           }
           catch (NoClassDefFoundError ex) {
               // Missing dependent classes and malformed class files map to UnavailableException,
               // while an IOException maps to a plain ServletException. Any other Throwable,
               // including annotation failures, gets the invalid-class message. Each is first
               // reported to FFDC.
               com.ibm.ws.ffdc.FFDCFilter.processException(ex, "loadServlet", "500");
               String errMsg = MessageFormat.format(Message.getString("ERROR_MISSING_SERVLET_CLASS"), className);
               throw new UnavailableException(errMsg);
           } catch (ClassFormatError ex) {
               com.ibm.ws.ffdc.FFDCFilter.processException(ex, "loadServlet", "500");
               String errMsg = MessageFormat.format(Message.getString("ERROR_CORRUPT_SERVLET_CLASS"), className);
               throw new UnavailableException(errMsg);
           } catch (IOException ex) {
               com.ibm.ws.ffdc.FFDCFilter.processException(ex, "loadServlet", "500");
               String errMsg = MessageFormat.format(Message.getString("ERROR_CORRUPT_SERVLET_CLASS"), className);
               throw new ServletException(errMsg);
           } catch (Throwable t) {
               com.ibm.ws.ffdc.FFDCFilter.processException(t, "loadServlet", "500");
               String errMsg = MessageFormat.format(Message.getString("ERROR_INVALID_SERVLET_CLASS"), className);
               throw new UnavailableException(errMsg);
           }
                   }});

        }
        catch (Throwable t) {
            // Whatever escapes the privileged action is wrapped in a plain Exception, so callers
            // find the original failure as its cause.
            Exception ex = new Exception(t);
            throw ex;
        }
        finally {
            // Restores the thread's context loader only when it was switched above.
            if (previousCL != null) {
                ThreadContextHelper.setClassLoader(previousCL);
            }
        }
        // The exit trace is written only on a normal return.
        if (tc.isEntryEnabled()) Tr.exit(tc,"loadServlet");
        return target;
    }

    /**
     * Compares the last-modified times of the servlet resource and of its compiled class, found by
     * converting className to a path plus ".class". Both times must be positive: a missing class
     * keeps -1, and URLConnection reports 0 when the time is unknown, so either case returns
     * false. For example, source 2000 and class 1500 gives true. A missing class gives false, and
     * loadServlet can then reach its ClassNotFoundException compile path.
     */
    protected boolean isModified(String servletName, String className) throws Exception {
        long moddate = -1;
        long classdate = -1;

        if (compiler == null) {
            return false;
        }
        
        URL url = getWebApp().getResource(servletName);
        if (url != null) {
            URLConnection c = url.openConnection();
            moddate = c.getLastModified();
            String classResource = WebContainerUtil.convertClassToPath(className);
            url = getWebApp().getResource(classResource + ".class");
            if (url != null) {
                c = url.openConnection();
                classdate = c.getLastModified();
            }
            return moddate > 0 && classdate > 0 && moddate > classdate;
        }
        return false;
    }

}
