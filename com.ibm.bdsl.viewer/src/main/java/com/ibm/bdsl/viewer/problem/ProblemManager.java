/*
 * Keeps at most one problem per text offset, in a TreeMap sorted by offset. A reporting cycle
 * calls startReportingErrors to clear the map, then addMarker for each marker, and then
 * stopReportingErrors, which does nothing here. addMarker keeps a marker only when its offset is
 * free or it is more severe than the problem already there. Offset lookups pass an Integer key,
 * which the shared comparator weighs against Problem keys by offset alone.
 */
package com.ibm.bdsl.viewer.problem;

import ilog.rules.brl.IlrBRLMarker;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

public class ProblemManager {
	
	/**
	 * Lets Integer offsets and Problems be compared with each other by reading an offset from
	 * either; for example, a Problem at 10 against Integer 7 gives 3.
	 */
	private final static class PositionComparator implements Comparator<Object> {
		
		public int compare(Object lhs, Object rhs) {
			int leftPosition;			
			if(lhs instanceof Integer) {
				leftPosition = ((Integer) lhs).intValue();				
			}
			else 
				leftPosition = ((Problem) lhs).getOffset();

			int rightPosition;
			if(rhs instanceof Integer) 
				rightPosition = ((Integer) rhs).intValue();
			else 
				rightPosition = ((Problem) rhs).getOffset();
			
			return leftPosition - rightPosition;
		}
		
	}
	
	public interface Visitor {
		
		/**
		 * Returning false stops the traversal early.
		 */
		boolean visit(Problem problem);
		
	}

	private final static Comparator<Object> POSITION_COMPARATOR = new PositionComparator();

	/**
	 * Because the comparator sees only offsets, two problems at the same offset count as one key.
	 */
	private final TreeMap<Object, Problem> problems = new TreeMap<Object, Problem>(ProblemManager.POSITION_COMPARATOR);

	public ProblemManager() {
		super();
	}
	
	protected Problem createProblem(IlrBRLMarker marker) {
		Problem problem = new Problem(marker);
		return problem;
	}
	
	protected void addProblem(Problem problem, boolean dirty) {
		// For an offset already present, put keeps the existing key object but stores the new
		// Problem as the value.
		problems.put(problem, problem);
	}

    public Problem getProblemAt(int offset) {
        return problems.get(new Integer(offset));
    }
    
	public Collection<Problem> getProblems() {
		return Collections.unmodifiableCollection(problems.values());
	}

	/**
	 * To be called before all calls to addMarker.
	 */
	public void startReportingErrors(boolean dirty) {
		problems.clear();
	}
	
	/**
	 * Adds a problem for a marker, unless a problem of equal or higher
	 * severity is already registered at the marker's offset.
	 * 
	 * @param marker the marker
	 */
	public void addMarker(IlrBRLMarker marker, boolean dirty) {
		Problem candidate = getProblemAt(marker.getOffset());
		// For example, a warning (severity 1) at offset 5 is replaced by an error (severity 2)
		// there. A later marker of equal severity is dropped, so the first one reported wins.
		if(candidate == null || candidate.getSeverity() < marker.getSeverity())
			addProblem(createProblem(marker), dirty);
	}
	
	/**
	 * To be called after all calls to addMarker.
	 */
	public void stopReportingErrors(boolean dirty)
	{
		
	}
	

	public int getProblemCount() {
		return problems.size();
	}
	
	public int getProblemCount(int severity) {
		// Scans all problems and counts those whose severity equals the argument exactly.
		int res = 0;
		for (Iterator<Problem> i = problems.values().iterator(); i.hasNext();) {
			Problem element = i.next();
			if(element.getSeverity() == severity)
				++res;
		}
		return res;
	}
	
	public void visit(Visitor visitor) {
		// Visits problems in increasing offset order and stops at the end or as soon as the
		// visitor returns false.
		for (Iterator<Problem> i = problems.values().iterator(); i.hasNext()&& visitor.visit(i.next());) {
			;
		}			
	}
		
}
