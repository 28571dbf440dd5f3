// Stand-in for outside code that TaskRunner only names; it has no members.
package callbacks;

public final class Callback {
}
