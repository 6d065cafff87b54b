package com.ibm.bdsl.viewer.contentoutline;

import com.ibm.bdsl.viewer.contentoutline.CustomizableSyntaxTreeContentProvider.OutlineCategoryNode;
import com.ibm.bdsl.viewer.contentoutline.CustomizableSyntaxTreeContentProvider.OutlineSyntaxNode;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

/**
 * This class provides an abstract base implementation for an {@link ILabelProvider} 
 * that can be used together with the {@link CustomizableSyntaxTreeContentProvider}
 * class in a content outline.
 */
public abstract class AbstractSyntaxTreeLabelProvider implements ILabelProvider {

    @Override
    public Image getImage(Object element) {
        // Category nodes are tested before syntax nodes; the two types are siblings, so the order
        // only matters for subclasses of either.
        if (element instanceof OutlineCategoryNode) {
            return getCategoryImage((OutlineCategoryNode) element);
        } else if (element instanceof OutlineSyntaxNode) {
            return getSyntaxNodeImage((OutlineSyntaxNode) element);
        }
        // Elements of any other type get no image.
        return null;
    }
    
    /**
     * Returns an image for a syntax node.
     * 
     * @param element The syntax node
     * @return The image for the syntax node
     */
    public abstract Image getSyntaxNodeImage(OutlineSyntaxNode element);

    /**
     * Returns an image for a category node.
     * 
     * @param element The category node
     * @return The image for the category
     */
    public abstract Image getCategoryImage(OutlineCategoryNode element);

    @Override
    public String getText(Object element) {
        if (element instanceof OutlineCategoryNode) {
            return getCategoryText((OutlineCategoryNode) element);
        } else if (element instanceof OutlineSyntaxNode) {
            return getSyntaxNodeText((OutlineSyntaxNode) element);
        }
        // Any other element falls back to its toString(), so a null element throws here instead of
        // returning a label.
        return element.toString();
    }
    
    /**
     * Returns the text for a syntax node.
     * 
     * @param element The syntax node
     * @return The text for the syntax node
     */
    public abstract String getSyntaxNodeText(OutlineSyntaxNode element);

    /**
     * Returns the text for a category node.
     * 
     * @param element The category node
     * @return The text for the category node
     */
    public abstract String getCategoryText(OutlineCategoryNode element);

    @Override
    public void dispose() {
    }

    /**
     * Always false, so a property change never triggers a relabel through this provider; only a
     * full refresh updates labels.
     */
    @Override
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    /**
     * Listeners are neither stored nor notified, since this provider never fires label change
     * events.
     */
    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }
    
}
