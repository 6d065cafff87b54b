package com.ibm.bdsl.editor;

import com.ibm.bdsl.editor.marker.IIntelliTextMarkerAnnotationModel;
import com.ibm.bdsl.editor.marker.IntelliTextMarkerAnnotation;
import com.ibm.bdsl.viewer.contentassist.IntelliTextQuickAssistProcessor;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;
import com.ibm.bdsl.viewer.source.IIntelliTextAnnotationExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationAccessExtension;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.SelectMarkerRulerAction;

/**
 * An action which gets activated if the user clicks on a line with an annotation.
 * It selects the annotation under the ruler and invokes quick assist on it when it can be fixed.
 */
public class SelectAnnotationRulerAction extends SelectMarkerRulerAction {

    private ITextEditor editor;

    /**
     * Computed in update() and read in run(), so update() must run first for each click.
     */
    private List<IIntelliTextAnnotation> annotations;

    public SelectAnnotationRulerAction(final ResourceBundle bundle, final String prefix,
            final ITextEditor editor, final IVerticalRulerInfo ruler) {
        super(bundle, prefix, editor, ruler);
        this.editor = editor;
    }

    /**
     * Finds and returns the annotations of the given type for the clicked ruler line, appended to the
     * given list if it is not <code>null</code>.
     *
     * @param document the document.
     * @param model the annotation model.
     * @param type the type of annotations to be found.
     * @param previous a list of previously found annotations to be extended, or <code>null</code>.
     * @return all annotations of the given type for the line, or <code>null</code> if none.
     */
    protected <T extends IIntelliTextAnnotation> ArrayList<T> findAnnotations(
            final IDocument document, final IIntelliTextMarkerAnnotationModel model, final Class<T> type,
            ArrayList<T> previous) {
        for (final Iterator<T> e = model.getAnnotationIterator(type); e.hasNext(); ) {
            final T annotation = e.next();
            final Position p = model.getPosition(annotation);
            // Keeps only annotations whose position covers the ruler line that was clicked.
            if (includesRulerLine(p, document)) {
                if (previous == null) {
                    previous = new ArrayList<T>();
                }
                previous.add(annotation);
            }
        }
        // Returns the given list, extended, or null when nothing matched and no list was passed
        // in.
        return previous;
    }

    /**
     * Find the annotations, based on the type of IIntelliTextAnnotation.
     *
     * @param previous a list of previously found annotations to be extended, or <code>null</code>.
     * @return all annotations for the line, or <code>null</code> if none.
     */
    protected ArrayList<IIntelliTextAnnotation> findAnnotations(
            final IDocument document, final IIntelliTextMarkerAnnotationModel model, final ArrayList<IIntelliTextAnnotation> previous) {
        return findAnnotations(document, model, IIntelliTextAnnotation.class, previous);
    }

    /**
     * Returns the annotations on the clicked ruler line, or an empty list.
     */
    protected List<IIntelliTextAnnotation> getAnnotations() {
        final IDocument document = getDocument();
        // The cast assumes the editor's annotation model implements
        // IIntelliTextMarkerAnnotationModel.
        final IIntelliTextMarkerAnnotationModel model = (IIntelliTextMarkerAnnotationModel) getAnnotationModel();
        if (document != null && model != null) {
            final ArrayList<IIntelliTextAnnotation> found = findAnnotations(document, model, null);
            if (found != null) {
                return found;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Chooses the annotation on the highest layer, keeping the first one found on a given layer.
     */
    protected Annotation chooseAnnotation(final List<IIntelliTextAnnotation> annotations) {
        final IAnnotationAccessExtension accessExtension = getAnnotationAccessExtension();
        IIntelliTextAnnotation fallback = null;
        int fallbackLayer = 0;
        for (IIntelliTextAnnotation annotation : annotations) {
            // Without layer information the first annotation wins.
            if (accessExtension == null) {
                return (Annotation) annotation;
            }
            int layer = accessExtension.getLayer((Annotation) annotation);
            // Annotations on layer 0 or below are only chosen when nothing higher exists; ties
            // keep the first one found. With layers 0, 2, 2 the first layer-2 annotation is
            // chosen.
            if (layer == fallbackLayer) {
                if (fallback == null) {
                    fallback = annotation;
                }
            } else if (layer > fallbackLayer) {
                fallback = annotation;
                fallbackLayer = layer;
            }
        }
        return (Annotation) fallback;
    }

    /*
     * @see IUpdate#update()
     */
    public void update() {
        annotations = getAnnotations();
        super.update();
        // enable the action whenever the line holds annotations
        if (!isEnabled() && !annotations.isEmpty()) {
            setEnabled(true);
        }
    }

    /**
     * Selects and reveals the given annotation.
     *
     * @param annotation the annotation.
     * @param model the annotation model.
     */
    private void selectAndReveal(final Annotation annotation, final IAnnotationModel model) {
        final Position position = model.getPosition(annotation);
        if (position != null) {
            editor.selectAndReveal(position.getOffset(), position.getLength());
        }
    }

    /**
     * Selects one detected annotation, and invokes quick assist in the editor if possible (this is done by
     * performing the QUICK_ASSIST text operation).
     */
    public void run() {
        if (!annotations.isEmpty()) {
            final Annotation a = chooseAnnotation(annotations);
            final AbstractMarkerAnnotationModel model = (AbstractMarkerAnnotationModel) getAnnotationModel();
            if (a instanceof IntelliTextMarkerAnnotation) {
                // Fixable markers are selected and then offered quick assist; if the target cannot
                // do quick assist, nothing happens at all.
                if (IntelliTextQuickAssistProcessor.isFixable(a)) {
                    final ITextOperationTarget target =
                        (ITextOperationTarget) editor.getAdapter(ITextOperationTarget.class);
                    if (target != null && target.canDoOperation(ISourceViewer.QUICK_ASSIST)) {
                        selectAndReveal(a, model);
                        target.doOperation(ISourceViewer.QUICK_ASSIST);
                    }
                } else {
                    selectAndReveal(a, model);
                }
                return;
            } else if (a instanceof IIntelliTextAnnotationExtension) {
                // Extension annotations get their own selection handling after being revealed.
                selectAndReveal(a, model);
                ((IIntelliTextAnnotationExtension) a).select(getDocument(), model);
                return;
            }
        }
        // Any other annotation falls back to the standard marker selection.
        super.run();
    }

}
