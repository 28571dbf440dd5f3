// Stand-in for outside code that TaskRunner only names; it has no members.
package logging;

public final class LogTags {
}
