package com.dalretro.internal;

import java.util.Map;

public interface CommandReceiver {

	/**
	 * Executes the command
	 */
	public void execute();
	
	/**
	 * Executes the command with arguments
	 */
	@SuppressWarnings("unchecked")
	public void execute(Map params);
	
}
