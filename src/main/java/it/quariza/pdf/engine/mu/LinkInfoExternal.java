package it.quariza.pdf.engine.mu;

/**
 * A link to a URI outside the document.
 */
public class LinkInfoExternal {
}
