/*
 * Resolves classes, methods and one field of a buffered-source library by reflection, using a
 * package prefix chosen at construction to build every class name. Each getter looks up its target
 * on first use and caches it in a field, so later calls return the same Field or Method without
 * repeating the lookup. The source method getters share one cached RealBufferedSource class, and
 * the Buffer getters share a cached Buffer class; OkBuffer is resolved on its own. Lookup failures
 * surface as checked exceptions, except for request(long), whose absence is remembered and
 * reported as null.
 */
package com.jalvibex.library.network;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;

public class NetworkReflectionHelper {
    /**
     * Prefix for each class name: with prefix p, the lookups load p.RealBufferedSource,
     * p.RealBufferedSource$1, p.Buffer and p.OkBuffer.
     */
    private String mPackageName;
    private Field mBufferedSourceField;
    private Method mSourceRequestMethod;
    private Method mSourceBufferMethod;
    private Method mSourceRequireMethod;
    private Class<?> mRealBufferedSourceClass;
    private Method mBufferCloneMethod;
    private Method mBufferSizeMethod;
    private Method mBufferReadStringMethod;
    private Class<?> mBufferClass;
    private Class<?> mOkBufferClass;
    private Method mOkBufferReadBytesMethod;
    private Method mOkBufferCloneMethod;
    private Method mOkBufferSizeMethod;
    /**
     * Set once the request(long) lookup fails, so later calls return null at once instead of
     * repeating the failing lookup.
     */
    private boolean mIsSourceRequestMethodAbsent;

    public NetworkReflectionHelper(String packageName) {
        this.mPackageName = packageName;
    }

    /**
     * In the nested class RealBufferedSource$1, the field this$0 holds its enclosing
     * RealBufferedSource instance; that field is not public, so it is made accessible before being
     * cached.
     */
    public Field getBufferedSourceField() throws ClassNotFoundException, NoSuchFieldException {
        if (mBufferedSourceField == null) {
            Class clazz = Class.forName(MessageFormat.format("{0}.RealBufferedSource$1", mPackageName));
            mBufferedSourceField = clazz.getDeclaredField("this$0");
            mBufferedSourceField.setAccessible(true);
        }

        return mBufferedSourceField;
    }

    /**
     * Returns null instead of throwing when request(long) does not exist, while a missing
     * RealBufferedSource class still throws ClassNotFoundException; after one failed lookup every
     * later call returns null.
     */
    public Method getSourceRequestMethod() throws ClassNotFoundException {
        Method reflectedMethod = null;

        if (!mIsSourceRequestMethodAbsent) {
            try {
                if (mSourceRequestMethod == null) {
                    // getMethod finds only public methods, including inherited ones.
                    mSourceRequestMethod = getRealBufferedSourceClass().getMethod("request", long.class);
                }

                reflectedMethod = mSourceRequestMethod;
            } catch (NoSuchMethodException ignored) {
                mIsSourceRequestMethodAbsent = true;
            }
        }

        return reflectedMethod;
    }

    public Method getSourceBufferMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mSourceBufferMethod == null) {
            mSourceBufferMethod = getRealBufferedSourceClass().getMethod("buffer");
        }

        return mSourceBufferMethod;
    }

    public Method getSourceRequireMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mSourceRequireMethod == null) {
            mSourceRequireMethod = getRealBufferedSourceClass().getMethod("require", long.class);
        }

        return mSourceRequireMethod;
    }

    /**
     * Shared by the three source method getters, so the class is loaded at most once per helper.
     */
    private Class<?> getRealBufferedSourceClass() throws ClassNotFoundException {
        if (mRealBufferedSourceClass == null) {
            mRealBufferedSourceClass = Class.forName(MessageFormat.format("{0}.RealBufferedSource", mPackageName));
        }

        return mRealBufferedSourceClass;
    }

    private Class<?> getBufferClass() throws ClassNotFoundException {
        if (mBufferClass == null) {
            mBufferClass = Class.forName(MessageFormat.format("{0}.Buffer", mPackageName));
        }

        return mBufferClass;
    }

    public Method getBufferReadStringMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mBufferReadStringMethod == null) {
            mBufferReadStringMethod = getBufferClass().getMethod("readString", Charset.class);
        }

        return mBufferReadStringMethod;
    }

    public Method getBufferCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mBufferCloneMethod == null) {
            mBufferCloneMethod = getBufferClass().getMethod("clone");
        }

        return mBufferCloneMethod;
    }

    public Method getBufferSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mBufferSizeMethod == null) {
            mBufferSizeMethod = getBufferClass().getMethod("size");
        }

        return mBufferSizeMethod;
    }

    public Method getOkBufferReadBytesMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mOkBufferReadBytesMethod == null) {
            // Unlike the other lookups, getDeclaredMethod also finds non-public methods but only
            // those declared on OkBuffer itself, which is why setAccessible is needed before
            // invoking it.
            mOkBufferReadBytesMethod = getOkBufferClass().getDeclaredMethod("readBytes", long.class);
            mOkBufferReadBytesMethod.setAccessible(true);
        }

        return mOkBufferReadBytesMethod;
    }

    public Method getOkBufferCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mOkBufferCloneMethod == null) {
            mOkBufferCloneMethod = getOkBufferClass().getMethod("clone");
        }

        return mOkBufferCloneMethod;
    }

    public Method getOkBufferSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (mOkBufferSizeMethod == null) {
            mOkBufferSizeMethod = getOkBufferClass().getMethod("size");
        }

        return mOkBufferSizeMethod;
    }

    /**
     * Cached apart from the Buffer class, so a failure to load one has no effect on lookups
     * through the other.
     */
    private Class<?> getOkBufferClass() throws ClassNotFoundException {
        if (mOkBufferClass == null) {
            mOkBufferClass = Class.forName(MessageFormat.format("{0}.OkBuffer", mPackageName));
        }

        return mOkBufferClass;
    }
}
