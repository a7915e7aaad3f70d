/*
 * Declares two sources of Play services Task objects, one taking a flag.
 */
package tasks;

import com.google.android.gms.tasks.Task;

public interface TaskProvider {
    Task fetchTask();
    Task fetchTaskWithFlag(boolean flag);
}
