/*
 * Computes one-dimensional spans for a control and its label within a length of wholeSize and
 * returns them as an immutable value. The spans are either packed from one end with spacing
 * between them, or each is centred on its own, with every edge clamped into 0 to wholeSize.
 */
package com.bravebex.common.controls;

class ControlLabelBounds {

    private final float controlStart;
    private final float controlEnd;
    private final float labelStart;
    private final float labelEnd;

    private ControlLabelBounds(float controlStart, float controlEnd, float labelStart, float labelEnd) {
        this.controlStart = controlStart;
        this.controlEnd = controlEnd;
        this.labelStart = labelStart;
        this.labelEnd = labelEnd;
    }

    float getControlStart() {
        return controlStart;
    }

    float getControlEnd() {
        return controlEnd;
    }

    float getLabelStart() {
        return labelStart;
    }

    float getLabelEnd() {
        return labelEnd;
    }

    /**
     * With controlFirst the spans pack from 0: control, spacing, then label; otherwise they pack
     * backwards from wholeSize. E.g. whole 10, control 3, label 4, spacing 1 gives control 0–3 and
     * label 4–8 when first, or control 7–10 and label 2–6 otherwise.
     */
    static ControlLabelBounds getBounds(float wholeSize, float ctrlSize, float labelSize, float labelSpacing, boolean controlFirst) {
        float controlStart, controlEnd, labelStart, labelEnd;

        if (controlFirst) {
            controlStart = 0;
            controlEnd = Math.min(wholeSize, ctrlSize);

            labelStart = Math.min(wholeSize, controlEnd + labelSpacing);
            labelEnd = Math.min(wholeSize, labelStart + labelSize);

        } else {
            controlEnd = wholeSize;
            controlStart = Math.max(0, controlEnd - ctrlSize);

            labelEnd = Math.max(0, controlStart - labelSpacing);
            labelStart = Math.max(0, labelEnd - labelSize);
        }

        return new ControlLabelBounds(controlStart, controlEnd, labelStart, labelEnd);
    }

    /**
     * Each span is centred independently, so they may overlap. E.g. whole 10 and control 4 give
     * 3–7; a control of 12 clamps to 0–10.
     */
    static ControlLabelBounds getCenteredBounds(float wholeSize, float ctrlSize, float labelSize) {
        float controlStart, controlEnd, labelStart, labelEnd;

        controlStart = Math.max(0, (wholeSize - ctrlSize) * 0.5f);
        controlEnd = Math.min(wholeSize, controlStart + ctrlSize);

        labelStart = Math.max(0, (wholeSize - labelSize) * 0.5f);
        labelEnd = Math.min(wholeSize, labelStart + labelSize);

        return new ControlLabelBounds(controlStart, controlEnd, labelStart, labelEnd);
    }
}
