/*
 * Stand-in for CrystalRangeSeekbar's listener (com.crystal.crystalrangeseekbar.interfaces), which no registry
 * serves: told the value whenever the bar moves.
 */
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
