package model;

/**
 * A kind known by its name.
 */
public record SubjectKind(String name) {
}
