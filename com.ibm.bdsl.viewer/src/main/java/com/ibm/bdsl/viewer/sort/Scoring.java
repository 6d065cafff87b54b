/*
 * Scores how well a typed pattern fits inside a longer text, using a weighted edit-distance table
 * in which skipping a text character costs 1 and dropping or mismatching a pattern character costs
 * 2. approximateStringMatching splits the text into space-separated words and builds the table for
 * each prefix that ends at a word end. It then refines only the best-scoring words by trying every
 * prefix end inside them. The winning Result keeps its edit path backwards, and calculateMatches
 * turns that path into one flag per text character marking exact character matches.
 */
package com.ibm.bdsl.viewer.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class Scoring {
	public enum EditKind {
		SUBSTITUTE,
		INSERT,
		DELETE
	}

	static class Tuple<A,B> {
		public final A first;
		public final B second;

		Tuple(A a, B b) {
			this.first = a;
			this.second = b;
		}
	}

	private static class EditCost {
		final int cost;
		final EditKind kind;

		EditCost(int cost, EditKind kind) {
			this.cost = cost;
			this.kind = kind;
		}
	}

	/**
	 * from indexes the pattern and to indexes the text, both zero-based.
	 */
	public static class EditAction {
		public final int from;
		public final int to;
		public final EditKind kind;

		EditAction(int from, int to, EditKind kind) {
			this.from = from;
			this.to = to;
			this.kind = kind;
		}
	}

	/**
	 * Lower score is better; reversedEdits runs from the last aligned characters back toward the
	 * start.
	 */
	public static class Result {
		public final String from;
		public final String to;
		public final int score;
		public final List<EditAction> reversedEdits;

		Result(String from, String to, int score, List<EditAction> reversedEdits) {
			this.from = from;
			this.to = to;
			this.score = score;
			this.reversedEdits = reversedEdits;
		}
	}

	/**
	 * Compute the approximate string matching between two strings.
	 *
	 * @param token1 the pattern to match
	 * @param token2 the text in which the pattern is searched
	 * @return the best matching result over the words of the text
	 */
	public static Result approximateStringMatching(String token1, String token2) {
		int len1 = token1.length();

		// Builds the table for the first len2 characters of token2 only, while token1 is always
		// consumed entirely.
		IntFunction<Result> approximateStringMatchingFn = len2 -> {
			EditCost[][] dst = new EditCost[len1 + 1][len2 + 1];

			for (int i = 0; i <= len1; ++i) {
				for (int j = 0; j <= len2; ++j) {
					dst[i][j] = new EditCost(0, null);
				}
			}

			for (int i = 1; i <= len1; ++i) {
				// Column zero: aligning the first i pattern characters with no text costs i.
				dst[i][0] = new EditCost(i, null);
			}

			{
				String simplified = token2.replaceAll("\\W", " ");
				IntFunction<Integer> distanceToPreviousSpace = i -> {
					int lastSpaceIndex = simplified.lastIndexOf(' ', i);
					// lastSpaceIndex == -1 => i
					// lastSpaceIndex == 0 => i - 1
					// lastSpaceIndex == i - 1 => 0
					return Math.max(0, i - (lastSpaceIndex + 1));
				};
				// Row zero makes a match free to start right after a space or non-word character,
				// and charges one per character skipped inside a word; for "ab cd" it holds 1, 0,
				// 0, 1, 2.
				for (int j = 1; j <= len2; ++j) {
					dst[0][j] = new EditCost(distanceToPreviousSpace.apply(j), null);
				}
			}

			for (int i = 1; i <= len1; ++i) {
				for (int j = 1; j <= len2; ++j) {
					// DELETE drops a pattern character (2), INSERT skips a text character (1), and
					// SUBSTITUTE is free on equal characters and 2 otherwise.
					Stream<EditCost> distances = Stream.of(
							new EditCost(dst[i - 1][j].cost + 2, EditKind.DELETE),
							new EditCost(dst[i][j - 1].cost + 1, EditKind.INSERT),
							new EditCost(token1.charAt(i - 1) == token2.charAt(j - 1) ? dst[i - 1][j - 1].cost : dst[i - 1][j - 1].cost + 2, EditKind.SUBSTITUTE)
					);
					EditCost min = distances.min(Comparator.comparing(ec -> ec.cost)).orElseThrow(() -> new IllegalStateException("no candidates"));
					dst[i][j] = min;
				}
			}

			List<EditAction> path = new ArrayList<>();
			// Stops once either index reaches zero, so text skipped before the match start is not
			// recorded as edits.
			for (int i = len1, j = len2; !(i == 0 || j == 0); ) {
				EditCost editCost = dst[i][j];
				EditKind kind = Optional.of(editCost.kind).orElseThrow(() -> new IllegalStateException("edit without kind"));
				path.add(new EditAction(i - 1, j - 1, kind));
				switch (kind) {
					case SUBSTITUTE:
						--i;
						--j;
						break;
					case INSERT:
						--j;
						break;
					case DELETE:
						--i;
						break;
				}
			}

			return new Result(token1, token2, dst[len1][len2].cost, Collections.unmodifiableList(path));
		};

		List<WordBoundary> words = wordBoundaries(token2);

		List<Tuple<WordBoundary, Result>> scores = words.stream().map(w -> new Tuple<>(w, approximateStringMatchingFn.apply(w.end))).collect(Collectors.toList());
		// Empty or all-space text yields no words and throws here.
		int minScore = scores.stream().mapToInt(t -> t.second.score).min().orElseThrow(() -> new IllegalStateException("no words"));
		// Example: "cd" against "ab cd" scores 4 for the prefix ending after "ab" and 0 for the
		// one ending after "cd", so only the second word is refined, trying prefix lengths 4 and
		// 5.
		return scores.stream().filter(t -> t.second.score == minScore).flatMap(t -> {
			WordBoundary word = t.first;
			return IntStream.range(word.start, word.end).mapToObj(end -> approximateStringMatchingFn.apply(end + 1));
		}).min(Comparator.comparing(r -> r.score)).orElseThrow(() -> new IllegalStateException("no words"));
	}

	public static class WordBoundary {
		public final int start;
		public final int end; // exclusive

		WordBoundary(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Splits only on the space character, unlike the non-word replacement in the matcher; runs of
	 * spaces give no empty words, so "ab  cd " gives [0,2) and [4,6).
	 */
	public static List<WordBoundary> wordBoundaries(String text) {
		List<WordBoundary> result = new ArrayList<>();
		int currentStart = -1;
		int len = text.length();
		for (int i = 0; i < len; ++i) {
			char c = text.charAt(i);
			if (currentStart != -1) {
				if (c == ' ') {
					result.add(new WordBoundary(currentStart, i));
					currentStart = -1;
				}
			} else {
				if (c != ' ') {
					currentStart = i;
				}
			}
		}
		if (currentStart != -1) {
			result.add(new WordBoundary(currentStart, len));
		}

		return Collections.unmodifiableList(result);
	}

	/**
	 * For "cd" matched in "ab cd" the path is two equal substitutions at text indexes 4 and 3,
	 * giving false, false, false, true, true.
	 */
	public static boolean[] calculateMatches(Result r) {
		boolean[] result = new boolean[r.to.length() + 1];
		Arrays.fill(result, false);
		result = r.reversedEdits.stream().reduce(result, (res, e) -> {
			res[e.to + 1] = e.kind == EditKind.SUBSTITUTE &&
					r.from.charAt(e.from) == r.to.charAt(e.to);
			return res;
		}, (a1, a2) -> {
			// The combiner is only used by parallel streams; this sequential reduce never calls
			// it.
			throw new UnsupportedOperationException();
		});
		// Drops slot 0, leaving one flag per text character; characters beyond the matched prefix
		// stay false.
		return Arrays.copyOfRange(result, 1, r.to.length() + 1);
	}

}
