package app.tasks;

/**
 * A task holder, such as TaskRunner.
 */
public interface Task {
}
