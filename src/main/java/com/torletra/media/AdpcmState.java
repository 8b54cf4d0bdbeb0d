/*
 * Decoder state for IMA ADPCM: the last predicted sample and the step-table index, copyable so a
 * decode leaves its starting state untouched.
 */
package com.torletra.media;

class AdpcmState
{
    public int stepIndex;
    public short predictor;

    public AdpcmState()
    {
        this.stepIndex = 0;
        this.predictor = 0;
    }

    public AdpcmState(AdpcmState state)
    {
        this.stepIndex = state.stepIndex;
        this.predictor = state.predictor;
    }
}
