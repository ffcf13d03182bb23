/*
 * Base for fixed-layout views over a shared ByteBuffer. Each view stores a base offset, and every
 * accessor adds it to the offset it is given. The absolute get and put methods are used, so the
 * buffer's position never moves. Byte order comes from the buffer, so ints are little-endian when
 * the buffer comes from NpivIoctl. Writes go straight to the buffer.
 */
package com.pelravex.hba.npiv;

import com.pelravex.hba.WWNImpl;
import com.pelravex.system.device.WWN;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;

abstract class NpivStruct {

    private final ByteBuffer struct;
    private final int offset;

    NpivStruct(ByteBuffer struct, int offset) {
        this.struct = struct;
        this.offset = offset;
    }

    /**
     * Creates a view of another type at this view's base plus offset by calling, through
     * reflection, a (ByteBuffer, int) constructor that each subclass must declare. Reflection
     * failures become the matching linkage errors. An exception thrown by that constructor is
     * rethrown as is when it is unchecked, and wrapped otherwise.
     */
    final <T extends NpivStruct> T newSubStructure(Class<T> clazz,
            int offset) {
        try {
            Constructor<T> ctor = clazz.getDeclaredConstructor(
                    ByteBuffer.class, Integer.TYPE);
            return ctor.newInstance(struct, this.offset + offset);

        } catch (NoSuchMethodException nsme) {
            throw (NoSuchMethodError)new NoSuchMethodError(nsme.getMessage())
                    .initCause(nsme);
        } catch (InstantiationException ie) {
            throw (InstantiationError)new InstantiationError(ie.getMessage())
                    .initCause(ie);
        } catch (IllegalAccessException iae) {
            throw (IllegalAccessError)new IllegalAccessError(iae.getMessage())
                    .initCause(iae);
        } catch (InvocationTargetException ite) {
            Throwable th = ite.getCause();
            if (th instanceof Error) {
                throw (Error)th;
            } else if (th instanceof RuntimeException) {
                throw (RuntimeException)th;
            } else {
                throw new UndeclaredThrowableException(th);
            }
        }

    }

    final byte getByte(int offset) {
        return struct.get(this.offset + offset);
    }

    final void putByte(int offset, byte b) {
        struct.put(this.offset + offset, b);
    }

    final int getInt(int offset) {
        return struct.getInt(this.offset + offset);
    }

    final void putInt(int offset, int i) {
        struct.putInt(this.offset + offset, i);
    }

    final WWN getWwn(int offset) {
        byte[] wwn = getByteArray(offset, 8);
        return new WWNImpl(wwn, 0);
    }

    /**
     * Writes as many bytes as toBytes returns.
     */
    final void setWwn(int offset, WWN wwn) {
        byte[] raw = wwn.toBytes();
        setByteArray(raw, offset, raw.length);
    }

    /**
     * Copies from the last byte down, but the result keeps buffer order: the bytes at
     * start..start+7 land in data[0..7].
     */
    final byte[] getByteArray(int start, int length) {
        start += offset;
        byte[] data = new byte[length];
        for (int i = start + length - 1; i >= start; --i) {
            data[--length] = struct.get(i);
        }
        return data;
    }

    final void setByteArray(byte[] data, int start, int length) {
        start += offset;
        for (int i = 0; i < length; ++i) {
            struct.put(start++, data[i]);
        }
    }

}
