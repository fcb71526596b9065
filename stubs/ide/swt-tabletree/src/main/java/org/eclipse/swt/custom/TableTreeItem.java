// Stand-in (a fragment of org.eclipse.swt): SWT 3.132 no longer has the TableTree widgets that the
// Eclipse 3.3 JFace still names (OpenStrategy tests selected items against them). The types exist,
// with their place in the widget hierarchy, so that those tests load; nothing here creates one.
package org.eclipse.swt.custom;

import org.eclipse.swt.widgets.Item;

public abstract class TableTreeItem extends Item {
    TableTreeItem(TableTree parent, int style) {
        super(parent, style);
    }
}
