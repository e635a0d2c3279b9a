/*
 * Gives separate executor services for thumbnails, pages, images and objects, plus killAllExecutor
 * for all of them.
 */
package it.quariza.reader.activity;

import java.util.concurrent.ExecutorService;

public interface ExecutorsSource {
 public ExecutorService getTHUMBExec();
 public ExecutorService getPageExec();
 public ExecutorService getImgExec();
 public ExecutorService getObjExec();
 public void killAllExecutor();
}
