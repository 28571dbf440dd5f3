// Stand-in for outside code that TaskRunner only names; it has no members.
package executors;

public final class ExecutorFactory {
}
