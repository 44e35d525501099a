/*
 * Names a subject kind; record equality compares only the name.
 */
package model;

public record SubjectKind(String name) {
}
