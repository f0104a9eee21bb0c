package com.lannoren.appmakerstorenative.utils;

import android.os.Bundle;

/**
 * The arguments of a gadget screen: the gadget id and the id of the parent item ("param_id"),
 * 0 for the top level.
 */
public class GadgetParamBundle {

    /**
     * The keys are fixed. Other screens read the same arguments by these names, so renaming one
     * breaks them.
     */
    private static final String KEY_GADGET_ID = "gadget_id";
    private static final String KEY_PARENT_ID = "param_id";

    private final Bundle bundle;

    public GadgetParamBundle() {
        bundle = new Bundle();
    }

    /**
     * Works on a copy, so changing this bundle leaves the given arguments as they were.
     */
    public GadgetParamBundle(Bundle args) {
        bundle = args == null ? new Bundle() : new Bundle(args);
    }

    /**
     * This is the live bundle, so later setter calls still show up in a bundle already handed out.
     */
    public Bundle getBundle() {
        return bundle;
    }

    public long getGadgetId() {
        return bundle.getLong(KEY_GADGET_ID, 0);
    }

    public void setGadgetId(long gadgetId) {
        bundle.putLong(KEY_GADGET_ID, gadgetId);
    }

    public long getParentId() {
        return bundle.getLong(KEY_PARENT_ID, 0);
    }

    public void setParentId(long parentId) {
        bundle.putLong(KEY_PARENT_ID, parentId);
    }

    /**
     * These read the arguments directly, without a copy. A null bundle or a missing key gives 0,
     * the top level.
     */
    public static long getGadgetId(Bundle args) {
        return args == null ? 0 : args.getLong(KEY_GADGET_ID, 0);
    }

    public static long getParentId(Bundle args) {
        return args == null ? 0 : args.getLong(KEY_PARENT_ID, 0);
    }
}
