package state;

/**
 * The state a matcher starts from; the default one holds nothing.
 */
public record MatcherState() {
}
