/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.gear.device;

import com.tallarix.common.oglml.context.StyledElementContext;
import com.tallarix.common.util.ISimpleContext;

public class DeviceContextMatcher {

	/**
	 * @return the context's device, or null
	 */
	public Device getDevice(ISimpleContext ctx) {
		return ctx instanceof StyledElementContext ? ((StyledElementContext<?>) ctx).getDevice() : null;
	}
}
