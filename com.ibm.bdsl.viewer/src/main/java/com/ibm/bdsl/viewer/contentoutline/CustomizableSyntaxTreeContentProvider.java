package com.ibm.bdsl.viewer.contentoutline;

import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree.Node;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree.Visitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * This class provides a content provider for a tree structure that's available through
 * {@link AbstractIntelliTextDocument#getSyntaxTree()} for any client that wants to 
 * display its contents in a tree view like it's done for a content outline.
 * 
 * <p>Each tree node contained in the tree view is represented by an instance of
 * {@link OutlineNode} or of one of its subclasses (see for example {@link OutlineCategoryNode}).
 * 
 * <p>Nodes of type {@link OutlineSyntaxNode} store references to the original node in 
 * the {@link ilog.rules.brl.syntaxtree.IlrSyntaxTree syntax tree}.
 */
public class CustomizableSyntaxTreeContentProvider implements ITreeContentProvider {

    /**
     * Describes a node in the {@link ilog.rules.brl.syntaxtree.IlrSyntaxTree.Node syntax tree} in 
     * relation to its grouping in the content outline.
     */
    public static class NodeDescriptor {
        
        private String path;
        private String category;
        
        /**
         * Constructor.
         * @param path The path of the syntax node
         * @param category The category for grouping 
         */
        public NodeDescriptor(String path, String category) {
            this.path = path;
            this.category = category;
        } 
        
        /**
         * @return The path of the syntax node
         */
        public String getPath() {
            return path;
        }
        
        /**
         * @return The category to be used for grouping
         */
        public String getCategory() {
            return category;
        }
    }
    
    /**
     * This class represents a node (visible in the outline) in the content outline
     * for this class.
     *
     */
    public class OutlineNode {
        
        private OutlineNode parent;
        private List<OutlineNode> children;
        
        /**
         * Returns the documentation of this node
         * 
         * <p>The default implementation returns <code>null</code>. It can be overwritten by
         * subclasses of the content provider.
         * 
         * @return The documentation of the node
         */
        public String getDocumentation() {
            return getOutlineNodeDocumentation(this);
        }
        
        /**
         * Setting a non-null parent only adds this node to the new parent's children; it is not
         * removed from a previous parent. Passing null detaches it from the old parent.
         */
        void setParent(OutlineNode parent) {
            OutlineNode oldParent = this.parent;
            this.parent = parent;
            if (parent != null) {
                parent.addChild(this);
            } else if (oldParent != null) {
                oldParent.removeChild(this);
            }
        }
        
        void removeChild(OutlineNode child) {
            if (this.children != null) {
                this.children.remove(child);
                // An emptied child list is dropped back to null so getChildren() and hasChildren()
                // treat it like a node that never had children.
                if (children.size() == 0) {
                    children = null;
                }
            }
        }

        void addChild(OutlineNode child) {
            if (this.children == null) {
                this.children = new ArrayList<OutlineNode>();
            }
            this.children.add(child);
        }
        
        /**
         * The children of this node.
         * 
         * @return The list of children (can be empty)
         */
        public List<OutlineNode> getChildren() {
            // Returns the live list, so callers that modify it change the tree.
            return children != null ? children : Collections.<OutlineNode>emptyList();
        }

        /**
         * The parent of this node.
         * 
         * @return The parent or <code>null</code> if this node does not have a parent
         */
        public OutlineNode getParent() {
            return parent;
        }
        
        /**
         * Looks for a category node in the direct children of this node.
         * 
         * @param category The name of the category
         * @return The category node or <code>null</code> if no such node exists
         */
        public OutlineCategoryNode findCategoryNode(String category) {
            for (OutlineNode n : getChildren()) {
                if (n instanceof OutlineCategoryNode) {
                    // Throws if a child category node was created with a null category.
                    if (((OutlineCategoryNode) n).getCategory().equals(category)) {
                        return (OutlineCategoryNode) n;
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * Represents a node in the outline that's based on a 
     * {@link ilog.rules.brl.syntaxtree.IlrSyntaxTree.Node syntax tree node}.
     */
    public class OutlineSyntaxNode extends OutlineNode {
        
        private Node node;
        
        /**
         * Constructor.
         * @param node The syntax tree node
         */
        public OutlineSyntaxNode(Node node) {
            this.node = node;
        }
        
        /**
         * Returns the underlying syntax tree node.
         * 
         * @return The underlying syntax tree node
         */
        public Node getNode() {
            return node;
        }
    }
    
    /**
     * Represents a node in the outline that's a category node, e.g. a node that is only 
     * created for grouping some syntax nodes in the outline but is not related to an 
     * item of the syntax tree. Category nodes can have a parent and they can have children.
     */
    public class OutlineCategoryNode extends OutlineNode {
        
        private String category;
        
        /**
         * Constructor.
         * 
         * @param category The category of the node 
         */
        public OutlineCategoryNode(String category) {
            this.category = category;
        }
        
        /**
         * @return The category of the node
         */
        public String getCategory() {
            return category;
        }
        
    }

    private IlrSyntaxTree syntaxTree;
    
    //The mapping of syntax tree nodes to outline nodes
    private HashMap<Node, OutlineNode> syntaxToOutlineNodes = new HashMap<Node, OutlineNode>();      
    
    private HashMap<String, NodeDescriptor> nodeDescriptors = new HashMap<String, NodeDescriptor>();

    private ArrayList<OutlineNode> roots = new ArrayList<OutlineNode>();       
    
    /**
     * Constructor.
     * 
     * @param nodeDescriptors List of {@link NodeDescriptor NodeDescriptors} describing
     *   the nodes in the outline
     */
    public CustomizableSyntaxTreeContentProvider(Collection<NodeDescriptor> nodeDescriptors) {
        if (nodeDescriptors != null) {
            for (NodeDescriptor d : nodeDescriptors) {
                // Descriptors are keyed by path; a later descriptor with the same path replaces an
                // earlier one. A null collection leaves the outline empty.
                this.nodeDescriptors.put(d.getPath(), d);
            }
        }
    }
    
    /**
     * Returns the documentation of an outline node.
     * 
     * @param node The outline node of interest
     * @return The documentation for that node
     */
    public String getOutlineNodeDocumentation(OutlineNode node) {
        return null;
    }

    @Override
    public Object[] getChildren(Object element) {
        // Every element must be an OutlineNode; anything else fails with a ClassCastException.
        List<OutlineNode> children = ((OutlineNode) element).getChildren();
        return children.toArray(new Object[children.size()]);
    }

    @Override
    public Object getParent(Object element) {
        return ((OutlineNode) element).getParent();
    }

    @Override
    public boolean hasChildren(Object element) {
        if (((OutlineNode) element).getChildren().size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof AbstractIntelliTextDocument) {
            return roots.toArray(new Object[roots.size()]);
        }
        // For any input that is not a document, null is returned rather than an empty array.
        return null;
    }

    @Override
    public void dispose() {  
        syntaxToOutlineNodes.clear();   
        roots.clear();
        syntaxTree = null;
    }
    
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Clears the previous tree first so nodes of the old input never mix with the new one; a
        // non-document input leaves the outline empty.
        dispose();
        if (newInput instanceof AbstractIntelliTextDocument) {
            this.syntaxTree = ((AbstractIntelliTextDocument) newInput).getSyntaxTree(); 
            populate();
        }
    }
    
    /**
     * Builds a slash-separated path from the root down, e.g. root "a" with child "b" gives "/a/b".
     * This string must match NodeDescriptor paths exactly.
     */
    private String getPath(Node node) {
        StringBuffer path = new StringBuffer();
        while (node != null) {
            path.insert(0, "/" + node.getName());
            node = node.getSuperNode();
        }
        return path.toString();
    }
    
    /**
     * Relies on the visitor reaching a super node before its sub nodes, otherwise the ancestor
     * lookup below finds no parent yet and the node is wrongly made a root.
     */
    protected void populate() {
        this.syntaxTree.visit(new Visitor() {
            @Override
            public boolean visit(Node node) {
                String path = getPath(node);
                NodeDescriptor d = nodeDescriptors.get(path);
                if (d != null) {
                    OutlineNode n = new OutlineSyntaxNode(node);
                    syntaxToOutlineNodes.put(node, n);
                    // Walks up past syntax nodes that have no descriptor, so an outline node hangs
                    // under its nearest described ancestor.
                    Node current = node.getSuperNode();
                    OutlineNode parent = null;
                    while (current != null) {
                        parent = syntaxToOutlineNodes.get(current);
                        if (parent != null) {
                            setParent(n, parent, d);
                            break;
                        }
                        current = current.getSuperNode();
                    }
                    if (parent == null) {
                        roots.add(n);
                    }
                }
                // Always continues into sub nodes, even under unmatched nodes, because described
                // nodes can sit deeper.
                return true;
            }            
        });
    }

    /**
     * Creates the mapping between an outline node, its parent node and all category nodes
     * in between. 
     * 
     * @param n The current outline node for some syntax tree node
     * @param parent The parent outline node
     * @param d The {@link NodeDescriptor} that contains the category information
     */
    protected void setParent(OutlineNode n, OutlineNode parent, NodeDescriptor d) {
        // A non-null category inserts a shared category node between parent and child; all
        // siblings with the same category reuse the first one found.
        if (d.getCategory() != null) {
            // If the category node is not yet created, we create it and set its parent 
            // as the passed-in one.
            OutlineNode catNode = parent.findCategoryNode(d.getCategory());
            if (catNode == null) {
                catNode = new OutlineCategoryNode(d.getCategory());
                catNode.setParent(parent);
            }
            n.setParent(catNode);
        } else {
            n.setParent(parent);
        }
    }
}
