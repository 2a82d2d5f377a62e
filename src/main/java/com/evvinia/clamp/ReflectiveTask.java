package com.evvinia.clamp;

/**
 * Abstract interface specifying common reflective features of a class
 */
public interface ReflectiveTask {
	
	/**
	 * @return boolean, whether the task is ready
	 */
	boolean isReady();
	
	/**
	 * Executes the task.
	 */
	void execute() throws IllegalArgumentException, IllegalAccessException;
}
