/*
 * Holds one parsed installer progress step: the raw chunk it came from, the description, and the
 * step number and total, both as text and as parsed integers.
 */
package com.velmetra.bradatia.management.installer;

import android.util.Log;

import com.google.common.base.Strings;

/*
    Class meant to hold and publish individual parts of installation process
 */
public class InstallationStep {

    /**
     * The whole output chunk passed to the parser when the step was found, not just the matched
     * line.
     */
    private String rawContent;
    private String description;
    /**
     * Always an Integer when built through create.
     */
    private Number currentStep;
    private Number stepsCount;
    private String rawCurrentStep;
    private String rawStepsCount;

    /**
     * Returns null unless both numbers are non-empty and parse as int. "3" and "7" give current 3
     * and count 7, while "x" logs the NumberFormatException and yields null.
     */
    public static InstallationStep create(String rawContent, String rawCurrentStep, String rawStepsCount, String description){
        InstallationStep result = null;
        if (Strings.isNullOrEmpty(rawCurrentStep) == false && Strings.isNullOrEmpty(rawStepsCount) == false) {
            try {
                Integer current = Integer.parseInt(rawCurrentStep);
                Integer count = Integer.parseInt(rawStepsCount);
                result = new InstallationStep(rawContent, rawCurrentStep, rawStepsCount, description, current, count);
            } catch (NumberFormatException e) {
                Log.e(InstallationStep.class.getName(), e.toString());
            }
        }
        return result;
    }

    private InstallationStep(String rawContent, String rawCurrentStep, String rawStepsCount, String description, Number currentStep, Number stepsCount) {
        this.rawContent = rawContent;
        this.rawCurrentStep = rawCurrentStep;
        this.rawStepsCount = rawStepsCount;
        this.currentStep = currentStep;
        this.stepsCount = stepsCount;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Number getCurrentStep() {
        return currentStep;
    }

    public Number getStepsCount() {
        return stepsCount;
    }

    public String getRawContent() {
        return rawContent;
    }

    public String getRawCurrentStep() {
        return rawCurrentStep;
    }

    public String getRawStepsCount() {
        return rawStepsCount;
    }
}
