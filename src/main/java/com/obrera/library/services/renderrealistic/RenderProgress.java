package com.obrera.library.services.renderrealistic;

/**
 * Progress of a realistic render, counted in samples.
 */
public class RenderProgress {
    public final int samples;
    public final int samplesTotal;

    public RenderProgress(int samples, int samplesTotal) {
        this.samples = samples;
        this.samplesTotal = samplesTotal;
    }

    /**
     * Percent done, 0 to 100; a render with no samples to take counts as done.
     */
    public int getPercent() {
        // Integer math: 37 of 128 samples gives 3700 / 128 = 28. Results outside 0 to 100 are
        // clamped.
        return samplesTotal <= 0 ? 100 : Math.max(0, Math.min(100, samples * 100 / samplesTotal));
    }

    public boolean isFinished() {
        // With samplesTotal 0 any count is finished, matching getPercent's 100.
        return samples >= samplesTotal;
    }
}
