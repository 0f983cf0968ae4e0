package com.bralara.classmessenger.io.model;

import java.io.Serializable;

/**
 * One row of a donate or survey summary: an item title and how many chose it.
 */
public class MessageSummary implements Serializable {
	public String title;
	public String number;

	public MessageSummary() {
		title = "";
		number = "0";
	}

	public String getTitle() {
		return title;
	}

	public String getNumber() {
		return number;
	}
}
