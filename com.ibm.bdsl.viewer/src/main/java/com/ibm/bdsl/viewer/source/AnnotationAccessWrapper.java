/*
 * Adapts one IAnnotationAccess to the access interface and both of its extensions. getType always
 * goes to the wrapped object. Each extension method forwards only when the constructor found that
 * the wrapped object implements that extension; otherwise it returns null, 0 or false, or does
 * nothing. isMultiLine and isTemporary ignore the wrapped access and read the annotation itself,
 * so every annotation passed to them must be an IIntelliTextAnnotation or the cast throws
 * ClassCastException.
 */
package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;

import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationAccessExtension;
import org.eclipse.jface.text.source.IAnnotationAccessExtension2;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * Wraps an annotation access and delegates to its extensions when they are implemented.
 */
public class AnnotationAccessWrapper implements IAnnotationAccess, IAnnotationAccessExtension, IAnnotationAccessExtension2
{
    /** Wrapped annotation access. */
    private IAnnotationAccess annotationAccess;
    /** Wrapped extension, or null if not implemented. */
    private IAnnotationAccessExtension annotationAccessExtension;
    /** Wrapped extension 2, or null if not implemented. */
    private IAnnotationAccessExtension2 annotationAccessExtension2;
    
	/**
	 * Constructor
	 */
	public AnnotationAccessWrapper(IAnnotationAccess annotationAccess)
	{
		this.annotationAccess = annotationAccess;
		// The two extension checks are independent, so the wrapped object may supply either, both
		// or neither; a null argument leaves both extension fields null.
		if(annotationAccess instanceof IAnnotationAccessExtension)
		    annotationAccessExtension = (IAnnotationAccessExtension) annotationAccess;
        if(annotationAccess instanceof IAnnotationAccessExtension2)
            annotationAccessExtension2 = (IAnnotationAccessExtension2) annotationAccess;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.source.IAnnotationAccess#getType(org.eclipse.jface.text.source.Annotation)
     */
    public Object getType(final Annotation annotation)
    {
        return annotationAccess.getType(annotation);
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccess#isMultiLine(org.eclipse.jface.text.source.Annotation)
     */
    public boolean isMultiLine(final Annotation annotation)
    {
        // The flag comes from the annotation, not from the wrapped access; any other Annotation
        // type makes the cast throw.
        return ((IIntelliTextAnnotation)annotation).isMultiLine();   
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccess#isTemporary(org.eclipse.jface.text.source.Annotation)
     */
    public boolean isTemporary(final Annotation annotation)
    {
        return ((IIntelliTextAnnotation)annotation).isTemporary();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#getTypeLabel(org.eclipse.jface.text.source.Annotation)
     */
    public String getTypeLabel(final Annotation annotation)
    {
        // Without the extension no label is given, and callers receive null.
        return annotationAccessExtension != null ? annotationAccessExtension.getTypeLabel(annotation) : null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#getLayer(org.eclipse.jface.text.source.Annotation)
     */
    public int getLayer(final Annotation annotation)
    {
        // Layer 0 is returned when the extension is absent, so all annotations then share one
        // layer.
        return annotationAccessExtension != null ? annotationAccessExtension.getLayer(annotation) : 0;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#paint(org.eclipse.jface.text.source.Annotation, org.eclipse.swt.graphics.GC, org.eclipse.swt.widgets.Canvas, org.eclipse.swt.graphics.Rectangle)
     */
    public void paint(final Annotation annotation, final GC gc, final Canvas canvas, final Rectangle bounds)
    {
        // Without the extension painting is skipped silently; isPaintable reports false in that
        // case.
        if(annotationAccessExtension != null)
            annotationAccessExtension.paint(annotation, gc, canvas, bounds);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#isPaintable(org.eclipse.jface.text.source.Annotation)
     */
    public boolean isPaintable(final Annotation annotation)
    {
        return annotationAccessExtension != null ? annotationAccessExtension.isPaintable(annotation) : false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#isSubtype(java.lang.Object, java.lang.Object)
     */
    public boolean isSubtype(final Object annotationType, final Object potentialSupertype)
    {
        // Without the extension no type relation is known, so even a type compared with itself
        // reports false.
        return annotationAccessExtension != null ? annotationAccessExtension.isSubtype(annotationType, potentialSupertype) : false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#getSupertypes(java.lang.Object)
     */
    public Object[] getSupertypes(final Object annotationType)
    {
        // Returns null rather than an empty array when the extension is absent, so callers must
        // check for null.
        return annotationAccessExtension != null ? annotationAccessExtension.getSupertypes(annotationType) : null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.IAnnotationAccessExtension2#setQuickAssistAssistant(org.eclipse.jface.text.quickassist.IQuickAssistAssistant)
     */
    public void setQuickAssistAssistant(final IQuickAssistAssistant assistant)
    {
        // Without the second extension the assistant is dropped and not kept anywhere here.
        if(annotationAccessExtension2 != null)
            annotationAccessExtension2.setQuickAssistAssistant(assistant);
    }
}
