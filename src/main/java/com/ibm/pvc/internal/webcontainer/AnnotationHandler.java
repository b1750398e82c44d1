/*
 * Reflective lifecycle invoker that scans the declared methods of every class in the target's
 * hierarchy and calls the annotated no-argument ones.
 */
package com.ibm.pvc.internal.webcontainer;

import java.lang.reflect.Method;

/** Calls the methods of an object that carry a lifecycle annotation (@PostConstruct, @PreDestroy). */
public class AnnotationHandler {

	public void processAnnotation(Object target, Class annotation) throws Exception {
		if (target == null) return;
		// Subclass methods run before superclass ones, and Object is never scanned; order within
		// one class follows getDeclaredMethods, which is unspecified.
		for (Class c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].isAnnotationPresent(annotation) && methods[i].getParameterTypes().length == 0) {
					methods[i].setAccessible(true);
					methods[i].invoke(target, new Object[0]);
				}
			}
		}
	}
}
