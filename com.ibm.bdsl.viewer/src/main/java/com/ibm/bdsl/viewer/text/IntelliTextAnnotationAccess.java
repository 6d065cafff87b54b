package com.ibm.bdsl.viewer.text;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;

import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationAccessExtension;
import org.eclipse.jface.text.source.IAnnotationAccessExtension2;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * @see org.eclipse.jface.text.source.IAnnotationAccess
 * @see org.eclipse.jface.text.source.IAnnotationAccessExtension
 * @see org.eclipse.jface.text.source.IAnnotationAccessExtension2
 * @see org.eclipse.jface.text.source.OverviewRuler
 * @see org.eclipse.jface.text.source.VerticalRuler
 * @see org.eclipse.jface.text.source.AnnotationModel
 */
public class IntelliTextAnnotationAccess
  implements IAnnotationAccess, IAnnotationAccessExtension, IAnnotationAccessExtension2
{
  /**
   * Types form no hierarchy here, so every type reports an empty supertype list.
   */
  private final static Object[] NO_SUPER_TYPES = new Object[0];
  private IQuickAssistAssistant quickAssistAssistant;


  /**
   * Creates a new annotation access.
   */
  public IntelliTextAnnotationAccess()
  {
  }


  /*
   * @see org.eclipse.jface.text.source.IAnnotationAccess#getType(org.eclipse.jface.text.source.Annotation)
   */
  public Object getType(Annotation annotation)
  {
    return annotation.getType();
  }

  /*
   * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#isMultiLine(org.eclipse.jface.text.source.Annotation)
   */
  public boolean isMultiLine(Annotation annotation)
  {
    // Assumes every annotation in the model implements IIntelliTextAnnotation; any other
    // annotation raises ClassCastException.
    return ((IIntelliTextAnnotation) annotation).isMultiLine();
  }

  /*
   * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#isTemporary(org.eclipse.jface.text.source.Annotation)
   */
  public boolean isTemporary(Annotation annotation)
  {
    return ((IIntelliTextAnnotation) annotation).isTemporary();
  }

  /*
   * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#getLayer(org.eclipse.jface.text.source.Annotation)
   */
  public int getLayer(Annotation annotation)
  {
    if (annotation instanceof IAnnotationPresentation)
    {
      final IAnnotationPresentation presentation = (IAnnotationPresentation) annotation;
      return presentation.getLayer();
    }
    // Annotations without a presentation go to the lowest layer, the same as info.
    return 0;
  }

  /*
   * @see org.eclipse.jface.text.source.IAnnotationAccess#getSupertypes(java.lang.Object)
   */
  public Object[] getSupertypes(Object annotationType)
  {
    return NO_SUPER_TYPES;
  }

  /*
   * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#getTypeLabel(org.eclipse.jface.text.source.Annotation)
   */
  public String getTypeLabel(Annotation annotation)
  {
    String type = annotation.getType();

    // Because isSubtype is plain equality, each branch matches only its exact type string.
    if (isSubtype(type, IntelliTextAnnotation.TYPE_INFO))
    {
      return IntelliTextBundle.getDefault().getString("Problem.Info");
    }
    else if (isSubtype(type, IntelliTextAnnotation.TYPE_WARNING))
    {
      return IntelliTextBundle.getDefault().getString("Problem.Warning");
    }
    else if (isSubtype(type, IntelliTextAnnotation.TYPE_ERROR)
        || isSubtype(type, IntelliTextAnnotation.TYPE_SEMANTIC))
    {
      return IntelliTextBundle.getDefault().getString("Problem.Error");
    }

    // Null for a type that is not one of these four.
    return null;
  }

  /*
   * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#isPaintable(org.eclipse.jface.text.source.Annotation)
   */
  public boolean isPaintable(Annotation annotation)
  {
    if (annotation instanceof IAnnotationPresentation)
    {
      return true;
    }
    return false;
  }

  /*
   * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#isSubtype(java.lang.Object,
   * java.lang.Object)
   */
  public boolean isSubtype(Object annotationType, Object potentialSupertype)
  {
    // Calls equals on the supertype, so potentialSupertype must not be null; annotationType may
    // be.
    if (potentialSupertype.equals(annotationType))
    {
      return true;
    }
    return false;
  }

  /*
   * @see org.eclipse.jface.text.source.IAnnotationAccessExtension#paint(org.eclipse.jface.text.source.Annotation,
   * org.eclipse.swt.graphics.GC, org.eclipse.swt.widgets.Canvas, org.eclipse.swt.graphics.Rectangle)
   */
  public void paint(Annotation annotation, GC gc, Canvas canvas, Rectangle bounds)
  {
    // Runs before painting because the annotation picks and caches its icon on the first paint,
    // based on this state.
    initializeQuickFixState(annotation);
    if (annotation instanceof IAnnotationPresentation)
    {
      final IAnnotationPresentation presentation = (IAnnotationPresentation) annotation;
      presentation.paint(gc, canvas, bounds);
    }
  }



  /**
   * Set the quick assist assistant.
   * @param assistant the quick assist assistant that is used to test if a quick fix is available
   */
  public void setQuickAssistAssistant(IQuickAssistAssistant assistant)
  {
    this.quickAssistAssistant = assistant;
  }

  /**
   * Initializes the quick fix state of the given annotation, if it has not been set yet.
   * @param annotation a specific annotation; ignored if it is not an IntelliText annotation.
   */
  protected void initializeQuickFixState(Annotation annotation)
  {
    if (annotation instanceof IIntelliTextAnnotation)
    {
      final IIntelliTextAnnotation quickFixableAnnotation = (IIntelliTextAnnotation) annotation;

      if (!quickFixableAnnotation.isQuickFixableStateSet())
      {
        // Computed only once per annotation; with no assistant set the annotation is marked not
        // fixable for good, even if an assistant is set later.
        quickFixableAnnotation.setQuickFixable((quickAssistAssistant != null)
            && quickAssistAssistant.canFix(annotation));
      }
    }
  }

  /**
   * Test if a quick fix is available for the given annotation.
   * @param annotation the annotation to check
   * @return returns if the annotation has a quick fix
   */
  protected boolean hasQuickFix(Annotation annotation)
  {
    initializeQuickFixState(annotation);

    if (annotation instanceof IIntelliTextAnnotation)
    {
      return ((IIntelliTextAnnotation) annotation).isQuickFixable();
    }

    return false;
  }
}
