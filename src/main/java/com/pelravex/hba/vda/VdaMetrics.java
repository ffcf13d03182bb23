/*
 * Holds an immutable snapshot of read and write counters, times and error totals, copied field by
 * field from a VdaMetricsData at construction. Each OpType-taking getter returns the read value,
 * the write value, or for ALL the sum of the two. The -1 initial value is returned only if the
 * switch matches no case; a null OpType makes the switch throw NullPointerException.
 * getActiveMetrics reports ALL when any of the low three flag bits was set, and null otherwise.
 */
package com.pelravex.hba.vda;

public class VdaMetrics {

    /**
     * All fields are final and set only in the constructor, so later changes to the source object
     * are not seen.
     */
    private final long t_read_data;
    private final long t_write_data;
    private final long t_read_IO;
    private final long t_write_IO;

    private final long read_start_time;
    private final long read_stop_time;

    private final long write_start_time;
    private final long write_stop_time;

    private final long read_max_IO_time;
    private final long write_max_IO_time;

    private final long t_read_IO_time;
    private final long t_write_IO_time;
    
    private final long t_read_errors;
    private final long t_write_errors;
    
    private final long recovered_read_errors;
    private final long recovered_write_errors;
    
    private final long miscompares;
    
    /**
     * The constructor assigns only ALL or null; READ and WRITE are never stored here.
     */
    private final OpType activeOps;

    public enum OpType {
        READ, WRITE, ALL
    }

    public VdaMetrics(VdaMetricsData vdm) {
        t_read_data = vdm.getTotalReadData();
        t_write_data = vdm.getTotalWriteData();
        t_read_IO = vdm.getTotalReadIO();
        t_write_IO = vdm.getTotalWriteIO();
        
        read_start_time = vdm.getReadStartTime();
        read_stop_time = vdm.getReadStopTime();
        write_start_time = vdm.getWriteStartTime();
        write_stop_time = vdm.getWriteStopTime();

        read_max_IO_time = vdm.getReadMaxIOTime();
        write_max_IO_time = vdm.getWriteMaxIOTime();

        t_read_IO_time = vdm.getReadTotalIOTime();
        t_write_IO_time = vdm.getWriteTotalIOTime();
        
        t_read_errors = vdm.getTotalReadErrors();
        t_write_errors = vdm.getTotalWriteErrors();
        recovered_read_errors = vdm.getRecoveredReadErrors();
        recovered_write_errors = vdm.getRecoveredWriteErrors();
        
        miscompares = vdm.getMiscompares();
        // The flags are masked with 7 twice: once for the standard-error trace, once to choose
        // activeOps. For example, flags 0x9 give 1 and so ALL, while flags 0x8 give 0 and so null.
        System.err.printf("--> flags are %X%n",vdm.getFlags() & 7);
        
        if ((vdm.getFlags() & 7) != 0)
            activeOps = OpType.ALL;
        else
            activeOps = null;
    }
    
    public OpType getActiveMetrics() {return activeOps;}

    /**
     * For ALL, the sum is plain long addition, so it wraps silently if the totals are near
     * Long.MAX_VALUE.
     */
    public long getErrors(OpType opType) {
        long retVal = -1;
        switch (opType) {
            case READ:
                retVal = t_read_errors;
                break;
            case WRITE:
                retVal = t_write_errors;
                break;
            case ALL:
                retVal = t_read_errors + t_write_errors;
                break;
            default:
                break;

        }
        return retVal;
    }
    
    public long getMaximumIOTime(OpType opType) {
        long retVal = -1;
        switch (opType) {
            case READ:
                retVal = read_max_IO_time;
                break;
            case WRITE:
                retVal = write_max_IO_time;
                break;
            case ALL:
                // For ALL, this adds the two maxima rather than taking the larger one. For
                // example, read 5 and write 7 return 12.
                retVal = read_max_IO_time + write_max_IO_time;
                break;
            default:
                break;

        }
        return retVal;
    }
    
    /**
     * Has no read/write split, so it takes no OpType.
     */
    public long getMiscompares() {
        return miscompares;
    }

    public long getRecoveredErrors(OpType opType) {
        long retVal = -1;
        switch (opType) {
            case READ:
                retVal = recovered_read_errors;
                break;
            case WRITE:
                retVal = recovered_write_errors;
                break;
            case ALL:
                retVal = recovered_read_errors + recovered_write_errors;
                break;
            default:
                break;

        }
        return retVal;
    }

    public long getStartTime(OpType opType) {
        long retVal = -1;
        switch (opType) {
            case READ:
                retVal = read_start_time;
                break;
            case WRITE:
                retVal = write_start_time;
                break;
            case ALL:
                // For ALL, this returns the arithmetic sum of the read and write start values, not
                // either one of them.
                retVal = read_start_time + write_start_time;
                break;
            default:
                break;
        }
        return retVal;
    }

    public long getStopTime(OpType opType) {
        long retVal = -1;
        switch (opType) {
            case READ:
                retVal = read_stop_time;
                break;
            case WRITE:
                retVal = write_stop_time;
                break;
            case ALL:
                // For ALL, this sums the two stop values, matching the start-time behaviour.
                retVal = read_stop_time + write_stop_time;
                break;
            default:
                break;

        }
        return retVal;
    }

    public long getTotalCommandsIssued(OpType opType) {
        long retVal = -1;
        switch (opType) {
            case READ:
                retVal = t_read_IO;
                break;
            case WRITE:
                retVal = t_write_IO;
                break;
            case ALL:
                // For ALL, the read and write command counts are added. For example, 100 reads and
                // 40 writes return 140.
                retVal = t_read_IO + t_write_IO;
                break;
            default:
                break;

        }
        return retVal;
    }

    public long getTotalDataTransferred(OpType opType) {
        long retVal = -1;
        switch (opType) {
            case READ:
                retVal = t_read_data;
                break;
            case WRITE:
                retVal = t_write_data;
                break;
            case ALL:
                // For ALL, the combined amount is the read total plus the write total, in whatever
                // unit VdaMetricsData supplies.
                retVal = t_read_data + t_write_data;
                break;
            default:
                break;

        }
        return retVal;
    }

    public long getTotalIOTime(OpType opType) {
        long retVal = -1;
        switch (opType) {
            case READ:
                retVal = t_read_IO_time;
                break;
            case WRITE:
                retVal = t_write_IO_time;
                break;
            case ALL:
                // For ALL, the accumulated read and write I/O times are added.
                retVal = t_read_IO_time + t_write_IO_time;
                break;
            default:
                break;

        }
        return retVal;
    }
}
