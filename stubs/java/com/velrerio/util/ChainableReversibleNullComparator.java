/* Stand-in for the CMS host's com.velrerio.util.ChainableReversibleNullComparator: a comparator that
 * can be asked to order null objects last. */
package com.velrerio.util;

import java.util.Comparator;

public abstract class ChainableReversibleNullComparator implements Comparator {

    public Comparator nullsLast() {
        final Comparator comparator = this;
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                if (null == o1 || null == o2) {
                    return null == o1 ? (null == o2 ? 0 : 1) : -1;
                }
                return comparator.compare(o1, o2);
            }
        };
    }
}
