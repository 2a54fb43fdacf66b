/*
 * Feeds the installer's output parser partial chunks to check that it reports a step only once a
 * whole step line has arrived, and then the latest one.
 */
package com.velmetra.bradatia.management.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velmetra.bradatia.management.installer.InstallationOutputParser;
import com.velmetra.bradatia.management.installer.InstallationStep;

import org.junit.Test;

public class InstallationOutputParserTest {

    @Test
    public void theLastWholeStepLineGivesTheStepWhateverItsDigits() {
        InstallationOutputParser parser = new InstallationOutputParser();
        assertNull(parser.consumeOutput("Reading package lists...\n"));
        // A step line cut before its newline gives no step yet.
        assertNull(parser.consumeOutput("[[ Step 10 of 12 ]] Start"));
        // The rest completes the line; two-digit numbers parse and the description keeps the space
        // after the brackets.
        InstallationStep step = parser.consumeOutput("ing the agent\n");
        assertEquals(10, step.getCurrentStep().intValue());
        assertEquals(12, step.getStepsCount().intValue());
        assertEquals(" Starting the agent", step.getDescription());

        // reset clears any buffered text before the next case.
        parser.reset();
        // Of several whole lines the last complete one wins; the unfinished third line is ignored.
        step = parser.consumeOutput("[[ Step 1 of 3 ]] Checking\n[[ Step 2 of 3 ]] Reading the board's details\n[[ Step 3 of");
        assertEquals(2, step.getCurrentStep().intValue());
        assertEquals(3, step.getStepsCount().intValue());
        assertEquals(" Reading the board's details", step.getDescription());
    }
}
