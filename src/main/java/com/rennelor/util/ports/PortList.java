package com.rennelor.util.ports;

import java.util.LinkedList;

/**
 * Ports in the order they were added; entries that are not numbers are left out.
 */
public class PortList {
	private LinkedList ports = new LinkedList();

	public void add(PortEntry entry) {
		if (entry.port != null)
			ports.add(entry.port);
	}

	/**
	 * Returns null when the list is empty.
	 */
	public Integer getFirst() {
		return ports.isEmpty() ? null : (Integer) ports.getFirst();
	}
}
