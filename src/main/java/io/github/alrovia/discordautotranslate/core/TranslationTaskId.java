/*
 * Identifies one translation attempt by message, content hash, generation and a process-wide
 * attempt number. create is the only way to build an instance and takes a fresh attempt number on
 * each call, so two tasks made with identical arguments are still unequal.
 */
package io.github.alrovia.discordautotranslate.core;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/** Identity of one translation attempt for a message's content. */
public final class TranslationTaskId {
    /**
     * Shared by every task in the process and starts at 0, so the first attempt number is 1.
     */
    private static final AtomicLong NEXT_ATTEMPT = new AtomicLong();

    public final String messageId;
    public final String contentHash;
    public final int generation;
    public final long attempt;

    private TranslationTaskId(
            String messageId, String contentHash, int generation, long attempt) {
        this.messageId = messageId;
        this.contentHash = contentHash;
        this.generation = generation;
        this.attempt = attempt;
    }

    public static TranslationTaskId create(
            String messageId, String contentHash, int generation) {
        Objects.requireNonNull(messageId, "messageId");
        Objects.requireNonNull(contentHash, "contentHash");
        // Refuse to wrap around so attempt numbers are never reused.
        long attempt = NEXT_ATTEMPT.updateAndGet(current -> {
            if (current == Long.MAX_VALUE) {
                throw new IllegalStateException("Translation attempt identities exhausted");
            }
            return current + 1L;
        });
        return new TranslationTaskId(messageId, contentHash, generation, attempt);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TranslationTaskId)) return false;
        TranslationTaskId that = (TranslationTaskId) other;
        return generation == that.generation
                && attempt == that.attempt
                && messageId.equals(that.messageId)
                && contentHash.equals(that.contentHash);
    }

    @Override
    public int hashCode() {
        int result = messageId.hashCode();
        result = 31 * result + contentHash.hashCode();
        // The generation is not validated, so any int, including a negative one, takes part in
        // identity.
        result = 31 * result + generation;
        return 31 * result + Long.hashCode(attempt);
    }
}
