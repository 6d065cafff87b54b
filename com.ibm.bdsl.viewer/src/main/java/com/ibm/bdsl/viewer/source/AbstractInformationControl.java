/*
 * Hosts a popup information control in its own on-top, resizable shell that does not take focus,
 * with the actual content supplied by a subclass through createClientControl. createControl must
 * run first, because it builds the shell and client that nearly every other method reads. Pressing
 * Esc in the client disposes the shell. Sizing combines the limits stored by setSizeConstraints
 * with the shell's computed size. Focus queries and focus listeners reach the leaf controls of the
 * client tree through the Dispatcher and Visitor pair, and once widgetDisposed clears the shell,
 * isVisible reports false.
 */
package com.ibm.bdsl.viewer.source;

import com.ibm.rules.bidi.IlrBidiUtil;

import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension;
import org.eclipse.jface.text.IInformationControlExtension3;
import org.eclipse.jface.text.IInformationControlExtension5;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Implements DisposeListener so that widgetDisposed can drop the shell reference; dispose also
 * calls it directly when the shell is already gone or was never created.
 */
public abstract class AbstractInformationControl implements IInformationControl, IInformationControlExtension, IInformationControlExtension3, IInformationControlExtension5, DisposeListener {
	
	// Shell for this control
	private Shell				shell;

	// The wrapped control
	private Control				client;
	
	// Size constraints for this shell
	private Point				sizeConstraints;

	// The wrapped source viewer
	protected final IntelliTextSourceViewer	sourceViewer;
	
	/**
	 *  Generic widget dispatcher
	 */
	protected static class Dispatcher
	{
		/**
		 * Composite is tested before Control because every Composite is also a Control; reversing
		 * the order would send composites to the leaf branch and stop recursion into their
		 * children.
		 */
		public void dispatch(final Widget root, final Visitor visitor)
		{
			if(root instanceof Composite)
				visit((Composite)root,visitor);
			else if(root instanceof Control)
				visit((Control)root,visitor);
			else
				visit(root,visitor);
		}
		public void visit(final Widget node, final Visitor visitor)
		{
			visitor.visit(node);
		}
		public void visit(final Control node, final Visitor visitor)
		{
			visitor.visit(node);
		}
		public void visit(final Composite node, final Visitor visitor)
		{
			Control[] children = node.getChildren();
			int count = children.length;
			// Tells the visitor whether the composite has children before descending, so a visitor
			// can treat an empty composite as a leaf; children are then dispatched depth-first in
			// getChildren order.
			visitor.visit(node,count > 0);
			for(int c=0;c<count;c++)
			{
				dispatch(children[c],visitor);
			}
		}
	}

	/**
	 * One callback per widget kind the Dispatcher distinguishes; the boolean is true when the
	 * composite has at least one child.
	 */
	protected interface Visitor
	{
		public void visit(final Widget node);
		public void visit(final Control node);
		public void visit(final Composite node, boolean children);
	}
	// Our widget dispatcher
	protected final Dispatcher dispatcher = new Dispatcher();
	
	/**
	 * Constructor 
	 */
	public AbstractInformationControl(final IntelliTextSourceViewer sourceViewer)
	{
		this.sourceViewer = sourceViewer;
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#createControl(org.eclipse.swt.widgets.Shell)
	 */
	public void createControl(Shell parent) {
		
		// NO_FOCUS keeps the popup from taking focus when shown, ON_TOP keeps it above its parent
		// and RESIZE lets the user resize it; the black background shows only where the client
		// does not cover the shell.
		shell = new Shell(parent, SWT.NO_FOCUS | SWT.ON_TOP | SWT.RESIZE);
		Display display= shell.getDisplay();
		shell.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
		
		GridLayout layout= new GridLayout(1, false);
		// Zero margins make the client fill the shell exactly, which keeps the offset used by
		// setLocation down to the trim alone.
		layout.marginHeight = 0;
		layout.marginWidth= 0;
		shell.setLayout(layout);
		
		GridData gd= new GridData(GridData.FILL_BOTH);
		shell.setLayoutData(gd);

		// Create client control
		client = createClientControl(shell);
		client.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Add escape handler
		client.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent e) {
				// Esc disposes the shell directly, which fires the shell's dispose listeners.
				if(e.character == SWT.ESC)
					shell.dispose();
			}

			public void keyReleased(KeyEvent e) {
			}});

		// Set foreground and background
		configureForegroundAndBackground(client);
	}
	
	/**
	 * Returns the shell of this control.
	 */
	protected Shell getShell()
	{
		return shell;
	}

	
	/**
	 * Create the client control actually implementing this class.
	 * Subclasses must implement 
	 */
	protected abstract Control createClientControl(final Composite parent);
	
	/**
	 * Configure the Foreground and background for the client control.
	 * Subclass may override 
	 */
	protected void configureForegroundAndBackground(final Control client)
	{
	    Display display= client.getShell().getDisplay();
	    client.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
	    client.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		
	}

	protected Point getSizeConstraints()
	{
		return sizeConstraints;
	}
	
	/**
	 * Notification about changes to size constraints.
	 */
	public void setSizeConstraints(int maxWidth, int maxHeight) {
		// Stores the maximum width and height; computeSizeHint passes them as size hints and
		// setSize reads the width in bidi locales, so in those locales this must be called before
		// setSize.
		sizeConstraints = new Point(maxWidth,maxHeight);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#computeSizeHint()
	 */
	public Point computeSizeHint() {
		Point constrains = getSizeConstraints();
		// With no constraints the shell reports its preferred size; otherwise the constraints
		// become the width and height hints, and true asks the layout to drop cached sizes.
		if(constrains == null)
			return shell.computeSize(SWT.DEFAULT,SWT.DEFAULT,true);
		else
			return shell.computeSize(constrains.x,constrains.y,true);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		shell.setVisible(visible);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#setLocation(org.eclipse.swt.graphics.Point)
	 */
	public void setLocation(Point location) {
		// Shifts the requested point by the trim offset minus the client's position in the shell,
		// so the client rather than the shell's outer corner lands on it; e.g. a trim x of -1 with
		// the client at x 0 moves a requested x of 100 to 99. The caller's Point is changed in
		// place.
		Rectangle trim = shell.computeTrim(0,0, 0, 0);
		
		Point textLocation= client.getLocation();
		location.x+= trim.x - textLocation.x;
		location.y+= trim.y - textLocation.y;
		shell.setLocation(location);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#setSize(int, int)
	 */
	public void setSize(int width, int height) {
		
		// Adjust the display for bi-directional labels in right-to-left locales
		if(IlrBidiUtil.isBidiLocale())
		{
			Point location = shell.getLocation();
			// If the shell's x plus one and a half constraint widths runs past the display width,
			// the width is forced to the constraint width and the shell moves left by that much;
			// e.g. display 1920, x 1700, constraint 300 gives 2150, so the width becomes 300 and x
			// becomes 1400.
			if(location.x + (sizeConstraints.x * 1.5) > shell.getDisplay().getBounds().width)
			{
				width = sizeConstraints.x;
				location.x -= width;
				shell.setLocation(location);
			}
		}
		
		shell.setSize(width, height);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#dispose()
	 */
	public void dispose() {
		// When the shell is gone or was never created, widgetDisposed is still called (with null)
		// so subclass cleanup runs.
		if (shell != null && !shell.isDisposed())
			shell.dispose();
		else
			widgetDisposed(null);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#addControlListener(org.eclipse.swt.events.ControlListener)
	 */
	public void addControlListener(ControlListener listener) {
		shell.addControlListener(listener);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#removeControlListener(org.eclipse.swt.events.ControlListener)
	 */
	public void removeControlListener(ControlListener listener) {
		shell.removeControlListener(listener);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#addDisposeListener(org.eclipse.swt.events.DisposeListener)
	 */
	public void addDisposeListener(DisposeListener listener) {
		shell.addDisposeListener(listener);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#removeDisposeListener(org.eclipse.swt.events.DisposeListener)
	 */
	public void removeDisposeListener(DisposeListener listener) {
		shell.removeDisposeListener(listener);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControlExtension3#getBounds()
	 */
	public Rectangle getBounds() {
		return shell.getBounds();
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControlExtension3#computeTrim()
	 */
	public Rectangle computeTrim() {
	    Rectangle trim = shell.computeTrim(0, 0, 0, 0);
		return trim;
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControlExtension3#restoresSize()
	 */
	public boolean restoresSize() {
		return true;
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControlExtension3#restoresLocation()
	 */
	public boolean restoresLocation() {
		return false;
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#setForegroundColor(org.eclipse.swt.graphics.Color)
	 */
	public void setForegroundColor(Color foreground) {
		client.setForeground(foreground);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#setBackgroundColor(org.eclipse.swt.graphics.Color)
	 */
	public void setBackgroundColor(Color background) {
		client.setBackground(background);
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#isFocusControl()
	 */
	public boolean isFocusControl() {
		
		// A one-element array lets the anonymous visitor set the result. Composites with children
		// are not asked themselves, only their descendants, while plain controls and empty
		// composites (through visit(Control)) are; any focused one makes the result true.
		final boolean[] res = new boolean[]{false};
		dispatcher.dispatch(client,new Visitor() {
			public void visit(Widget node) {
			}
			public void visit(Control node) {
				res[0] = res[0] || node.isFocusControl();
			}
			public void visit(Composite node, boolean children) {
				if(!children)
					visit(node);
			}
		});
		return res[0];
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#setFocus()
	 */
	public void setFocus() {
		// forceFocus first brings focus to the shell, which was created with NO_FOCUS, and
		// setFocus then hands it on to the client.
		shell.forceFocus();
		client.setFocus();
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#addFocusListener(org.eclipse.swt.events.FocusListener)
	 */
	public void addFocusListener(final FocusListener listener) {
		// The listener goes on every leaf control and empty composite of the client tree, the same
		// set that removeFocusListener walks, so adding and removing stay symmetric; controls
		// added to the client afterwards get no listener.
		dispatcher.dispatch(client,new Visitor(){
			public void visit(Widget node) {
			}
			public void visit(Control node) {
				node.addFocusListener(listener);
			}
			public void visit(Composite node, boolean children) {
				if(!children)
					visit(node);
			}});
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControl#removeFocusListener(org.eclipse.swt.events.FocusListener)
	 */
	public void removeFocusListener(final FocusListener listener) {
		dispatcher.dispatch(client,new Visitor(){
			public void visit(Widget node) {
			}
			public void visit(Control node) {
				node.removeFocusListener(listener);
			}
			public void visit(Composite node, boolean children) {
				if(!children)
					visit(node);
			}});
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControlExtension#hasContents()
	 */
	public boolean hasContents() {
		return true;
	}

	/*
	 * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
	 */
	public void widgetDisposed(DisposeEvent e) 
	{
		// Clearing the shell makes isVisible return false and makes a later dispose take its
		// widgetDisposed branch.
		shell = null;
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControlExtension5#getInformationPresenterControlCreator()
	 */
	public IInformationControlCreator getInformationPresenterControlCreator() {
		return null;
	}
	
	/*
	 * @see org.eclipse.jface.text.IInformationControlExtension5#containsControl(org.eclipse.swt.widgets.Control)
	 */
	public boolean containsControl(Control control) {
	    // Climbs the parent chain: reaching this control's shell gives true, reaching any other
	    // Shell first gives false, and running out of parents also gives false.
	    do {
	        if (control == this.shell)
	            return true;
	        if (control instanceof Shell)
	            return false;
	        control = control.getParent();
	    }
	    while (control != null);
	    return false;
	}
	

	/**
	 * @see org.eclipse.jface.text.IInformationControlExtension5#isVisible()
	 */
	public boolean isVisible() {
		if (this.shell==null || this.shell.isDisposed() || !this.shell.isVisible()) {
			return false;
		}
		return true;
	}
	
	
	public Point computeSizeConstraints(int widthInChars, int heightInLines) {
		// The GC is built on the client only to read its font metrics and is disposed right away
		// because it holds a native resource; e.g. 40 chars at average width 7 and 10 lines at
		// height 15 give 280 by 150.
		final GC gc = new GC(client);
		int width =  gc.getFontMetrics().getAverageCharWidth();
		int height =  gc.getFontMetrics().getHeight();
		gc.dispose();
		return new Point(widthInChars*width, heightInLines*height);
	}
	
}
