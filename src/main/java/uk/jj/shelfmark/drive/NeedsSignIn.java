package uk.jj.shelfmark.drive;

import java.io.IOException;

/** Thrown when Google sign-in is needed. */
public final class NeedsSignIn extends IOException {
    /**
     * Being an IOException, it is caught by callers that already handle I/O failures.
     */
    public NeedsSignIn() { super("Google sign-in needed"); }
}
