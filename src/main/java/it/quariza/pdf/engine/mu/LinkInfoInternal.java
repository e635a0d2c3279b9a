package it.quariza.pdf.engine.mu;

/**
 * A link to a page of the same document.
 */
public class LinkInfoInternal {
}
