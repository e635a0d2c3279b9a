/*
 * Public enumeration of five widget kinds: NONE, TEXT, LISTBOX, COMBOBOX and SIGNATURE.
 */
package it.quariza.pdf.engine.mu;

public enum WidgetType { NONE, TEXT, LISTBOX, COMBOBOX, SIGNATURE }
