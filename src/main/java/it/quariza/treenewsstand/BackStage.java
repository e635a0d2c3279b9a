/*
 * Exposes the tree model, issue state, controller and an updater-dialog trigger.
 */
package it.quariza.treenewsstand;

public interface BackStage {
  TreeNewsstand.TreeNewsstandModel getTreeModel();

  TreeIssuesState getState();

  void triggerUpdaterDialog();

  TreeIssuesController getController();
}
