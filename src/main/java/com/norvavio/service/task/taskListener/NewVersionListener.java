/*
 * Single callback asking the implementer to download a new version.
 */
package com.norvavio.service.task.taskListener;

public interface NewVersionListener {
    public void DownloadNewVersion();
}
