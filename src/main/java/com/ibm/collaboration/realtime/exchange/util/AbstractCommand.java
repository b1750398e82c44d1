package com.ibm.collaboration.realtime.exchange.util;

/**
 * Defines the basic structure of a command for the command dispatcher and takes care of basic
 * identification if available.
 */
public abstract class AbstractCommand implements Runnable {

	private final String name;
	private String id = null;
	
    /**
     * Creates an instance named after its class.
     */
    public AbstractCommand() {
        // super.getClass() still returns the runtime subclass, so the default name is the concrete
        // command's class name.
        this.name = super.getClass().getName();
    }

    /**
     * Creates an instance with the specified name. The name should not be <code>null</code>.
     * 
     * @param name The name of the command
     */
	public AbstractCommand(String name) {
		this.name = name;
	}

	/**
	 * Creates an instance with the specified name and id. Neither the name nor the id should be <code>null</code>.
	 * 
	 * @param name The name of the command
     * @param id The id of the command
	 */
	public AbstractCommand(String name, String id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Id first, then name; a null part is left out, so id "7" and name "Save" give "7 Save",
		// and neither gives an empty string.
		String string = "";
		if (this.id != null) {
			string += this.id + " ";
		}
		if (this.name != null) {
			string += this.name;
		}
		return string;
	}

}
