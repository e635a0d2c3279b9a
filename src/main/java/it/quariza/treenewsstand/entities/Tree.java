package it.quariza.treenewsstand.entities;

import java.util.List;

/**
 * <p>
 * A tree has 0 or 1 parent, can have a List of children and has a content and a unique identifier
 * </p>
 */
public interface Tree<T> {

	public void addChild(Tree<T> child);

	public Tree<T> findNodeById(String nodeId);

	public Tree<T> getParent();

	public void setParent(Tree<T> parent);

	public List<Tree<T>> getChildren();

	public String getNodeId();

	public T getContent();

	public void setContent(T content);

	public boolean isLeaf();

	public boolean isRoot();

	/**
	 * Returns the leaves below this node in depth-first order; the node itself is never included.
	 */
	public List<Tree<T>> getAllVisibleLeafs();

}
