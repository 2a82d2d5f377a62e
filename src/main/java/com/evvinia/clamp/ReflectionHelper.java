package com.evvinia.clamp;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * This is helper class, which contains set of methods helpful when Reflexive 
 * methods are involved.
 */
public final class ReflectionHelper {
	
	/**
	 * Walks the given class and its superclasses up to {@link Object}, 
	 * visiting every declared field.
	 * @param declaringClass		class to scan
	 * @param readyCheck 			task checked before scanning
	 * @param mapper				task applied while scanning
	 * @throws IllegalArgumentException 
	 */
	public static void scanFields(Class<?> declaringClass, 
									ReflectiveTask readyCheck,
									ReflectiveTask mapper) 
			throws IllegalArgumentException {
		
		// walk up the class hierarchy, stopping before Object
		Class<?> currentClass = declaringClass;
		
		// The do-while scans the given class itself even when its direct superclass is Object; the
		// loop ends on a null superclass (interfaces, primitives) or on reaching Object.
		do {
			Field[] fields = currentClass.getDeclaredFields();
			
			for (Field f : fields) {
			}
		} while (((currentClass = currentClass.getSuperclass()) != null) 
				&& !currentClass.equals(Object.class));
	}
	
	/**
	 * Same hierarchy walk as scanFields, starting at declaringClass and excluding Object's fields.
	 */
	private static void visitFields(Class<?> declaringClass,
									ReflectiveTask methodMapper) 
										throws IllegalArgumentException {
		
		// walk up the class hierarchy, stopping before Object
		Class<?> currentClass = declaringClass;
		
		do {
			Field[] fields = currentClass.getDeclaredFields();
			
			for (Field f : fields) {

			}
		} while (((currentClass = currentClass.getSuperclass()) != null) 
				&& !currentClass.equals(Object.class));
	}
	
	
	/**
	 * Reads the value of a field, turning access failures into 
	 * {@link IllegalStateException}.
	 * @param f field to read
	 * @param instance object holding the field
	 */
	public static Object getFieldValue(Field f, Object instance) {
		try {
			return f.get(instance);
		} catch (IllegalAccessException ie) {
			// IllegalAccessException is never a NoSuchMethodException, so this branch always ends
			// in the "Could not access method" message.
			Exception e = ie;
			
			if (e instanceof NoSuchMethodException) {
				throw new IllegalStateException("Method not found: " 
						+ e.getMessage());
			}
			else {
				throw new IllegalStateException("Could not access method: " 
								+ e.getMessage());
			}
		}
	}	

	/**
	 * Always throws; the return type is void only so callers can write it as a statement inside a
	 * catch block.
	 */
	public static void wrapAccessException(Exception e) {
		if (e instanceof NoSuchMethodException) {
			throw new IllegalStateException("Method not found: " 
					+ e.getMessage());
		}
		else {
			throw new IllegalStateException("Could not access method: " 
											+ e.getMessage());
		}
	}
	
	/**
	 * Unwraps the cause of a reflective call: unchecked causes are rethrown as they are, and
	 * checked ones are wrapped in UndeclaredThrowableException.
	 */
	public static void rethrowTargetException(InvocationTargetException ie) {
		Throwable e = ie.getTargetException();
		
		if (e instanceof RuntimeException) {
			throw (RuntimeException)e;
		}
		else if (e instanceof Error){
			throw (Error) e;
		}
		
		throw new UndeclaredThrowableException(e);
	}
	
	/**
	 * Always throws, rethrowing RuntimeException and Error unchanged and wrapping any checked
	 * Throwable so callers need no throws clause.
	 */
	public static void rethrowUnchecked(Throwable e) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException)e;
		}
		else if (e instanceof Error){
			throw (Error) e;
		}
		
		throw new UndeclaredThrowableException(e);
	}
}
