package it.quariza.treenewsstand;

/**
 * Receives a notification when the user logs in
 */
public interface LoginEventSource {

  /**
   * Takes the id of the user who logged in.
   */
  void didLoggedIn(String userId);

}
