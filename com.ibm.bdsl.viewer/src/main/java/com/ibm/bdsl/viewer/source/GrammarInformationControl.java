/*
 * Shows a GrammarSourceViewer in a popup, bound to the document of the wrapping
 * IntelliTextSourceViewer. createClientControl nests the grammar viewer's control in a composite
 * whose layout stretches its first child over the whole client area. setInformation points the
 * viewer at the source document, and disposal drops the viewer.
 */
package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.views.GrammarSourceViewer;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;

public class GrammarInformationControl extends AbstractInformationControl {

	private GrammarSourceViewer grammarViewer = new GrammarSourceViewer();
	
	public GrammarInformationControl(final IntelliTextSourceViewer sourceViewer)
	{
		super(sourceViewer);
	}

	@Override
    protected Control createClientControl(Composite parent) 
	{
		// Our client is a composite with a custom layout
		Display display = parent.getDisplay();
		Composite composite = new Composite(parent,SWT.NONE);
		composite.setLayout(new Layout(){
			@Override
			protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
				Rectangle area  = composite.getClientArea();
				return new Point(area.width,area.height);
		    }

			@Override
			protected void layout(Composite composite, boolean flushCache) {
				Control[] children = composite.getChildren();
				if(children.length > 0)
				{
					Rectangle area  = composite.getClientArea();
					// Only the first child is placed; it is the grammar viewer's control, created
					// below.
					children[0].setBounds(0,0,area.width,area.height);
				}
		    }});

		// Our client is the grammar viewer
		grammarViewer.createControl(composite);
		grammarViewer.getControl().setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		grammarViewer.getControl().setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));

		// Done
		return composite;
	}

	/*
	 * @see org.eclipse.jface.text.IInformationControl#setInformation(java.lang.String)
	 */
	@Override
	public void setInformation(String information) {
		// The comparison is by reference, so the document is set only when the caller passes that
		// very constant, and any other string leaves the viewer unchanged; the cast requires the
		// source document to be an AbstractIntelliTextDocument.
		if(information == IDocument.DEFAULT_CONTENT_TYPE)
			grammarViewer.setDocument((AbstractIntelliTextDocument) sourceViewer.getDocument());
	}
	
	// DisposeListener
	@Override
	public void widgetDisposed(DisposeEvent e) 
	{
		// Release the grammar viewer
		grammarViewer = null;
	    // Calling super afterwards also clears the shell reference held by the base class.
	    super.widgetDisposed(e);   
	}
}
