/*
 * Splits a fixed partition capacity into equal pieces, kept as whole BigInteger values. Setting
 * either the piece size or the piece count works out the other by integer division, and the
 * remainder is stored as unused capacity. Afterwards, piece size times piece count plus unused
 * always equals the partition capacity. A new model starts as a single piece covering the whole
 * partition, with nothing unused.
 */
package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.hbaconfig.raid.wizard.util.MathUtil;

import java.math.BigInteger;

public final class SplitPartitionModel {

    private final BigInteger m_partitionCapacity;
    private BigInteger m_splitCapacity;
    private int m_splitCount;
    private BigInteger m_unusedCapacity;

    public SplitPartitionModel(final Number partitionCapacity) {
        m_partitionCapacity = MathUtil.toBigInteger(partitionCapacity);
        m_unusedCapacity = BigInteger.ZERO;
        m_splitCapacity = m_partitionCapacity;
        m_splitCount = 1;
    }

    public Number getPartitionCapacity() {
        return m_partitionCapacity;
    }

    public Number getSplitCapacity() {
        return m_splitCapacity;
    }

    public int getSplitCount() {
        return m_splitCount;
    }

    public Number getUnusedCapacity() {
        return m_unusedCapacity;
    }

    public void setSplitCapacity(final Number splitCapacity) {
        // The check uses longValue, so a fractional value that truncates to zero, such as 0.5, is
        // rejected too.
        if (splitCapacity.longValue() <= 0) {
            throw new IllegalArgumentException("Invalid splitCapacity of " + splitCapacity
                    + ", this value must be greater than zero.");
        }

        m_splitCapacity = MathUtil.toBigInteger(splitCapacity);
        // For example, with a partition of 100 and a split capacity of 30, the count is 3, and
        // setUnusedCapacity leaves 10 unused.
        m_splitCount = m_partitionCapacity.divide(m_splitCapacity).intValue();
        setUnusedCapacity();
    }

    public void setSplitCount(final int splitCount) {
        if (splitCount <= 0) {
            throw new IllegalArgumentException("Invalid splitCount of " + String.valueOf(splitCount)
                    + ", this value must be greater than zero.");
        }

        m_splitCount = splitCount;
        // If splitCount exceeds the partition capacity, the integer quotient is 0, and all of the
        // partition is then unused.
        m_splitCapacity = m_partitionCapacity.divide(BigInteger.valueOf(m_splitCount));
        setUnusedCapacity();
    }

    private void setUnusedCapacity() {
        // Keeps the rule partition = split capacity × split count + unused; both setters call this
        // after changing either value.
        m_unusedCapacity = m_partitionCapacity.subtract(m_splitCapacity.multiply(BigInteger.valueOf(m_splitCount)));
    }
}
