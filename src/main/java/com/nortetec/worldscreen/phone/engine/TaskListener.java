/*
 * Callbacks for a task's start, progress as total and current counts, error message, completion
 * with a file path, and cancellation.
 */
package com.nortetec.worldscreen.phone.engine;

public interface TaskListener {
    public void taskStart(Task task, String title);

    public void taskProgress(Task task, String title, int total, int progress);

    public void taskErr(Task task, String title, String message);

    public void taskCompleted(Task task, String title, String filePath);

    public void taskCanceled(Task task, String title);
}
