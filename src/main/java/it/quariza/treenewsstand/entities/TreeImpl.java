/*
 * BasicTree is a generic tree node that holds content, a random UUID id, a list of children and a
 * parent reference. The parent reference points to the node itself until addChild sets it.
 * findNodeById searches the node and then its descendants depth-first. getAllVisibleLeafs gathers
 * the leaf descendants in the same order.
 */
package it.quariza.treenewsstand.entities;

import it.quariza.utils.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TreeImpl {

	public static class BasicTree<T> implements Tree<T> {

		public static final String ROOT_ID = "it.quariza.treenewsstand.entities.ROOT_ID";
		private T content = null;
		private List<Tree<T>> children = new ArrayList<Tree<T>>();
		private String nodeId;
		/**
		 * A node counts as root while parent refers to itself, so any node built but never passed
		 * to addChild is a root.
		 */
		public Tree<T> parent = this;

		public BasicTree() {
			this.nodeId = UUID.randomUUID().toString();
		}

		@Override
		public String getNodeId() {
			// Every root reports the same ROOT_ID, so the UUID from the constructor or setNodeId
			// only shows once the node has a parent.
			return isRoot() ? ROOT_ID : nodeId;
		}

		public void setNodeId(String nodeId) {
			this.nodeId = nodeId;
		}

		@Override
		public T getContent() {
			return content;
		}

		@Override
		public void setContent(T content) {
			this.content = content;
		}

		@Override
		public Tree<T> getParent() {
			return parent;
		}

		@Override
		public void setParent(Tree<T> parent) {
			this.parent = parent;
		}

		@Override
		public List<Tree<T>> getChildren() {
			return children;
		}

		@Override
		public boolean isRoot() {
			return parent == this;
		}

		@Override
		public boolean isLeaf() {
			return children.isEmpty();
		}

		@Override
		public void addChild(Tree<T> child) {
			children.add(child);
			child.setParent(this);
		}

		/**
		 * Checks this node, then each child in list order recursively, and returns the first hit
		 * or null. For example, if children A and B both hold the id, A's match wins.
		 */
		@Override
		public Tree<T> findNodeById(String nodeId) {

			Tree<T> n = this;

			if (!this.getNodeId().equals(nodeId)) {

				if (children.isEmpty()) {
					n = null;
				} else {
					n = null;

					for (Tree<T> c : children) {
						n = c.findNodeById(nodeId);
						if (n != null)
							break;
					}
				}

			}

			return n;

		}

		@Override
		public List<Tree<T>> getAllVisibleLeafs() {

			DLog.d("AGG", "figli: " + this.children.size());
			List<Tree<T>> leafs = new ArrayList<Tree<T>>();

			// The node itself is never added, so calling this on a lone leaf returns an empty
			// list.
			for (Tree<T> c : children) {

				if (c.isLeaf()) {
					DLog.d("AGGIUNGO", c.getNodeId());
					leafs.add(c);
				} else {
					leafs.addAll(c.getAllVisibleLeafs());
				}

			}

			return leafs;

		}

	}

}
