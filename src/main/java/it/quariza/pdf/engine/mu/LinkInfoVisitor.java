/*
 * Visitor base with one abstract callback for each link kind: external, remote and internal.
 */
package it.quariza.pdf.engine.mu;

public abstract class LinkInfoVisitor {

	public abstract void visitExternal(LinkInfoExternal lie);
	public abstract void visitRemote(LinkInfoRemote lir);
	public abstract void visitInternal(LinkInfoInternal lii);
}
