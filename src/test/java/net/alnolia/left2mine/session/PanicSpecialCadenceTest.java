package net.alnolia.left2mine.session;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A panic event brings automatic specials sooner than calm play, at every difficulty. */
class PanicSpecialCadenceTest {
    @Test
    void thePanicIntervalIsShorterAtEachDifficulty() {
        // Covers difficulties 1 to 4.
        for (int difficulty = 1; difficulty <= 4; difficulty++)
            assertTrue(SpecialDirector.interval(difficulty, true) < SpecialDirector.interval(difficulty, false),
                    "difficulty " + difficulty);
    }
}
