/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.util;

/**
 * Where a panel's elements are built.
 */
public interface ISimpleContext {
}
