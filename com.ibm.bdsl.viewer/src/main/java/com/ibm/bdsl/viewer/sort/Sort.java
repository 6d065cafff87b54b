/*
 * Ranks arbitrary values by how closely their string form contains the typed text, using Scoring
 * for both the score and the per-character match flags. sort scores every value, orders them, and
 * wraps each in a Match.
 */
package com.ibm.bdsl.viewer.sort;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Sort<T> {

    private final Function<T, String> valueToString;

    public static class Match<T> {
        public final T value;
        public final int score;
        /**
         * One flag per character of the value's string form.
         */
        public final boolean[] matches;

        Match(T value, int score, boolean[] matches) {
            this.value = value;
            this.score = score;
            this.matches = matches;
        }
    }

    public Sort(Function<T, String> valueToString) {
        this.valueToString = valueToString;
    }

    // to be sorted in ascending order
    Comparator<Scoring.Tuple<T, Scoring.Result>> comparator = Comparator
            .comparing((Scoring.Tuple<T, Scoring.Result> t) -> t.second.score)
            .thenComparing(t -> t.second.to.length())
            ;

    /**
     * Orders by ascending score, breaking ties by the shorter string; a value whose string form is
     * empty or all spaces makes Scoring throw.
     */
    public List<Match<T>> sort(List<T> predictions, String text) {
        return predictions.stream()
                .map(p -> new Scoring.Tuple<>(p, Scoring.approximateStringMatching(text, valueToString.apply(p))))
                .sorted(comparator)
                .map(t -> new Sort.Match<>(t.first, t.second.score, Scoring.calculateMatches(t.second)))
                .collect(Collectors.toList());
    }

}
