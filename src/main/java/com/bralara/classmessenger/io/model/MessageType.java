/*
 * Describes one selectable message kind: its display label, an integer type code, and flags for
 * coming soon and new.
 */
package com.bralara.classmessenger.io.model;

public class MessageType {
	public String label;
	public int type;
	public boolean comingSoon;
	public boolean newItem;

	public MessageType(String label, int type, boolean comingSoon, boolean newItem) {
		this.label = label;
		this.type = type;
		this.comingSoon = comingSoon;
		this.newItem = newItem;
	}
}
