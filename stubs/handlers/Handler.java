// Stand-in for outside code that TaskRunner only names; it has no members.
package handlers;

public final class Handler {
}
