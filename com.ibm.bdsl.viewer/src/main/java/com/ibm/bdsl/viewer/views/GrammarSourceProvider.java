package com.ibm.bdsl.viewer.views;

import ilog.rules.brl.brldf.IlrBRLGrammar;
import ilog.rules.brl.parsing.grammar.IlrProduction;

import java.util.List;

/**
 * Source provider used for the grammar valued views: the productions of the parser's grammar, as
 * text, from each parsing context.
 */
public class GrammarSourceProvider {
	private final IlrBRLGrammar grammar;
	private final List<String> parsingContexts;

	public GrammarSourceProvider(IlrBRLGrammar grammar, List<String> parsingContexts) {
		this.grammar = grammar;
		this.parsingContexts = parsingContexts;
	}

	/**
	 * @return the productions, one a line, the parsing contexts first.
	 */
	public String getSource() {
		StringBuilder source = new StringBuilder();
		for (String context : parsingContexts)
			source.append("// parsing context: ").append(context).append('\n');
		// Each entry node's productions are followed by one blank line, so entries read as
		// separate blocks; an entry without productions still adds that blank line.
		for (IlrBRLGrammar.EntryNode entry : grammar.getEntryNodes()) {
			for (IlrProduction production : entry.getProductions())
				source.append(production).append('\n');
			source.append('\n');
		}
		return source.toString();
	}
}
