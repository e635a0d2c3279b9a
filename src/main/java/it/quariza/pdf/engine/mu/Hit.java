package it.quariza.pdf.engine.mu;

/**
 * Package-private enumeration of three hit results: Nothing, Widget and Annotation.
 */
enum Hit { Nothing, Widget, Annotation }
