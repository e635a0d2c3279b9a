package it.quariza.pdf.engine.mu;

/**
 * A link to a page of another document.
 */
public class LinkInfoRemote {
}
