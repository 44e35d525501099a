package model;

import java.util.List;

// a kind applied to argument subjects, in order
public record Subject(SubjectKind kind, List<Subject> arguments) {
}
