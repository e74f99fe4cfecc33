package unnamed;

import java.util.Vector;

/**
 * One entry of a menu tree. id is the entry's text id (-1 at a root); the children are the list
 * shown while this node is Race.menu.
 */
public final class MenuNode {

    public int id;
    public int selectedIndex;
    public MenuNode parent;
    private Vector children = new Vector();

    public MenuNode(int id, MenuNode parent) {
        this.id = id;
        this.parent = parent;
        if (parent != null) {
            // Children are listed in the order they were constructed.
            parent.children.addElement(this);
        }
    }

    public int childCount() {
        return children.size();
    }

    public MenuNode childAt(int i) {
        return (MenuNode) children.elementAt(i);
    }

    public MenuNode selectedChild() {
        return childAt(selectedIndex);
    }

    /**
     * The header of the list this node is in is its parent's text.
     */
    public int headerTextIndex() {
        // Reads the parent, so call it only on a node that has one.
        return parent.id;
    }
}
