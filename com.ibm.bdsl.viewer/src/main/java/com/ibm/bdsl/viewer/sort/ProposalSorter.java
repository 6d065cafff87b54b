package com.ibm.bdsl.viewer.sort;

import ilog.rules.brl.parsing.IlrBRLParsingGenerator;
import ilog.rules.brl.parsing.parser.prediction.IlrParserPrediction;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.helper.IlrVocabularyHelper;

import java.util.Comparator;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalSorter;

/**
 * A sorter for completion proposals.
 * 
 * The sorting is a multi-key sorting, where the keys are:
 * <ol>
 * 	<li>approximate string matching distance between the entered text and the display string of the prediction;</li>
 *  <li>prediction type (value > variable > sentence > concept > others);</li>
 *  <li>the sort index as defined in the Business Object Model (BOM); and</li>
 *  <li>finally display name</li>
 * </ol>
 */
public class ProposalSorter implements ICompletionProposalSorter {

	/**
	 * Lower scores sort first on every key, so a closer text match always outranks type, BOM index
	 * and name.
	 */
	private final Comparator<ISortable> comparator = Comparator.comparingInt(ISortable::getMatchScore)
			.thenComparingInt(ISortable::getTypeScore)
			.thenComparingInt(ISortable::getSortIndex)
			.thenComparing(ISortable::getDisplayString);

	public interface ISortable {
		int getMatchScore();

		void setMatches(int offset, boolean[] matches);

		IlrParserPrediction getParserPrediction();

		default String getDisplayString() {
			return getParserPrediction().getDisplay();
		}

		default int getTypeScore() {
			return toTypeScore(getParserPrediction()).getValue();
		}

		/**
		 * Predictions without a domain value, or whose value has no sortIndex property (read as
		 * -1), get Integer.MAX_VALUE so they sort after every indexed value.
		 */
		default int getSortIndex() {
			IlrParserPrediction prediction = getParserPrediction();
			IlrConceptInstance domainValue = (IlrConceptInstance) prediction.getProperty(IlrBRLParsingGenerator.DOMAIN_VALUE);
			if (domainValue != null) {
				int sortIndex = IlrVocabularyHelper.getIntegerProperty(domainValue, "sortIndex", -1);
				if (sortIndex == -1) {
					return Integer.MAX_VALUE;
				} else {
					return sortIndex;
				}
			} else {
				return Integer.MAX_VALUE;
			}
		}
	}

	private enum TypeScore {
		VALUE(0),
		VARIABLE(1),
		SENTENCE(2),
		CONCEPT(3),
		OTHER(4),

		;
		private final int value;

		TypeScore(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}


	@Override
	public int compare(ICompletionProposal proposal1, ICompletionProposal proposal2) {
		// Proposals that are not sortable compare as equal, so the sorter leaves their relative
		// order unchanged.
		if (proposal1 instanceof ISortable && proposal2 instanceof ISortable) {
			return comparator.compare((ISortable) proposal1, (ISortable) proposal2);
		} else {
			return 0;
		}
	}

	/**
	 * Only the types 2, 4, 8 and 16 get a ranked score; every other type falls into OTHER and
	 * sorts last among the types.
	 */
	private static TypeScore toTypeScore(IlrParserPrediction parserPrediction) {
		switch (parserPrediction.getType()) {
			case 2:
				return TypeScore.VALUE;
			case 4:
				return TypeScore.VARIABLE;
			case 8:
				return TypeScore.SENTENCE;
			case 16:
				return TypeScore.CONCEPT;
			default:
				return TypeScore.OTHER;
		}
	}

}
