/*
 * Named callback: the name is set at construction, and onEvent takes no arguments.
 */
package se.dalnetro.mymmxtc.base;

public abstract class EventListener {

	String name;
	
	public EventListener(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public abstract void onEvent();
	
}
