package model;

import java.util.List;

/**
 * A kind applied to argument subjects, in order.
 */
public record Subject(SubjectKind kind, List<Subject> arguments) {
}
