/*
 * Wraps the nodes of a document's syntax tree in lightweight view nodes and serves them both as
 * tree content and as labels and images for a JFace tree viewer. Each syntax node gets one Element
 * wrapper, created on demand and cached in node2element, so that getParent and getChildren hand
 * the viewer the same objects. An Element's children are an optional Text node for its contents,
 * then Annotation nodes for its processing instructions when annotations are shown, then the
 * Elements of its sub nodes. The cache is cleared and the document remembered on each
 * inputChanged, and the document's vocabulary is used only to label sentence elements.
 */
package com.ibm.bdsl.viewer.contentoutline;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.vocabulary.model.IlrCardinality;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrSyntacticRole;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.helper.IlrVocabularyHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * This class provides a content provider for a tree structure that's available through
 * {@link AbstractIntelliTextDocument#getSyntaxTree()} for any client that wants to 
 * display its contents in a tree view like it's done for a content outline.
 */
public class SyntaxTreeContentProvider implements ITreeContentProvider, ILabelProvider {
    /**
     * These images are looked up once, when the class is loaded, and are shared by every instance
     * of the provider.
     */
    private static final Image ELEMENT_IMAGE = IntelliTextBundle.getDefault().getImage("element");
    private static final Image TEXT_IMAGE = IntelliTextBundle.getDefault().getImage("contents");
    private static final Image ANNOTATION_IMAGE = IntelliTextBundle.getDefault().getImage("annotation");

    /**
     * Without this cache, getParent would build a new Element for the super node, one the viewer
     * does not know. The cache also lets each Element keep its computed children array between
     * calls.
     */
    private HashMap<IlrSyntaxTree.Node, Element> node2element = new HashMap<IlrSyntaxTree.Node, Element>();
    private boolean showAnnotations;
    private boolean showVocabularyElements;
    /**
     * Set by inputChanged and read only when a sentence element is labeled, to reach the
     * document's vocabulary.
     */
    private AbstractIntelliTextDocument input;

    /**
     * Constructor.
     */
    public SyntaxTreeContentProvider() {
        // By default both annotations and the sub nodes of vocabulary elements are shown.
        this(true, true);
    }

    /**
     * Constructor.
     * 
     * @param showAnnotations 
     *   Flag indicating whether annotations are shown in the view
     * @param showVocabularyElements 
     *   If the sub nodes of vocabulary elements should be shown; otherwise
     *   vocabulary elements are shown with a summary label
     */
    public SyntaxTreeContentProvider(boolean showAnnotations, boolean showVocabularyElements) {
        this.showAnnotations = showAnnotations;
        this.showVocabularyElements = showVocabularyElements;
    }

    /**
     * Common view of the three kinds of tree items. Leaf kinds return false from hasChildren and
     * null from getChildren.
     */
    private interface Node {
        Node getParent();

        String getText();

        Image getImage();

        boolean hasChildren();

        Node[] getChildren();
    }

    /**
     * Leaf that shows the text contents of a syntax node. Its parent is the Element of that same
     * syntax node, so the contents appear as the first child of that element.
     */
    private final class Text implements Node {
        private IlrSyntaxTree.Node element;

        public Text(IlrSyntaxTree.Node element) {
            this.element = element;
        }

        @Override
        public Node getParent() {
            return getElement(element);
        }

        @Override
        public String getText() {
            return element.getContents();
        }

        @Override
        public Image getImage() {
            return TEXT_IMAGE;
        }

        @Override
        public boolean hasChildren() {
            return false;
        }

        @Override
        public Node[] getChildren() {
            return null;
        }
    }

    /**
     * Leaf for one processing instruction, held as an index into the node's processing
     * instructions. Its text is read again through that index each time it is requested.
     */
    private final class Annotation implements Node {
        private IlrSyntaxTree.Node element;
        private int index;

        public Annotation(IlrSyntaxTree.Node element, int index) {
            this.element = element;
            this.index = index;
        }

        @Override
        public Node getParent() {
            return getElement(element);
        }

        @Override
        public String getText() {
            return element.getProcessingInstruction(index);
        }

        @Override
        public Image getImage() {
            return ANNOTATION_IMAGE;
        }

        @Override
        public boolean hasChildren() {
            return false;
        }

        @Override
        public Node[] getChildren() {
            return null;
        }
    }

    /**
     * Builds the fully qualified name followed by a cardinality mark. For example, name "a.B" with
     * a cardinality that parses to MULTIPLE_LITERAL gives "a.B*", with any other cardinality gives
     * "a.B", and with no cardinality sub node gives "a.B?". A missing name is written as "none".
     */
    private static String getLabelOfConcept(IlrSyntaxTree.Node node) {
        IlrSyntaxTree.Node fqn = node.findSubNode("fullyQualifiedName");
        IlrSyntaxTree.Node cardinality = node.findSubNode("cardinality");

        StringBuilder b = new StringBuilder();
        b.append(fqn != null ? fqn.getContents() : "none");
        b.append(cardinality != null ? 
                IlrCardinality.get(cardinality.getContents()) == IlrCardinality.MULTIPLE_LITERAL ? "*" : "" : 
                "?");

        return b.toString();
    }

    /**
     * Produces "name : concept label", for example "x : a.B*", with "none" standing in for either
     * missing part.
     */
    private static String getLabelOfVariable(IlrSyntaxTree.Node node) {
        IlrSyntaxTree.Node name = node.findSubNode("name");
        IlrSyntaxTree.Node concept = node.findSubNode("concept");

        StringBuilder b = new StringBuilder();
        b.append(name != null ? name.getContents() : "none");
        b.append(" : ");
        b.append(concept != null ? getLabelOfConcept(concept) : "none");

        return b.toString();
    }

    /**
     * A concept instance is written as "concept label.text", for example "a.B.RED"; any other
     * value as "text : concept label".
     */
    private static String getLabelOfValue(IlrSyntaxTree.Node node) {
        IlrSyntaxTree.Node text = node.findSubNode("text");
        IlrSyntaxTree.Node concept = node.findSubNode("concept");

        StringBuilder b = new StringBuilder();
        if (node.isConceptInstance()) {
            b.append(concept != null ? getLabelOfConcept(concept) : "none");
            b.append('.');
            b.append(text != null ? text.getContents() : "none");
        } else {
            b.append(text != null ? text.getContents() : "none");
            b.append(" : ");
            b.append(concept != null ? getLabelOfConcept(concept) : "none");
        }

        return b.toString();
    }

    /**
     * Finds the sentence named by the fullyQualifiedName sub node in the vocabulary and returns
     * its business template. When the sentence has a subject role, " : " and that role's business
     * label are appended. The result is "none" when the name is missing or no sentence is found.
     */
    private static String getLabelOfSentence(IlrSyntaxTree.Node node, IlrVocabulary vocabulary) {
        IlrSyntaxTree.Node fqn = node.findSubNode("fullyQualifiedName");
        if (fqn != null) {
            IlrSentence sentence = IlrVocabularyHelper.findSentence(fqn.getContents(), vocabulary);
            if (sentence != null) {
                StringBuilder b = new StringBuilder();
                String template = IlrVocabularyHelper.getBusinessTemplate(vocabulary, sentence);
                IlrSyntacticRole subject = IlrVocabularyHelper.getSubjectSyntacticRole(sentence);

                if (subject != null) {
                    b.append(template);
                    b.append(" : ");
                    b.append(IlrVocabularyHelper.getBusinessRoleLabel(vocabulary, sentence, subject));
                    return b.toString();
                }

                return template;
            }
        }

        return "none";
    }

    /**
     * Tree item for a syntax node. Its children array is built on the first getChildren call and
     * reused after that.
     */
    private final class Element implements Node {
        private IlrSyntaxTree.Node element;
        private Node[] children;

        public Element(IlrSyntaxTree.Node element) {
            assert element != null;
            this.element = element;
        }

        @Override
        public Node getParent() {
            // Uses the cache, so the viewer receives the wrapper it already has. For the tree root
            // the super node is null and so is the parent.
            return getElement(element.getSuperNode());
        }

        @Override
        public String getText() {
            // With vocabulary sub nodes hidden, a vocabulary element gets a summary label chosen
            // by its type string. Any other vocabulary type raises a RuntimeException.
            if (element.isVocabularyElement() && !showVocabularyElements) {
                String type = element.getType();
                if ("T-voc-concept".equals(type)) {
                    return getLabelOfConcept(element);
                } else if ("T-voc-variable".equals(type)) {
                    return getLabelOfVariable(element);
                } else if ("T-voc-value".equals(type)) {
                    return getLabelOfValue(element);
                } else if ("T-voc-sentence".equals(type)) {
                    return getLabelOfSentence(element, input.getVocabulary());
                } else {
                    throw new RuntimeException("Unknow vocabulary element type");
                }
            } else {
                // All other elements are labeled "name : type".
                return new StringBuilder().append(element.getName()).append(" : ").append(element.getType()).toString();
            }
        }

        @Override
        public Image getImage() {
            return ELEMENT_IMAGE;
        }

        @Override
        public boolean hasChildren() {
            // True once the children have been built, or when there are visible sub nodes, or
            // contents, or annotations that are shown. The negated middle term holds only when the
            // element has sub nodes and is not a hidden vocabulary element.
            return children != null ||
                !((element.isVocabularyElement() && !showVocabularyElements) || !element.hasSubNodes()) ||
                element.hasContents() ||
                (showAnnotations && element.hasProcessingInstructions());
        }

        @Override
        public Node[] getChildren() {
            // Children are laid out as [Text?][annotations...][sub nodes...], and start marks
            // where the next group begins. For example, contents, 2 annotations and 3 sub nodes
            // give an array of 6: Text at 0, annotations at 1 and 2, sub nodes at 3 to 5.
            if (children == null) {
                int start = 0;
                // A vocabulary element whose sub nodes are hidden gets no sub node children,
                // although its Text and annotations are still added.
                int subNodesCount = element.isVocabularyElement() && !showVocabularyElements ? 0 : element.subNodesCount();

                if (showAnnotations && element.hasProcessingInstructions()) {
                    ArrayList annotations = element.getProcessingInstructions();
                    int annotationsCount = annotations.size();

                    if (element.hasContents()) {
                        start += 1;
                        children = new Node[1 + annotationsCount + subNodesCount];
                        children[0] = new Text(element);
                    } else {
                        children = new Node[annotationsCount + subNodesCount];
                    }

                    for (int i = 0; i < annotationsCount; i++) {
                        children[start + i] = new Annotation(element, i);
                    }

                    start += annotationsCount;
                } else if (element.hasContents()) {
                    start += 1;
                    children = new Node[1 + subNodesCount];
                    children[0] = new Text(element);
                } else {
                    children = new Node[subNodesCount];
                }

                // Sub nodes go through getElement so that they reuse cached wrappers and keep
                // their own children arrays.
                for (int i = 0; i < subNodesCount; i++) {
                    children[start + i] = getElement(element.getSubNode(i));
                }
            }
            return children;
        }
    }

    private Element getElement(IlrSyntaxTree.Node node) {
        return getElement(node, true);
    }

    /**
     * Returns null for a null node. With create set to false it only looks up an existing wrapper;
     * in this class the lookup is made only through the one-argument overload, which creates
     * missing wrappers.
     */
    private Element getElement(IlrSyntaxTree.Node node, boolean create) {
        if (node == null) {
            return null;
        }

        Element res = null;
        res = node2element.get(node);
        if (res == null && create) {
            node2element.put(node, res = new Element(node));
        }

        return res;
    }

    @Override
    public Object[] getChildren(Object element) {
        return ((Node) element).getChildren();
    }

    @Override
    public Object getParent(Object element) {
        return ((Node) element).getParent();
    }

    @Override
    public boolean hasChildren(Object element) {
        return ((Node) element).hasChildren();
    }

    /**
     * Returns the Element for the syntax tree's root, or null when the document or its syntax tree
     * is null. The cast requires the input to be an AbstractIntelliTextDocument.
     */
    public Object getRoot(Object inputElement) {
        AbstractIntelliTextDocument document = (AbstractIntelliTextDocument) inputElement;
        if (document != null) {
            IlrSyntaxTree syntaxTree = document.getSyntaxTree();
            return syntaxTree != null ? getElement(syntaxTree.getRoot()) : null;
        }
        return null;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        Object root = getRoot(inputElement);
        // The tree has at most one top-level item; an empty array is returned when there is no
        // root.
        return root != null ? new Object[] {root} : new Object[0];
    }

    @Override
    public void dispose() {
    }

    /**
     * Clearing the cache stops wrappers built for the old document from being reused. newInput
     * must be null or an AbstractIntelliTextDocument, otherwise the cast throws.
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        node2element.clear();
        this.input = (AbstractIntelliTextDocument) newInput;
    }

    @Override
    public Image getImage(Object element) {
        // As a label provider, this class lets each wrapper supply its own image and text.
        return ((Node) element).getImage();
    }

    @Override
    public String getText(Object element) {
        return ((Node) element).getText();
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    /**
     * Returning false means that a change to an element's properties never causes its label to be
     * refreshed.
     */
    @Override
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }
}
