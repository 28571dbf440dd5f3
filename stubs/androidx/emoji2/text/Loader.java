// Stand-in for outside code that TaskRunner only names; it has no members.
package androidx.emoji2.text;

public final class Loader {
}
