/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.oglml.context;

import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.device.Device;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A panel's context: the URL its relative paths resolve against, the device it shows, and the
 * parameter values stored for it by oid.
 */
public class StyledElementContext<C> implements IStyledElementContext<C>, IMustBeClosed {
	private final URL baseURL;
	private final Device device;
	private final Map<String, Object> storedValues = new ConcurrentHashMap<>();
	private volatile boolean closed;

	public StyledElementContext(URL baseURL, Device device) {
		this.baseURL = baseURL;
		this.device = device;
	}

	public URL getBaseURL() {
		return baseURL;
	}

	public Device getDevice() {
		return device;
	}

	public Map<String, Object> getStoredValues() {
		return storedValues;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}
}
