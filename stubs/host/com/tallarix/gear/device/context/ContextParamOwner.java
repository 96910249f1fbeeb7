/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.gear.device.context;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.StyledElementContext;
import com.tallarix.gear.param.Param;

/**
 * Owns the parameters of a context and keeps their stored values.
 */
public class ContextParamOwner<C> {
	private final IStyledElementContext<C> context;

	private ContextParamOwner(IStyledElementContext<C> context) {
		this.context = context;
	}

	public static <C> ContextParamOwner<C> getLocalOwner(IStyledElementContext<C> ctx) {
		return new ContextParamOwner<>(ctx);
	}

	/**
	 * The owner keeps the stored values itself.
	 */
	public ContextParamOwner<C> getStorageHelper() {
		return this;
	}

	/**
	 * @return the context's stored value for the parameter's oid, or null
	 */
	public Object getStoredValue(Param<?> param) {
		return context instanceof StyledElementContext
				? ((StyledElementContext<C>) context).getStoredValues().get(param.getOid()) : null;
	}
}
