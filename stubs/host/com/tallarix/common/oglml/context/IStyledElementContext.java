/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.oglml.context;

import com.tallarix.common.util.ISimpleContext;

/**
 * The context of a panel whose elements are components of type C.
 */
public interface IStyledElementContext<C> extends ISimpleContext {
	boolean isClosed();
}
