/*
 * Holds no components, so every instance equals every other.
 */
package state;

public record MatcherState() {
}
