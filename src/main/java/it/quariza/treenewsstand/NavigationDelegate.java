package it.quariza.treenewsstand;

/**
 * Handles folder navigation requests
 */
public interface NavigationDelegate {

  /**
   * Takes the id of the folder to open.
   */
  void onFolderSelected(String targetFolderId);

  boolean onFolderClose();

}
