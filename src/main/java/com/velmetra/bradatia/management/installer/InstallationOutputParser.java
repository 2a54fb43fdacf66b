/*
 * Accumulates installer output across chunks and extracts the latest progress line of the form "[[
 * Step N of M ...]] description" as an InstallationStep.
 */
package com.velmetra.bradatia.management.installer;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallationOutputParser {

    /**
     * The groups are current step, total and description. At least one character must sit between
     * the total and "]]", and the line must end with a newline: "[[ Step 2 of 5 ]] Copying\n"
     * gives 2, 5 and " Copying".
     */
    private static final String PATTERN = "\\[\\[.?Step.?([0-9]+).?of.?([0-9]+).+\\]\\](.+)\\n";

    private StringBuilder builder;
    private List<InstallationStep> steps;

    public InstallationOutputParser() {
        builder = new StringBuilder();
        steps = new ArrayList<>();
    }

    /**
     * Rescans the whole buffer on each call, so it returns the last complete step line seen so
     * far, even one from an earlier chunk.
     */
    public InstallationStep consumeOutput(String output) {
        if (Strings.isNullOrEmpty(output) == false) {
            builder.append(output);
            Pattern pattern = Pattern.compile(PATTERN);
            Matcher matcher = pattern.matcher(builder.toString());
            InstallationStep step = null;
            // Output read in one go may hold several step lines: the last one is the current step
            while (matcher.find() && matcher.groupCount() == 3) {
                step = InstallationStep.create(output, matcher.group(1), matcher.group(2), matcher.group(3));
            }
            return step;
        }
        return null;
    }

    /**
     * Clears the buffer so that step lines from a previous run are not returned again.
     */
    public void reset() {
        builder = new StringBuilder();
        steps.clear();
    }
}
