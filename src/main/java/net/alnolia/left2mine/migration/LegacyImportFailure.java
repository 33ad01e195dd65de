/*
 * A Throwable wrapper for a failed chunk conversion; it extends Error rather than Exception, so
 * catch (Exception) handlers don't catch it.
 */
package net.alnolia.left2mine.migration;

public final class LegacyImportFailure extends Error {
    public LegacyImportFailure(Throwable cause) {
        super("Cannot convert this legacy chunk. The original backup is retained.", cause);
    }
}
