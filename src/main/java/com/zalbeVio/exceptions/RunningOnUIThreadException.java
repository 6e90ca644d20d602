/*
 * Defines a checked exception that carries only a message, which it passes to the Exception
 * constructor.
 */
package com.zalbeVio.exceptions;

public class RunningOnUIThreadException extends Exception {

	private static final long serialVersionUID = -7751513277557841720L;

	public RunningOnUIThreadException(String msg) {
		super(msg);
	}
}
