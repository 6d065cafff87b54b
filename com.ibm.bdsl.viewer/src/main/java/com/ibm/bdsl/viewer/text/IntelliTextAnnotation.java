package com.ibm.bdsl.viewer.text;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;
import com.ibm.bdsl.viewer.problem.Problem;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;

/**
 * This class represents a BRL annotation, that is, a visual decoration related to a problem that
 * shows up in the problem ruler and marks the text with a color.
 */
public class IntelliTextAnnotation extends Annotation
    implements IIntelliTextAnnotation, IAnnotationPresentation
{
  /** type for info annotation */
  public static final String TYPE_INFO = "com.ibm.bdsl.viewer.annotation.info";
  /** type for warning annotation */
  public static final String TYPE_WARNING = "com.ibm.bdsl.viewer.annotation.warning";
  /** type for error annotation */
  public static final String TYPE_ERROR = "com.ibm.bdsl.viewer.annotation.error";
  /** type for semantic error annotation */
  public static final String TYPE_SEMANTIC = "com.ibm.bdsl.viewer.annotation.semantic";

  /** image for info annotation */
  public static final Image IMG_INFO = IntelliTextBundle.getDefault().getImage("info");
  /** image for warning annotation */
  public static final Image IMG_WARNING = IntelliTextBundle.getDefault().getImage("warning");
  /** image for error annotation */
  public static final Image IMG_ERROR = IntelliTextBundle.getDefault().getImage("error");
  /** image for semantic error annotation */
  public static final Image IMG_SEMANTIC = IntelliTextBundle.getDefault().getImage("semantic_error");
  /** image for warning annotation for which a quick fix exists */
  public static final Image IMG_QUICKFIX_WARNING =
    IntelliTextBundle.getDefault().getImage("quickfix_warning_obj");
  /** image for error annotation for which a quick fix exists */
  public static final Image IMG_QUICKFIX_ERROR =
    IntelliTextBundle.getDefault().getImage("quickfix_error_obj");

  /** layer for info annotation */
  public static final int LAYER_INFO = 0;
  /** layer for warning annotation */
  public static final int LAYER_WARNING = 1;
  /** layer for error annotation */
  public static final int LAYER_ERROR = 2;
  /** layer for semantic error annotation */
  public static final int LAYER_SEMANTIC = 3;

  // the problem
  private final Problem problem;
  /**
   * Becomes true on the first setQuickFixable call, so a computed false answer is kept apart from
   * one never asked.
   */
  private boolean quickFixableStateSet;
  private boolean quickFixable;
  private Image image;


  /**
   * Creates a new IntelliText annotation using the problem information.
   * @param problem the problem information to be created for.
   */
  public IntelliTextAnnotation(Problem problem)
  {
    this.problem = problem;

    // Severity 0 to 3 picks the type; any other value leaves the type set by the Annotation
    // superclass, while getLayer still falls back to LAYER_INFO.
    switch (problem.getSeverity())
    {
    case 0:
      setType(TYPE_INFO);
      break;
    case 1:
      setType(TYPE_WARNING);
      break;
    case 2:
      setType(TYPE_ERROR);
      break;
    case 3:
      setType(TYPE_SEMANTIC);
      break;
    }
  }


  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation#getMessage()
   */
  public String getMessage()
  {
    return this.problem.getMessage();
  }

  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation#getSeverityMessage()
   */
  public String getSeverityMessage()
  {
    return Problem.getSeverityMessage(this.problem.getSeverity());
  }

  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation#getContextualInformation()
   */
  public String getContextualInformation()
  {
    return this.problem.getContextualInformation();
  }

  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation#isFixable()
   */
  public boolean isFixable()
  {
    return this.problem.isFixable();
  }

  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation#isMultiLine()
   */
  public boolean isMultiLine()
  {
    return true;
  }

  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation#isTemporary()
   */
  public boolean isTemporary()
  {
    // temporary if not persisted
    return !isPersistent();
  }


  // IAnnotationPresentation

  /* (non-Javadoc)
   * @see org.eclipse.jface.text.source.IAnnotationPresentation#getLayer()
   */
  public int getLayer()
  {
    // Higher severity gives a higher layer, so an error drawn on the same line paints over a
    // warning or info.
    switch (this.problem.getSeverity())
    {
    case 0:
      return LAYER_INFO;
    case 1:
      return LAYER_WARNING;
    case 2:
      return LAYER_ERROR;
    case 3:
      return LAYER_SEMANTIC;
    default:
      return LAYER_INFO;
    }
  }

  /**
   * The image is chosen once and cached, so a later change to the quick fix state does not alter
   * an image already picked.
   */
  private void initializeImage()
  {
    if (this.image == null)
    {
      // A quick fix icon exists only for warning (1) and error or semantic (2, 3); an info or
      // unknown severity falls through to the plain images.
      if (isQuickFixable())
      {
        switch (this.problem.getSeverity())
        {
        case 1:
          this.image = IMG_QUICKFIX_WARNING;
          break;
        case 2:
        case 3:
          this.image = IMG_QUICKFIX_ERROR;
          break;
        }
      }

      if (this.image == null)
      {
        switch (this.problem.getSeverity())
        {
        case 0:
          this.image = IMG_INFO;
          break;
        case 1:
          this.image = IMG_WARNING;
          break;
        case 2:
          this.image = IMG_ERROR;
          break;
        case 3:
          this.image = IMG_SEMANTIC;
          break;
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.text.source.IAnnotationPresentation#paint(org.eclipse.swt.graphics.GC,
   * org.eclipse.swt.widgets.Canvas, org.eclipse.swt.graphics.Rectangle)
   */
  public void paint(GC gc, Canvas canvas, Rectangle bounds)
  {
    // The access object sets the quick fix state before calling paint, so the cached image already
    // reflects whether a fix exists.
    initializeImage();
    // For a severity outside 0 to 3 no image is found and nothing is drawn.
    if (this.image != null)
    {
      ImageUtilities.drawImage(this.image, gc, canvas, bounds, SWT.CENTER, SWT.TOP);
    }
  }


  /**
   * Returns false until setQuickFixable is called; check isQuickFixableStateSet to tell "not
   * fixable" from "not yet known".
   */
  public boolean isQuickFixable()
  {
    return quickFixable;
  }

  public void setQuickFixable(boolean quickFixable)
  {
    this.quickFixableStateSet = true;
    this.quickFixable = quickFixable;
  }

  public boolean isQuickFixableStateSet()
  {
    return quickFixableStateSet;
  }

}
