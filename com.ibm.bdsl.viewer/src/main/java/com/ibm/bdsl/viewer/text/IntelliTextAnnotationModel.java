package com.ibm.bdsl.viewer.text;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotationModel;
import com.ibm.bdsl.viewer.problem.Problem;
import com.ibm.bdsl.viewer.problem.ProblemManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;

/**
 * The {@link IAnnotationModel} of the {@link IntelliTextSourceViewer}.
 */
public class IntelliTextAnnotationModel extends AnnotationModel implements
    IIntelliTextAnnotationModel
{
  /**
   * No-args constructor.
   */
  public IntelliTextAnnotationModel()
  {
    super();
  }

  /*
   * @see IIntelliTextAnnotationModel#commit(AbstractIntelliTextDocument)
   */
  public void commit(AbstractIntelliTextDocument document)
  {
    ProblemManager problemManager = document.getProblemManager();
    for (Problem problem : problemManager.getProblems())
    {
      addProblemAnnotation(problem, document);
    }
    // Annotations are added without firing events, so listeners receive one notification after the
    // whole batch.
    fireModelChanged();
  }

  /*
   * @see IIntelliTextAnnotationModel#revert(AbstractIntelliTextDocument)
   */
  public void revert(AbstractIntelliTextDocument document)
  {
    // Removes every annotation, including any this class did not add from problems.
    removeAllAnnotations(true);
  }

  /**
   * Override this method to change the annotation that represents the given problem.
   * <p>
   * The default implementation returns an IntelliTextAnnotation.
   * </p>
   * @param problem the problem to represent
   * @param document the document the problem belongs to
   * @return the annotation for the problem, or <code>null</code> to add none
   */
  protected IntelliTextAnnotation createProblemAnnotation(Problem problem,
      AbstractIntelliTextDocument document)
  {
    return new IntelliTextAnnotation(problem);
  }

  /**
   * Override this method in a sub class to filter annotations.
   * <p>
   * The default implementation returns <code>true</code>.
   * </p>
   * @param problem the problem to test
   * @return Whether the given problem should be represented as an annotation.
   */
  protected boolean isAcceptable(Problem problem)
  {
    return true;
  }

  protected final void addProblemAnnotation(Problem problem, AbstractIntelliTextDocument document)
  {
    if (isAcceptable(problem))
    {
      Position pos = createPositionFromProblem(problem, document);
      if (pos != null)
      {
        try
        {
          IntelliTextAnnotation annotation = createProblemAnnotation(problem, document);
          if (annotation != null)
          {
            // The false argument stops an event for each added annotation; commit fires a single
            // one afterwards.
            addAnnotation(annotation, pos, false);
          }
        }
        catch (BadLocationException e)
        {
          IntelliTextBundle.getDefault().log(e);
        }
      }
    }
  }

  protected Position createPositionFromProblem(Problem problem, AbstractIntelliTextDocument document)
  {
    int start = problem.getOffset();
    int length = problem.getLength();
    int docLength = document.getLength();

    // Clips a range that runs past the end of the document, for example offset 8, length 5,
    // document length 10 gives length 2. An offset past the end is moved to the end.
    start = Math.min(start, docLength);
    if ((start + length) >= docLength)
    {
      length -= ((start + length) - docLength); // get back in range
    }

    return new Position(start, length);
  }

  /*
   * @see IIntelliTextAnnotationModel#getIntelliTextAnnotationIterator
   */
  public Iterator<IIntelliTextAnnotation> getIntelliTextAnnotationIterator()
  {
    return getAnnotationIterator(IIntelliTextAnnotation.class);
  }

  /**
   * Returns an iterator over the annotations that are instances of the given type.
   */
  public <T> Iterator<T> getAnnotationIterator(Class<T> type)
  {
    // The list is created lazily, so with no match no list is allocated and a shared empty
    // iterator is returned.
    ArrayList<T> res = null;
    for (Iterator it = getAnnotationIterator(false); it.hasNext();)
    {
      Annotation cursor = (Annotation) it.next();

      // Matches on the runtime class, so subclasses and implementers of the given type are
      // included.
      if (type.isAssignableFrom(cursor.getClass()))
      {
        if (res == null)
        {
          res = new ArrayList<T>();
        }
        // Unchecked cast, but the isAssignableFrom test ensures it holds.
        res.add((T) cursor);
      }
    }
    // The result is a snapshot: annotations added or removed later do not show up in it.
    return res != null ? res.iterator() : Collections.<T> emptyList().iterator();
  }

  public Position getPosition(IIntelliTextAnnotation annotation)
  {
    return getPosition((Annotation) annotation);
  }
}
